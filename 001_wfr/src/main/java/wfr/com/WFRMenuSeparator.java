/*
 * Two constructors: a bare one, and one that binds the separator to a system and sets the
 * inherited code.
 */
package wfr.com;

/**
 * A separator line between the entries of a menu.
 */
public class WFRMenuSeparator extends WFRMenu
{
    public WFRMenuSeparator()
    {
        super();
    }

    public WFRMenuSeparator(WFRSystem system, String code)
    {
        super(system);
        this.code = code;
    }
}
