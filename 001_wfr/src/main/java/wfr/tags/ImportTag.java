/*
 * Writes one script-import line to the page output: it rejects a blank src, restores the default
 * version when version is blank, resolves the trimmed src through JS.getPath, and joins the
 * trimmed version and that path between values returned by a.a.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.JS;
import wfr.util.Resources;

/**
 * Custom tag that writes the import of an external script file.
 */
public class ImportTag extends SimpleTagSupport {
  private static final String DEFAULT_VERSION = "JavaScript1.2";
  private String src = null;
  private String version = DEFAULT_VERSION;

  public ImportTag() {
    super();
  }

  public void setSrc(String value) {
    this.src = value;
  }

  public String getSrc() {
    return this.src;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public void doTag() throws JspException, IOException {
    PageContext pageContext = (PageContext) getJspContext();
    JspWriter jspWriter = pageContext.getOut();
    Resources res = Resources.getInstance((HttpServletRequest) pageContext.getRequest());

    // A null or whitespace-only src fails with a localized message before anything is written.
    if (src == null || src.trim().length() == 0) {
      throw new JspException(res.getString(ExceptionMessage.ERROR_UNDEFINED_FILE_PATH));
    }

    // Assigning the field rather than a local keeps the default on this instance if a blank
    // version was set.
    if (version == null || version.trim().length() == 0)
      version = DEFAULT_VERSION;

    String path = JS.getPath(src.trim());
    String importCode = a.a("") + version.trim() + a.a("") + path + a.a("");

    jspWriter.println(importCode);
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
