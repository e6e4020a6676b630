/*
 * DebugManager and ProfileManager sessions are kept per system and per session id.
 * getMyDebugManager makes or returns a session's own manager. getDebugManager returns that own
 * manager unless only the global one is active. Activation needs development mode, and a debugger
 * and a profiler of one session exclude each other. setActive, start and finish answer an empty
 * string on success and a message when refused. Each test uses its own system code and session id,
 * so entries do not leak between tests.
 */
package wfr.rules;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import wfr.com.TestSystem;
import wfr.com.WFRSystem;

class DebugManagerTest {

	/** The session's own debugger, or the global one while it alone is active; only a developer's session activates. */
	@Test
	void sessionsFallBackToTheActiveGlobalDebugger() throws Exception {
		WFRSystem sys = new TestSystem("DB1");
		DebugManager own = DebugManager.getMyDebugManager("s1", sys);
		DebugManager global = DebugManager.getGlobalDebugManager(sys);
		// Before anything is active the session gets its own manager.
		assertSame(own, DebugManager.getDebugManager("s1", sys));

		assertEquals("", global.setActive(true));
		assertTrue(global.isActive());
		assertSame(global, DebugManager.getDebugManager("s1", sys));

		// Outside development mode activation is ignored without an exception.
		own.setActive(true);
		assertFalse(own.isActive(), "not in development mode");
		own.setDevelopmentMode(true);
		own.setActive(true);
		assertSame(own, DebugManager.getDebugManager("s1", sys));

		// The host given to the global manager is not kept: getHost still answers the empty
		// string.
		global.setHost("10.0.0.1");
		assertEquals("", global.getHost(), "the global session keeps its own facts");

		// After removal the next call builds a new manager for the session.
		DebugManager.removeDebugManager("s1", sys);
		assertNotSame(own, DebugManager.getMyDebugManager("s1", sys));
	}

	/** Debugger and profiler exclude each other in a session; the profiler drops its data when it stops. */
	@Test
	void debuggerAndProfilerExcludeEachOther() throws Exception {
		WFRSystem sys = new TestSystem("DB2");
		DebugManager debug = DebugManager.getMyDebugManager("s2", sys);
		ProfileManager profile = ProfileManager.getMyProfileManager(sys, "s2");
		debug.setDevelopmentMode(true);
		profile.setDevelopmentMode(true);

		// Pausing a profiler that has not started is ignored.
		profile.setPaused(true);
		assertFalse(profile.isPaused(), "only a running profiler pauses");
		assertEquals("", profile.start());
		// Once started, the profiler is the one the session's lookup returns.
		assertSame(profile, ProfileManager.getProfileManager(sys, "s2"));
		// A running profiler makes the debugger refuse activation with a message.
		assertNotEquals("", debug.setActive(true));
		assertFalse(debug.isActive());

		// finish answers a message, the profiler stops, and a later snapshot has nothing to
		// report.
		assertNotEquals("", profile.finish());
		assertFalse(profile.isActive());
		assertEquals("", profile.snapshot());
		profile.start();
		// Leaving development mode stops a started profiler.
		profile.setDevelopmentMode(false);
		assertFalse(profile.isActive(), "leaving development mode stops the profiler");

		assertEquals("", debug.setActive(true));
		assertTrue(debug.isActive());
		profile.setDevelopmentMode(true);
		// Now the active debugger makes the profiler refuse.
		assertNotEquals("", profile.setActive(true));
		assertFalse(profile.isActive());
	}
}
