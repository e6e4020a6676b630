/*
 * Gathers static methods for expression-language calls from JSP pages; each one either forwards to
 * Functions, Resources, Settings or WFRSystem without adding logic, or returns a fixed literal.
 */
package wfr.tags;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.Language;
import wfr.util.Resources;
import wfr.util.Settings;

/**
 * The purpose of this class is to contain static functions to be called from JSP using expression language methods
 */
public class JspFunctionsTag {

  /**
   * Passes the XML, form and application resources through to Functions.translate unchanged.
   */
  public static String translate(String xml, WFRForm appForm, ApplicationResources res) {
    return Functions.translate(xml, appForm, res);
  }

  public static String toHTML(String value) {
    return Functions.stringToHTMLString(value);
  }

  public static Map<String, Language> locales() {
    return Resources.getLanguages();
  }

  public static Locale locale(HttpServletRequest request) {
    return Resources.getLocale(request);
  }

  /**
   * Returns a fixed literal; nothing here reads it from configuration.
   */
  public static String version() {
    return "3.9.2.11_BETA";
  }

  public static String charset() {
    return Settings.CHARSET;
  }

  public static Boolean isExtremeType() {
    return WFRSystem.isExtremeType();
  }

  public static Boolean isStandardType() {
    return WFRSystem.isStandardType();
  }

  public static Boolean isProfessionalType() {
    return WFRSystem.isProfessionalType();
  }

  public static Boolean isEnterpriseType() {
    return WFRSystem.isEnterpriseType();
  }

  /**
   * Returns a constant string and, unlike the four is...Type methods above, does not consult
   * WFRSystem.
   */
  public static String type() {
    return "Extreme";
  }

}
