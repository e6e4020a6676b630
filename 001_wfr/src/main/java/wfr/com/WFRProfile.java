/*
 * Static console logging helpers: each overload prints its argument to standard output on its own
 * line, except the exception overload, which prints the stack trace to standard error.
 */
package wfr.com;

public class WFRProfile
{
    /**
     * @param message Mensagem
     */
    public static void log(String message)
    {
        System.out.println(message);
    }

    public static void log(Exception er)
    {
        er.printStackTrace();
    }

    public static void log(long value)
    {
        System.out.println(value);

    }

    public static void log(Object o)
    {
        System.out.println(o);

    }

    public static void log(int value)
    {
        System.out.println(value);

    }

    public static void log(double value)
    {
        System.out.println(value);
    }

}
