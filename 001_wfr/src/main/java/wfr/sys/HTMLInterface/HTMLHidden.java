/*
 * Renders a hidden component as a single script line. designJsObject builds it from the component
 * code, the short class name, the system and form codes and the display value. setZIndexJS writes
 * nothing, and getGridField joins the component's fields into one string.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLHidden  extends HTMLElement
{
	private static final long serialVersionUID = 1494789405930685982L;

	/**
	 * Empty override, so no z-index script is written for this component.
	 */
	@Override
  protected void setZIndexJS() 
	{
	}

	@Override
  public void designJsObject() throws Exception
  {
    StringBuilder js = new StringBuilder();
    String htmltag = getClass().getName();
    // lastIndexOf gives -1 when the text is absent, so pos+1 is 0 and the full name is kept.
    int pos = htmltag.lastIndexOf(a.a(""));
    htmltag = htmltag.substring(pos+1);
      
    js.append(a.a("")).append(com_2.getCode()).append(a.a("")).append(htmltag).append(a.a(""));
    js.append(com_2.getForm().getSystem().getCode()).append(a.a(""));
    js.append(com_2.getForm().getCode()).append(a.a(""));
    js.append(com_2.getCode()).append(a.a(""));
    js.append(getJsShowValue()).append(a.a(""));
    js.append(a.a(""));
    out.println(js);
  }

  public HTMLHidden(HTMLInterface htmlint,WFRData data , WFRSystem system ,WFRComponent com , ResultSet rs , PrintWriter writer) throws Exception
  {
    super(htmlint, data, system, com, rs, writer);
  }

  @Override
  public String getGridField()
  {
    // No fields gives an empty string; the first field is taken as is, and each later field is
    // joined after the separator text.
    String campos = "";
    for(String campo : com_2.getFields())
    {
      if(campos.length() > 0)
        campos = campos.concat(a.a("")).concat(campo);
      else
        campos = campo;
    }
    return campos;
  }
}
