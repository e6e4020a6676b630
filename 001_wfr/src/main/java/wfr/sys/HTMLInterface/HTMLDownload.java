/*
 * Builds download request addresses by URL-encoding the file name in Settings.CHARSET, so "a
 * b/c.txt" becomes "a+b%2Fc.txt".
 */
package wfr.sys.HTMLInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.a;

import wfr.util.Settings;

/**
 * Requisições de download de arquivos do servidor.
 */
public class HTMLDownload {

	public static String createRequest(String file) throws UnsupportedEncodingException {
		return a.a("") + URLEncoder.encode(file, Settings.CHARSET);
	}
}
