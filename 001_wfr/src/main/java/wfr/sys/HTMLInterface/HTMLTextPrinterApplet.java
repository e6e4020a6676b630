package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

import unnamed.StringDecoder;

/**
 * Applet utilizada para impressão direta.
 */
public class HTMLTextPrinterApplet extends Applet {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Texto a ser impresso
	 */
	private static String text = "";
	/**
	 * Indica a porta de impressão
	 */
	private static String port = "";
	/**
	 * Sistema operacional
	 */
	private static String SO = null;
	/**
	 * Permite correção automática do nome da porta
	 */
	protected static boolean fixPortName = true;
	
	/**
	 * Porta padrão de impressão
	 */
	private static final String DEFAULT_PORT = ""; 
	
	private static String query = "";
	
	private boolean exists(String filename) {
    	return new File(filename).exists();        
	}
	
	/**
	 * Verifica se o SO é Linux
	 * 
	 * @return boolean
	 */
	public static boolean isLinux() {
		String _SO = so();
		return _SO.equalsIgnoreCase(StringDecoder.decode(""));
	}
	
	/**
	 * 
	 * Testa a impressão
	 * 
	 * @return boolean
	 */
	public boolean autoTest() {
		boolean resp;
		resp = AccessController.doPrivileged(new PrivilegedAction<Boolean>(){
		    public Boolean run() {
		        try {
		        	String dir = winSystemDir();
		        	String[] lines;
		        	lines = new File(dir).list();
	    			return lines.length>0;
		        } catch(Exception e) {
	   	         return false;
		        }
		    }
		}); 
		return resp;
	}
	
	/**
	 * Envia query para obter resultados a partir de um textprinter configurado no cliente
	 * @param query --> String a ser enviada ao textprinter
	 * @param port --> Porta em que o textprinter está conectado
	 * @return primeiro byte lido da porta, ou 0 em caso de erro
	 */
	public synchronized Integer queryPrinter(String query, String port) {
		this.query = query;
		HTMLTextPrinterApplet.port = port;
		Integer resp = AccessController.doPrivileged(new PrivilegedAction<Integer>(){
		    public Integer run() {
		        return directQuery();
		    }
		});
		return resp;
	}
	
	/**
	 * Valida o nome de porta
	 * 
	 * @param port --> String 
	 * @return a porta informada, se reconhecida, ou DEFAULT_PORT
	 */
	protected static String fixPort(String port) {
		if ( port == null ) return DEFAULT_PORT;
		String _port = port.toUpperCase();
		if (_port.equals(StringDecoder.decode("")) || _port.equals(StringDecoder.decode("")) ||
			_port.equals(StringDecoder.decode("")) || _port.equals(StringDecoder.decode("")) )
			return port;
		else if ( port.length() == 4 ) {
			if ( _port.substring(0, 3).equals(StringDecoder.decode("")) )
				return port;
			else if ( _port.substring(0, 3).equals( StringDecoder.decode("")) )
				return port;
		} else {
			if ( port.length() >= 5 && port.substring(0, 5).equals(StringDecoder.decode("")) )
				return port;
		}
		return DEFAULT_PORT;
	}


	public String getAppletInfo() {
		
		return StringDecoder.decode("");
	}

	/**
	 * Imprime texto
	 * 
	 * @param text --> String a ser impressa
	 * @param port --> Porta de impressão
	 * @return boolean
	 */
	public synchronized boolean print(String text, String port) {
		boolean resp = false;
		HTMLTextPrinterApplet.text = text;
		HTMLTextPrinterApplet.port = port;
		resp = AccessController.doPrivileged(new PrivilegedAction<Boolean>(){
		    public Boolean run() {
		        return directPrint();
		    }
		});  
		return resp;
	}

	public void start() {
		String value = getParameter(StringDecoder.decode(""));
		fixPortName = value == null || !value.equalsIgnoreCase(StringDecoder.decode("")) && 
		      !value.equalsIgnoreCase(StringDecoder.decode(""));
	}

	private String winSystemDir() {
    	String dir = "";
    	if  (HTMLTextPrinterApplet.isWindows()) {
    		if ( exists(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""))) {
    			dir = System.getenv(StringDecoder.decode("")) + StringDecoder.decode("");
    		} else {
    			dir = System.getenv(StringDecoder.decode("")) + StringDecoder.decode("");
    		}
    	} else if (HTMLTextPrinterApplet.isLinux())
    		dir = "";
  		return dir;
    }
	
	public void init() {}
	
	public static int directQuery() {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		int resp = 0;
		if ( fixPortName )
			port = fixPort(port);
		try {
			fos = new FileOutputStream(port, true );
			fos.write(query.getBytes());
			fos.flush();
			fos.close();
			fis = new FileInputStream(port);
			resp = fis.read();
			fis.close();
		}
		catch ( Exception e ) {
			JOptionPane.showMessageDialog(null, StringDecoder.decode("") 
				+ port + StringDecoder.decode("") + query + "\n"+ e.getMessage());
			resp = 0;
		}
		return resp;
	}
	
    /**
     * Imprime gravando o texto diretamente na porta via FileOutputStream
     * 
     * @return boolean
     */
    public static boolean directPrint() {
    	FileOutputStream fos = null;
    	boolean resp = false;
     	
    	if ( fixPortName )
    		port = fixPort(port);
    	
    	try {
    			fos = new FileOutputStream(port, true );
           		fos.write(text.getBytes());
	           	fos.flush();
	           	resp = true;
           		}
		catch ( Exception e ) {
			JOptionPane.showMessageDialog(null, unnamed.StringDecoder.decode("") 
				+ port + unnamed.StringDecoder.decode("") + text + "\n"+ e.getMessage());
			resp = false;
		} finally {
			try {
				if ( fos != null )
					fos.close();
	              } catch ( IOException e2 ) {}
	       }
    	return resp;
    }
    	
    public static boolean isWindows() {
    	return so().equalsIgnoreCase(StringDecoder.decode(""));
    }
    
    /**
	 * Verifica SO
	 * 
	 * @return String
	 */
	public static String so() {
		if ( SO != null )
			return SO;
		SO = System.getProperty(StringDecoder.decode(""));
		if ( SO.indexOf(' ') > -1 )
			SO = SO.substring(0, SO.indexOf(' '));
		return SO;
	}

	/**
	 * Testa possíveis problemas no cliente
	 * 
	 * @return diagnóstico
	 */
	public String diagnose() {
		String info = "";
		try {
			info += StringDecoder.decode("") + winSystemDir() + "\n";
		} catch (Exception e) {
			info += StringDecoder.decode("");
		}
		info+= StringDecoder.decode("") + 
		       (autoTest()?StringDecoder.decode(""):StringDecoder.decode(""));
		return info;
	}
}
