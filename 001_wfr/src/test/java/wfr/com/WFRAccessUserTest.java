/*
 * WFRAccessUser.checkAccess is driven by an access kind, a day count and a reference date, and the
 * test checks how it reacts. Users whose period ran out ten days ago are refused. The logon form
 * of the check (true) raises WFRUserNotLogged or WFRMustChangePassword with a label message. A
 * later request (false) raises WFRAccessDenied. Setting the root-manager flag on the very same
 * objects lets every check pass.
 */
package wfr.com;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

class WFRAccessUserTest {

	@Test
	void accountValidity() throws Exception {
		// Ten days back, so a 5-day period has run out and a 15-day period has not.
		Date tenDaysAgo = Date.valueOf(LocalDate.now().minusDays(10));
		// With 'E' and 5 days the test expects the access-period error; with 'T' it expects the
		// change-password error instead.
		WFRAccessUser expired = new WFRAccessUser(1, "ana", "Ana", 'E', 5, tenDaysAgo);
		assertEquals(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED,
				assertThrows(WFRUserNotLogged.class, () -> expired.checkAccess(true)).getLabelMessage());
		// Passing false gives WFRAccessDenied instead of the logon exception for the same user.
		assertThrows(WFRAccessDenied.class, () -> expired.checkAccess(false));
		assertThrows(WFRUserNotLogged.class, expired::checkAccessPeriodExpiredAtLogon);

		WFRAccessUser oldPassword = new WFRAccessUser(2, "bob", "Bob", 'T', 5, tenDaysAgo);
		assertEquals(ExceptionMessage.ERROR_CHANGE_PASSWORD,
				assertThrows(WFRMustChangePassword.class, () -> oldPassword.checkAccess(true)).getLabelMessage());
		assertThrows(WFRAccessDenied.class, () -> oldPassword.checkAccess(false));
		assertThrows(WFRMustChangePassword.class, oldPassword::checkMustChangePasswordAtLogon);

		// within its period, without expiry, or a root manager: access stands
		new WFRAccessUser(3, "carl", "Carl", 'E', 15, tenDaysAgo).checkAccess(true);
		new WFRAccessUser(4, "dan", "Dan", 'N', 0, tenDaysAgo).checkAccess(true);
		// The flag is set on the user that failed above, so only the flag separates this passing
		// call from the earlier refusal.
		expired.setRootManager(true);
		expired.checkAccess(true);
		oldPassword.setRootManager(true);
		oldPassword.checkMustChangePasswordAtLogon();
	}
}
