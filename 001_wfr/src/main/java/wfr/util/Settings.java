package wfr.util;

/**
 * Classe de configuração do ambiente.
 * 
 */
public class Settings
{

	public static String CHARSET = "UTF-8";
	public static String PAGES_EXTENSION = "";
	public static String JRE = "6";
}
