/*
 * Licence checks are tested for refusing bad input, each with its own ExceptionMessage label.
 * Loading a system whose properties carry no usable version is refused, and so is computing a
 * passport from blank values. WFRSerial refuses an empty customer name and bad keys, with a
 * different label for each kind of key.
 */
package wfr.com;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;

class WFRLicenceTest {

	@Test
	void passportRefuses() throws Exception {
		WebrunProperties props = new WebrunProperties();
		// The properties are not empty but hold a single blank entry, so no version value is
		// present.
		props.put("", "");
		WFRException e = assertThrows(WFRException.class, () -> new TestSystem("ABC", true).loadSystem(props));
		assertEquals(ExceptionMessage.ERROR_INVALID_VERSION, e.getLabelMessage());
		// The static passport computation refuses with the same version label as loading a system.
		e = assertThrows(WFRException.class, () -> WFRSystem.passportCalculate("", "AB", "Vendas", ""));
		assertEquals(ExceptionMessage.ERROR_INVALID_VERSION, e.getLabelMessage());
	}

	@Test
	void serialRefuses() throws Exception {
		WFRSerial serial = new WFRSerial();
		// The system code is set first, as the key checks run against a serial that already has
		// one.
		serial.setCodigoSistema("ABC");
		assertEquals(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED,
				assertThrows(WFRException.class, () -> serial.setNomeEntidade("")).getLabelMessage());
		// The refusals step up with the key's shape: empty text, then a 10-character key, then a
		// 25-character key split by dashes, each with its own label.
		assertEquals(ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND,
				assertThrows(WFRSystemExpired.class, () -> serial.setChaveSerial("")).getLabelMessage());
		assertEquals(ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER,
				assertThrows(WFRSystemExpired.class, () -> serial.setChaveSerial("ABCDE12345")).getLabelMessage());
		assertEquals(ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED,
				assertThrows(WFRSystemExpired.class, () -> serial.setChaveSerial("ABCDE-12345-ABCDE-12345-A")).getLabelMessage());
		// a well-formed key goes on to its check digits, which need a hidden string: it is refused all the same
		assertThrows(Exception.class, () -> serial.setChaveSerial("ABCDE12345ABCDE12345ABCDE"));
		// After every refused key no validity date has been stored.
		assertNull(serial.getDataValidade());
	}
}
