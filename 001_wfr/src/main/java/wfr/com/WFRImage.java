/*
 * Builds the relative path of a system's gif image for a code. For a WFRDBSystem it writes the
 * image bytes from the database to that path under WFRConfig.dir() when the file is missing.
 * hashCode holds the File's hashCode when the file exists and stays 0 otherwise. The int-only
 * constructor just stores the code, does no file work and leaves mainImage empty.
 */
package wfr.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class WFRImage implements Serializable {

	private String mainImage;
	private int code;
	private static final long serialVersionUID = 1565941894096126233L;
	/**
	 * getImageFolder fills {0} with a system code; IMAGE_PATH adds {1}, which is filled with the
	 * image code.
	 */
	private static final String IMAGE_FOLDER = "images/images_{0}";
	private static final String IMAGE_PATH = IMAGE_FOLDER+"/IMG_{1}.gif";
	private int hashCode;
	private String sysCode = "";

	/**
	 * Math.abs leaves Integer.MIN_VALUE negative.
	 */
	public int getImageHashCode(boolean abs){
		if (abs)
			return Math.abs(hashCode);
		return hashCode;
	}

	/**
	 * If the lookup returns no row, code stays 0 and mainImage stays empty.
	 */
	public WFRImage(WFRSystem sys, DBConnection con, String entityCode) throws Exception {
		mainImage = "";
		ResultSet rs = null;
		try {
			rs = con.getResultSetParameterized(a.a(""), entityCode);
			if (rs.next()){
				create(sys, con, rs.getInt(a.a("")));
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	public String getMainImage() {
		return mainImage;
	}

	public WFRImage (WFRSystem sys, DBConnection con, int entityCode) throws Exception {
		mainImage = "";
		create (sys, con, entityCode);
	}

	private void writeFile (DBConnection con) throws Exception {
		File imgFile = new File(WFRConfig.dir()+a.a("")+mainImage);
		// An existing file is never rewritten from the database, and code 0 skips the lookup. Only
		// the first row's bytes are written.
		if (!imgFile.exists() && code != 0){
			imgFile.getParentFile().mkdirs();
			ResultSet rs = null;
			try {
				rs = con.getResultSetParameterized(a.a(""), code);
				if (rs.next()) {
					OutputStream outToFile =  new FileOutputStream(imgFile);
					try {
						byte [] data = rs.getBytes(a.a(""));
						outToFile.write(data, 0, data.length);
					} finally {
						if (outToFile != null) {
							outToFile.close();
						}
					}
				}
			} finally {
				DBConnection.close(rs);
			}
		}
	}

	private void create (WFRSystem sys, DBConnection con, int entityCode) throws Exception {
		code = entityCode;
		sysCode = sys.getCode();
		// mainImage must be set before writeFile, which builds the file path from it. The hash is
		// taken after the write, so a newly written file counts.
		mainImage = Functions.formatMessage(IMAGE_PATH, sysCode, entityCode);
		if (sys instanceof WFRDBSystem)
			writeFile(con);
		File imgFile = new File(WFRConfig.dir()+a.a("")+mainImage);
		if (imgFile.exists()){
			// File.hashCode depends on the path, not the contents, so it changes only when the
			// path does.
			hashCode = imgFile.hashCode();
		}
	}

	public int getCode(){
		return code;
	}

	public static String getImageFolder(String sysCode) {
		return Functions.formatMessage(IMAGE_FOLDER, sysCode);
	}

	public WFRImage (int code){
		mainImage = "";
		this.code = code;
	}

	public static String getImagePath (String sysCode, String code){
		return Functions.formatMessage(IMAGE_PATH, sysCode, code);
	}

	public int getImageHashCode (){
		return getImageHashCode (false);
	}

	@Override
	public String toString() {
		return mainImage;
	}

	public String getSystem() {
		return sysCode;
	}
}
