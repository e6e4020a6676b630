/*
 * Supplies one parameter to the enclosing MessageTag. It takes the trimmed body text, or the value
 * attribute when the body is blank, optionally looks that up in Resources, optionally escapes it
 * with Functions.stringToJs, and appends it to the ancestor's list.
 */
package wfr.tags;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;

public class MessageParamTag extends SimpleTagSupport {
  private String value;
  private boolean useProperties = false;
  private boolean js = false;

  public MessageParamTag() {
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public void setUseProperties(boolean value) {
    useProperties = value;
  }

  public boolean getUseProperties() {
    return useProperties;
  }

  public void setJs(boolean useJs) {
    js = useJs;
  }

  public boolean getJs() {
    return js;
  }

  @Override
  public void doTag() throws JspException, IOException {
    PageContext pageContext = (PageContext) getJspContext();
    Resources res = Resources.getInstance((HttpServletRequest) pageContext.getRequest());
    // This searches the whole parent chain, so the param tag may sit inside other tags within a
    // MessageTag.
    MessageTag message = (MessageTag) MessageParamTag.findAncestorWithClass(this, MessageTag.class);

    if (message == null) {
      throw new JspException(res.getString(ExceptionMessage.ERROR_UNDEFINED_MESSAGE_TAG));
    }

    String result = value;
    JspFragment body = getJspBody();

    if (body != null) {
      Writer writer = new StringWriter();

      body.invoke(writer);

      // A body that trims to nothing leaves the value attribute in place; a body of three spaces
      // with value "x" yields "x".
      if (writer.toString().trim().length() > 0)
        result = writer.toString().trim();
    }

    // The lookup runs before JS escaping, so the key is the raw text and only the looked-up
    // message is escaped.
    if (useProperties)
      result = res.getString(result);

    if (js)
      result = Functions.stringToJs(result);

    message.addList(result);
  }
}
