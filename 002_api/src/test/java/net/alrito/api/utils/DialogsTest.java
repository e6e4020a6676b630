/*
 * Swing tests of CertificateDialog and AboutDialog, run only where a display exists. The
 * certificate tests point the windows.my.keystore and windows.my.password properties at a keystore
 * from Certs, then add WindowsMyProvider and build the dialog. They then press its "Confirmar"
 * button and read the chosen alias. Widgets are located through find, so the tests depend on the
 * order in which the dialogs add their components.
 */
package net.alrito.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.alrito.api.Certs;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.WindowsMyProvider;

/** The two dialogs, on a display (Xvfb in CI). */
class DialogsTest {

	@BeforeEach
	void display() {
		// An assumption, not an assertion: without a display each test is reported as skipped
		// instead of failing.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	@Test
	void certificateDialogListsTheStoreAndReturnsTheChosenAlias() throws Exception {
		System.setProperty("windows.my.keystore", Certs.client().getPath());
		System.setProperty("windows.my.password", Certs.PASSWORD);
		Security.addProvider(new WindowsMyProvider());
		// One-element array so the lambda run on the event thread can hand the dialog back, since
		// a lambda captures only effectively final locals.
		CertificateDialog[] dialog = new CertificateDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				dialog[0] = new CertificateDialog(null, null);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions; the wrapped one makes invokeAndWait
				// throw InvocationTargetException, which fails the test.
				throw new IllegalStateException(e);
			}
			dialog[0].setVisible(true);
		});
		// The first JList found is taken as the certificate list, and the client keystore must
		// give exactly one entry.
		assertEquals(1, find(dialog[0], JList.class).get(0).getModel().getSize());
		SwingUtilities.invokeAndWait(() -> find(dialog[0], JButton.class).stream()
				.filter(b -> b.getText().equals("Confirmar")).findFirst().get().doClick());
		assertEquals(Certs.CLIENT, dialog[0].getSelectedCertificate());
		assertFalse(dialog[0].isDisplayable());

		// a trust store without the certificate's issuer leaves it out
		assertEquals(0, find(new CertificateDialog(Certs.server().getPath(), Certs.PASSWORD), JList.class).get(0).getModel().getSize());
	}

	@Test
	void certificateDialogReturnsTheOwnAliasOfEachCertificateOfOneName() throws Exception {
		System.setProperty("windows.my.keystore", Certs.renewed().getPath());
		System.setProperty("windows.my.password", Certs.PASSWORD);
		Security.addProvider(new WindowsMyProvider());
		Set<String> chosen = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			CertificateDialog dialog = new CertificateDialog(null, null);
			int index = i;
			SwingUtilities.invokeAndWait(() -> {
				find(dialog, JList.class).get(0).setSelectedIndex(index);
				find(dialog, JButton.class).stream().filter(b -> b.getText().equals("Confirmar")).findFirst().get().doClick();
			});
			// A set, so the check ignores which index gave which alias, but it fails if both picks
			// return the same alias.
			chosen.add(dialog.getSelectedCertificate());
		}
		assertEquals(new HashSet<String>(Arrays.asList(Certs.CLIENT, "renovado")), chosen);
	}

	@Test
	void aboutDialogShowsWhatTheLicenceCheckGives() throws Exception {
		AboutDialog[] about = new AboutDialog[1];
		SwingUtilities.invokeAndWait(() -> about[0] = new AboutDialog("API", "1.0", new Date(), "123"));
		// invokeLater leaves the test thread free to poll isShowing every 50 ms, up to 100 times
		// (about 5 seconds); the fields are read even if the dialog never showed.
		SwingUtilities.invokeLater(() -> about[0].setVisible(true));
		for (int i = 0; i < 100 && !about[0].isShowing(); i++) {
			Thread.sleep(50);
		}
		List<JTextField> fields = find(about[0], JTextField.class);
		assertEquals("", fields.get(0).getText());
		assertEquals("123", fields.get(1).getText());
		SwingUtilities.invokeAndWait(about[0]::dispose);
	}

	/**
	 * Depth-first search that lists a container's matching children before the matches inside
	 * them, so index 0 is the first match in that order.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
