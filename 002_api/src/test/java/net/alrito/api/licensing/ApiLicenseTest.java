/*
 * Checks that ApiLicense leaves the name null and that renderComponent throws without writing
 * anything. This holds both when the licence file is missing and when it is signed by a
 * certificate the key selector rejects.
 */
package net.alrito.api.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.crypto.KeySelectorException;

import net.alrito.api.AlriToException;
import net.alrito.api.Certs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The licence check refuses, and renderComponent with it. */
class ApiLicenseTest {

	private static final String SETTING = "net.alrito.api.license";

	@AfterEach
	void clear() {
		// Clearing the property sends later checks back to the default license.xml.
		System.clearProperty(SETTING);
	}

	@Test
	void refusesWithoutALicence() throws Exception {
		System.setProperty(SETTING, new File("target/none.xml").getAbsolutePath());
		assertNull(ApiLicense.getLicense().getName());
		assertRefused();
	}

	@Test
	void refusesALicenceSignedByAnotherCertificate() throws Exception {
		File licence = new File("target/license.xml");
		// The client certificate signs this licence, and the root cause checked below shows the
		// key selector refusing its key.
		Files.writeString(licence.toPath(), Certs.a1().signXML("<licenca name=\"Fulano de Tal\"><dados>API</dados></licenca>", "UTF-8", "dados"));
		System.setProperty(SETTING, licence.getAbsolutePath());
		assertNull(ApiLicense.getLicense().getName());
		Throwable cause = assertRefused();
		// The AlriToException wraps the load error, which may itself wrap the selector's
		// exception, so the chain is walked to its end.
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertTrue(cause instanceof KeySelectorException, cause.toString());
	}

	private static Throwable assertRefused() throws Exception {
		File folder = Files.createTempDirectory("componentes").toFile();
		Files.writeString(new File(folder, "grade.js").toPath(), "componente");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AlriToException e = assertThrows(AlriToException.class, () -> ApiLicense.renderComponent("grade.js", folder.getPath(), out));
		// Nothing reached the stream, so the refusal came before the copy.
		assertEquals(0, out.size());
		return e;
	}
}
