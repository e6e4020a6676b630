/*
 * Runs a SQL script file line by line, adding lines to SQLToken and executing the gathered text
 * when a line closes a statement. StatementGroup marks lines between a start marker and an end
 * marker, which only gather text. Each run chunk is committed at once and added to saida, which is
 * returned. Text left after the last line is run at the end.
 */
package wfr.sys.HTMLInterface;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class HTMLExecuteScriptPostgre extends HTMLExecuteScript
{
  private static Logger logger = Logger.getLogger(HTMLExecuteScriptPostgre.class);
  private boolean StatementGroup;
  private String CurrentRow;
  private String SQLToken = "";
  private String resultado;
  private String saida;


  /**
   * Returns the count of '\n' plus one, which equals the length of q.split("\n", -1); the -1 limit
   * keeps trailing empty strings, so "a\nb\n" gives 3 and ["a","b",""].
   */
  public int getQuantidadeLinhas(String texto)
  {
      int qb =1;
      for(int i=0; i < texto.length(); i++)
      {
        if(texto.charAt(i) == '\n')
          qb++;
      }
      return qb;
  }

  public HTMLExecuteScriptPostgre(DBConnection conexao, String local)
  {
    super(conexao, local);
    CurrentRow = "";
    saida = "";
    resultado = "";
  }

  /**
   * Blank chunks are skipped; anything else runs on a new statement and is committed.
   */
  public void ExecuteScriptChunk(String SQL)  throws Exception
  {
    if (!SQL.trim().equals(""))
    {
      con.getStatement().execute(SQL);
      con.commit();
    }
  }

  @Override
  public String executeScript()
  {
    try
    {
      byte arquivo[] = Functions.getBytesFromFile(local);
      String q = new String(arquivo);
      // The state is reset so each call starts from an empty token and an empty output.
      StatementGroup = false;
      SQLToken = "";
      saida = "";
      String lines[] = q.split("\n", -1);

      for(int cnt=0; cnt < getQuantidadeLinhas(q); cnt++)
      {
        CurrentRow = lines[cnt].trim();
        if (!StatementGroup && (CurrentRow.indexOf(a.a("")) != -1))
          StatementGroup = true;

        // This check comes after the opening one, so a line holding both markers opens the group
        // and then closes it in the same pass.
        if (StatementGroup && (CurrentRow.indexOf(a.a("")) != -1))
          StatementGroup = false;

        if (CurrentRow.indexOf(a.a("")) != -1 || StatementGroup || CurrentRow.indexOf(a.a("")) == -1)
        {
          // linhas dentro de um bloco apenas acumulam; o comando completo e executado ao final
          if ((!CurrentRow.endsWith(a.a("")) && CurrentRow.indexOf(a.a("")) == -1) || StatementGroup)
            SQLToken = SQLToken + a.a("") + lines[cnt];
          else
          {
            // The untrimmed line is appended, so the original indentation reaches the database.
            SQLToken = SQLToken + a.a("") + lines[cnt];
            resultado += "\r\n" + SQLToken;
            saida += "\r\n" + SQLToken;
            ExecuteScriptChunk(SQLToken);
            SQLToken = "";
          }
          resultado += "\r\n" + SQLToken;
        }
      }
      // A final statement with no closing line is still run.
      if (!SQLToken.trim().equals(""))
      {
        saida += "\r\n" + SQLToken;
        ExecuteScriptChunk(SQLToken);
        SQLToken = "";
      }
    }
    catch(Exception ex)
    {
      logger.error("","",ex);
      // Chunks run before the failure remain in saida and stay committed.
      saida += ex.toString() + a.a("");
    }
    return saida;
  }
}
