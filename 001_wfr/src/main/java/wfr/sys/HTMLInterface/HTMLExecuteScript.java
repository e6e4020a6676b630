/*
 * Runs a SQL script file against a database connection and returns an echo of the script text. The
 * file at local is split into pieces on separador, and each non-blank piece is executed through
 * con and committed on its own. Subclasses override executeScript with their own splitting,
 * reusing the local and con fields set here.
 */
package wfr.sys.HTMLInterface;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public abstract class HTMLExecuteScript
{
  private static Logger logger = Logger.getLogger(HTMLExecuteScript.class);
  /**
   * The no-argument form leaves con unset, so con must be assigned before executeScript is called.
   */
  public HTMLExecuteScript(DBConnection conexao, String local)
  {
    this.separador = "";
    this.con = conexao;
    this.local = local;
  }

  public HTMLExecuteScript()
  {
    this.separador = "";
  }

  public String executeScript() throws Exception
  {
    String resultado = "";

    try
    {
      // new String(byte[]) decodes with the platform default charset.
      byte arquivo[] = Functions.getBytesFromFile(local);
      String q = new String(arquivo);
      String coisas[] = q.split(separador);
      for(int cnt = 0; cnt < coisas.length; cnt ++)
      {
        if(coisas[cnt].trim().length() > 0)
        {
          // The lines are captured before the trailing part is stripped, so the echoed text still
          // holds it.
          String linhas[] = coisas[cnt].split(a.a(""));
          
          if(coisas[cnt].indexOf(a.a("")) >= 0)
          {
            // possivelmente teremos comentario embutido em um statement
            String comentario = coisas[cnt].substring(coisas[cnt].indexOf(a.a("")),coisas[cnt].length());
            coisas[cnt] = coisas[cnt].replace(comentario, a.a(""));
          }
          // Each piece is committed by itself, so pieces run before a failure stay committed.
          con.executeQuery(coisas[cnt]);
          con.commit();
          for(int line=0; line < linhas.length; line++)
          {
            resultado += a.a("")+linhas[line];
          }
          resultado+="\r\n";
        }
      }
    }
    catch(Exception ex)
    {
      // An exception ends the loop, so later pieces are not run; its text is appended to the
      // result instead of being thrown.
      logger.error("SYSTEM","",ex);
      resultado += ex.toString() + "\r\n";
    }

    return resultado;
  }

  protected String local = "";
  protected DBConnection con;
  protected String separador;
}
