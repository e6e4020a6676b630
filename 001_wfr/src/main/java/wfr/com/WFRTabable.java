/*
 * Reads the component codes kept in a per-user, per-form settings file into WFRTabableField
 * objects. getUserFile builds the path from the config directory, the system's settings folder and
 * the user name, and hands it to Functions.getDBFile. WFRDefaultValue uses the same lookup.
 */
package wfr.com;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * The components that a user left out of the tab order of a form. They are kept, one component code a
 * line, in a file of the user's settings for the form (synchronised with the database file table as
 * the other user settings are).
 */
public class WFRTabable {
	private HTMLInterface htmlInterface;

	public WFRTabable(HTMLInterface htmlInterface) {
		this.htmlInterface = htmlInterface;
	}

	/**
	 * Adds to the list the components of the form that are out of the user's tab order.
	 */
	public void loadTabableFieldMap(List<WFRTabableField> list, String formCode, String systemCode) throws IOException {
		File file = getUserFile(htmlInterface, formCode + a.a(""));
		// A missing file leaves the list unchanged.
		if (file != null && file.exists()) {
			// The whole file is read at once in the configured charset; blank lines are skipped,
			// codes are trimmed, and duplicate lines give duplicate entries.
			for (String line : Files.readAllLines(file.toPath(), Charset.forName(Settings.CHARSET))) {
				if (line.trim().length() > 0) {
					WFRTabableField field = new WFRTabableField();
					field.setCodigo(line.trim());
					list.add(field);
				}
			}
		}
	}

	/**
	 * Returns the user's settings file of the given name, or null when the user keeps none.
	 */
	static File getUserFile(HTMLInterface htmlInterface, String fileName) {
		// A null user name would throw at the replace call below.
		String user = htmlInterface.getUser();
		String folder = WFRConfig.configDir() + a.a("") + htmlInterface.getSystem().getFolderSettingsCode() + a.a("")
				+ user.replace('\\', '_');
		// The last argument tells getDBFile whether the user or form is external, as judged by
		// Functions.isExternalUserOrForm.
		return Functions.getDBFile(htmlInterface.getSystem(), htmlInterface.getData().connection(), folder + a.a("") + fileName,
				Functions.isExternalUserOrForm(user));
	}
}
