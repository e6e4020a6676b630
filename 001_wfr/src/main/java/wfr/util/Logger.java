/*
 * Writes log output to standard output through one shared instance. Every method prints only while
 * debugMode is set, starting with a timestamp from printDateTime and ending with blankLines. The
 * error and info methods forward to a debug overload, so their output matches debug output. Stack
 * traces go through Throwable.printStackTrace, which writes to standard error, so traces and
 * message text can land on different streams.
 */
package wfr.util;

import java.util.Calendar;

import unnamed.a;

/**
 * Exibe as mensagens de Erros 
 */
public class Logger {

	/**
	 * The single instance handed to every caller.
	 */
	private static final Logger logger = new Logger();

	/**
	 * Determina se a depuração do sistema está ou não ativa
	 */
	public static boolean debugMode = true;

	private Logger() {
	}

	public static Logger getLogger(Class<?> clazz) {
		// The class argument is ignored; all callers share one logger.
		return logger;
	}

	private void printDateTime() {
		Calendar cal = Calendar.getInstance();

		// One Calendar passed four times, so every argument the format reads describes the same
		// instant.
		System.out.printf(a.a(""), cal, cal, cal, cal);
	}

	public void error(String p1, String p2, Object e) {
		// Overload resolution picks debug(String, String, Object), which prints Throwables as
		// stack traces.
		debug(p1, p2, e);
	}

	public void info(String p1, String p2, Object e) {
		debug(p1, p2, e);
	}

	public void info(Object e) {
		debug(e);
	}

	public void debug(String methodName, String tag, String message, String message2) {

		if (debugMode) {
			printDateTime();

			System.out.printf(a.a(""), methodName);
			System.out.printf(a.a(""), tag);
			System.out.printf(a.a(""), message);
			System.out.printf(a.a(""), message2);

			blankLines();
		}
	}

	public void debug(String methodName, String tag, String message, String message2, Throwable throwable) {

		if (debugMode) {
			printDateTime();

			System.out.printf(a.a(""), methodName);
			System.out.printf(a.a(""), tag);
			System.out.printf(a.a(""), message);
			System.out.printf(a.a(""), message2);

			// A null throwable prints a plain line instead of a trace.
			if (throwable != null)
				printStackTrace(throwable);
			else
				System.out.println(a.a(""));

			blankLines();
		}
	}

	public void debug(Object e) {
		if (debugMode) {
			printDateTime();

			// Throwables print as a stack trace, anything else through the format.
			if (e instanceof Throwable) {
				printStackTrace((Throwable) e);
			} else
				System.out.printf(a.a(""), e);

			blankLines();
		}
	}

	@Deprecated
	public void sql(String env, String app, String sql, String timeType, long milliseconds) {
		if (debugMode) {
			printDateTime();

			System.out.printf(a.a(""), env);
			System.out.printf(a.a(""), app);
			System.out.printf(a.a(""), timeType);
			System.out.printf(a.a(""), sql);

			// The duration is loaded as epoch milliseconds so the format can render it from a
			// Calendar.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(milliseconds);

			System.out.printf(a.a(""), cal);

			blankLines();
		}
	}	

	public void info(String methodName, String tag, Object message, Throwable throwable) {
		// An Object message that is a Throwable prints as a trace, ahead of the separate
		// throwable.
		debug(methodName, tag, message, throwable);
	}

	public void debug(String methodName, String tag, Object message, Throwable throwable) {
		if (debugMode) {
			printDateTime();

			System.out.printf(a.a(""), methodName);
			System.out.printf(a.a(""), tag);

			if (message instanceof Throwable) {
				printStackTrace((Throwable) message);
			} else
				System.out.printf(a.a(""), message);

			if (throwable != null)
				printStackTrace(throwable);
			else
				System.out.println(a.a(""));

			blankLines();
		}
	}

	public void error(String methodName, String errno, Object message, Throwable throwable) {
		debug(methodName, errno, message, throwable);
	}

	public void info(String method, String tag, String message, String message2) {
		debug(method, tag, message, message2);
	}

	@Deprecated
	public void sql(String env, String sql, String timeType, long milliseconds) {
		if (debugMode) {
			printDateTime();

			System.out.printf(a.a(""), env);
			System.out.printf(a.a(""), sql);
			System.out.printf(a.a(""), timeType);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(milliseconds);

			System.out.printf(a.a(""), cal);

			blankLines();
		}
	}

	private void blankLines() {
		System.out.print(a.a(""));
	}

	public void error(Object exception) {
		debug(exception);
	}

	private void printStackTrace(Throwable t) {
		// Null is ignored; otherwise a line on standard output precedes the trace on standard
		// error.
		if (t != null) {
			System.out.println(a.a(""));
			t.printStackTrace();
		}
	}

	public void error(String methodName, String tag, String message, String message2, Throwable throwable) {
		debug(methodName, tag, message, message2, throwable);
	}

	/**
	 * Shared target of the three-argument error and info overloads.
	 */
	public void debug(String errno, String env, Object value) {
		if (debugMode) {
			printDateTime();

			System.out.printf(a.a(""), errno);
			System.out.printf(a.a(""), env);

			if (value instanceof Throwable) {
				printStackTrace((Throwable) value);
			} else
				System.out.printf(a.a(""), value);

			blankLines();
		}
	}

}
