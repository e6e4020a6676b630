/*
 * getShowMessage builds an exception's message for display. An exception with a label shows the
 * localized text for that label, then its argument on a new line. An exception without a message
 * of its own shows its cause's message. A plain text message, or a non-WFR cause's message, is
 * shown as it is.
 */
package wfr.exceptions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import wfr.util.Resources;

class WebrunExceptionTest {

	@Test
	void showMessage() {
		// The expected text comes from the same thread resources, so the test holds in any
		// language.
		Resources r = Resources.getThreadResources();
		String own = new WFRReportException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE, "vendas.jrxml").getShowMessage(r);
		assertEquals(r.getString(ExceptionMessage.ERROR_COULD_NOT_READ_FILE) + "\nvendas.jrxml", own);
		// without a message of its own an exception shows its cause's
		assertEquals(own, new WFRException(new WFRReportException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE, "vendas.jrxml")).getShowMessage(r));
		// A non-WFR cause contributes its own message text unchanged.
		assertEquals("disco cheio", new WFRException(new IOException("disco cheio")).getShowMessage(r));
		assertEquals("sem conexão", new WFRRuleException("sem conexão").getShowMessage(r));
	}
}
