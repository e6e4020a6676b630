package wfr.com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import wfr.util.WFRConfig;

class WFRPersistenceTest {

	@Test
	void savedValuesAreReadBack() throws Exception {
		// without a context the config folder is null and the file name's parts are hidden:
		// the folder is "null" and the file "null" + code, in the working folder
		WFRConfig.setContext((String) null);
		try {
			WFRPersistence saved = new WFRPersistence("WFRPersistenceTest");
			saved.setPersistence("key", "value");
			saved.save();
			assertEquals("value", new WFRPersistence("WFRPersistenceTest").getPersistence("key"));
		} finally {
			new File("nullWFRPersistenceTest").delete();
			new File("null").delete();
		}
	}
}
