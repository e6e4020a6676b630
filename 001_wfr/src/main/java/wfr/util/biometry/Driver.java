/*
 * Abstract driver type: subclasses implement capture, which returns a boolean or throws the nested
 * checked error, plus two String accessors.
 */
package wfr.util.biometry;

public abstract class Driver
{
  public abstract String getLastFIRText();
  public abstract String getLastFIRImage();
  public abstract boolean capture(int purpose, int timeout) throws BiometricDriverError;
  /**
   * Checked exception, so every caller of capture must catch or declare it.
   */
  public static class BiometricDriverError extends Exception
  {
    private static final long serialVersionUID = 7608738164363771181L;
    public BiometricDriverError(String msg) { super(msg); }
  }
}
