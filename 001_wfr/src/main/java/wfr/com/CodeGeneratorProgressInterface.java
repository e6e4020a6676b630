/*
 * Lets code generation report its progress, showing a progress bar and updating its percentage and
 * message.
 */
package wfr.com;

import wfr.exceptions.ExceptionMessage;

public interface CodeGeneratorProgressInterface {
	public void setPercent(int percentRead);

	public void setMessage(ExceptionMessage msg, Object... parms);

	public void showProgressBar(ExceptionMessage msg, Object... parms);

	public void closeProgressBar();

}
