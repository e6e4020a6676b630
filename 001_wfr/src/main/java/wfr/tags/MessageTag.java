/*
 * Writes a localized or literal message, filled with the parameters that nested MessageParamTag
 * tags add through addList while the body runs. The key goes through Resources when useProperties
 * is set and through Functions.formatMessage otherwise. The text then passes through optional
 * quote replacement and JS escaping before it is printed or stored in page scope.
 */
package wfr.tags;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Resources;

public class MessageTag extends SimpleTagSupport {
  private String key;
  private String var;
  private boolean js = false;
  private boolean useSingleQuotes = false;
  private boolean useProperties = true;

  private List<String> parameters = new LinkedList<String>();

  public MessageTag() {
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public void setVar(String var) {
    this.var = var;
  }

  public String getVar() {
    return var;
  }

  public void setJs(boolean useJs) {
    js = useJs;
  }

  public boolean getJs() {
    return js;
  }

  public void addList(String param) {
    parameters.add(param);
  }

  public void setUseProperties(boolean value) {
    useProperties = value;
  }

  public boolean getUseProperties() {
    return useProperties;
  }

  public void setUseSingleQuotes(boolean useSingleQuotes) {
    this.useSingleQuotes = useSingleQuotes;
  }

  public boolean getUseSingleQuotes() {
    return useSingleQuotes;
  }

  @Override
  public void doTag() throws JspException, IOException {
    PageContext pageContext = (PageContext) getJspContext();
    JspWriter writer = pageContext.getOut();
    Resources res = Resources.getInstance((HttpServletRequest) pageContext.getRequest());

    // The body must run before the lookup, because that is when nested param tags fill the list;
    // any text it produces goes straight to the page output.
    if (getJspBody() != null) {
      getJspBody().invoke(writer);
    }

    String result;

    if (useProperties) {
      // With no parameters the key is looked up without arguments; otherwise the collected values
      // are passed as an Object array in the order they were added.
      result = parameters.size() > 0 ? res.getString(key, parameters.toArray()) : res.getString(key);
    } else {
      result = parameters.size() > 0 ? Functions.formatMessage(key, parameters.toArray()) : key;
    }

    if (useSingleQuotes) {
      // Applied before JS escaping, so the escaping sees the already-replaced text.
      result = result.replace(a.a(""), a.a(""));
    }

    if (js)
      result = Functions.stringToJs(result);

    // When var is set nothing is printed; the two-argument setAttribute stores the result in page
    // scope under that name.
    if (var == null)
      writer.print(result);
    else
      pageContext.setAttribute(var, result);
  }
}
