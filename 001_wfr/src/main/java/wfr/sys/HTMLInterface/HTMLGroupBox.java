/*
 * Writes the script lines for a group-box component. innerHTML first calls doFilterEvent, which
 * may emit a line that opens a linked form with a filter built from the current record. It then
 * calls designJsObject, which writes the parent's lines followed by this component's code, FORMA,
 * ESTILO and, when set, CODIGO_FORM. All values are read from com_2's properties.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLGroupBox extends HTMLElement
{
	private static final long serialVersionUID = -7967953585184761582L;

	public HTMLGroupBox(HTMLInterface htmlint, WFRData data, WFRSystem system, WFRComponent com, ResultSet regcorrente, PrintWriter writer) throws Exception
  {
    super(htmlint, data, system, com, regcorrente, writer);
  }

  @Override
  public void designJsObject() throws Exception
  {
    // The parent's lines are written before this component's own.
    super.designJsObject();
    out.println(a.a("")
       	+ com_2.getCode()
        + a.a("")
        + (com_2.getProperty(ComponentProperty.FORMA).length() == 0 ? "" : com_2.getProperty(ComponentProperty.FORMA))
        + a.a(""));
    out.println(a.a("")
        + com_2.getCode()
        + a.a("")
        + com_2.getProperty(ComponentProperty.ESTILO)
        + a.a(""));

    // The CODIGO_FORM line is written only when that property is non-null and non-empty.
    if(com_2.getProperty(ComponentProperty.CODIGO_FORM) != null && !com_2.getProperty(ComponentProperty.CODIGO_FORM).isEmpty())
    {
      out.println(a.a("")
          + com_2.getCode()
          + a.a("")
          + com_2.getProperty(ComponentProperty.CODIGO_FORM)
          + a.a(""));
    }
  }

  @Override
  public void innerHTML(WFRPrintWriter wfrpw, String acao) throws Exception
  {
    // The filter-event line is written before the object lines.
    doFilterEvent();
    designJsObject();
  }

  public void doFilterEvent() throws Exception
  {
    // The length check comes before the parse, so an empty code is never parsed; a non-numeric
    // code throws NumberFormatException out of innerHTML. The record must exist and must not be in
    // insert mode.
    if(!isReadOnly()
        && isEnabled()
        && com_2.getProperty(ComponentProperty.CODIGO_FORM).length() > 0
        && Integer.parseInt(com_2.getProperty(ComponentProperty.CODIGO_FORM)) > 0 && data.hasData(rs) && !data.isInInsert(rs))
    {
      WFRForm subform = sys.getForm(com_2.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
      // With no PARAMETROS, filter stays null and the concatenation writes the text "null".
      String filter = null;
      String parameters = com_2.getProperty(ComponentProperty.PARAMETROS);

      if(parameters.length() > 0)
      {
        // The parameters are resolved against the current record and the request, and field types
        // are matched to the subform before the criteria becomes text.
        Criteria criteria = data.parseFilter(rs, parameters, request, false);
        criteria.updateFieldsType(subform);
        filter = criteria.toString();
      }

      // The literals false and true are concatenated as their text forms.
      out.println(a.a("")
          + com_2.getForm().getCode()
          + a.a("")
          + com_2.getProperty(ComponentProperty.NOME).toString()
          + a.a("")
          + com_2.getProperty(ComponentProperty.CODIGO_FORM)
          + a.a("")
          + (false)
          + a.a("")
          + filter
          + a.a("")
          + true
          + a.a(""));
    }
  }
}
