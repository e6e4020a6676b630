/*
 * Runs a SQL script file whose sections can each use their own statement separator, and returns an
 * echo of the script lines. setTerms fills terms from regex matches over the whole text, and
 * executeScript then splits the text into sections, pairing section i with terms[i]. Each section
 * is split into commands on its separator, and each non-blank command is run through a fresh
 * Statement and committed at once. Lines are echoed with a CRLF before each, and an exception
 * stops the run, with its text appended to the result.
 */
package wfr.sys.HTMLInterface;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class HTMLExecuteScriptFireBird extends HTMLExecuteScript
{
  private static Logger logger = Logger.getLogger(HTMLExecuteScriptFireBird.class);
  /**
   * This field, not the inherited one, holds the separator; executeScript resets it for each
   * section.
   */
  String separador;

  /**
   * One regex match: novo comes from group 1 and antigo from group 2, both trimmed.
   */
  class Term
  {
    public String antigo, novo;
  }

  public HTMLExecuteScriptFireBird(DBConnection con, String local)
  {
    super(con, local);
  }

  private List<Term> terms = new ArrayList<Term>();

  /**
   * terms is cleared and then refilled in match order, so a repeated call reflects only the latest
   * script; the pattern must define at least two groups.
   */
  private void setTerms(String totscript)
  {
    String regx = a.a("");
    Pattern pattern = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(totscript);
    terms.clear();
    
    while(matcher.find())
    {
      Term term = new Term();
      term.antigo = matcher.group(2).trim();
      term.novo = matcher.group(1).trim();
      terms.add(term);
    }
  }

  @Override
  public String executeScript() 
  {
    String resultado = "";

    try
    {
      byte arquivo[] = Functions.getBytesFromFile(local);
      String q = new String(arquivo);
      
      String separtor = a.a("");
      
      if(q.indexOf(a.a("")) == -1)
        q = separtor + q; //insere separtor inicialmente no primeiro trecho de codigo.

      setTerms(q);

      String coisas[] = { "" };
      coisas = q.split(a.a(""));
      // If the regex found nothing, get(0) throws IndexOutOfBoundsException, and the result is
      // then only the exception text.
      Term term = terms.get(0);
      String comandos[];
      String linhas[];
      String li[];
      /*
       * As definicoes sao associadas sequencialmente com os comandos
       * dentro do script.
       * Quando nao ha mais definicoes disponiveis, o algoritmo
       * continua a usar a ultima definicao existente.
       */
      for(int i = 0; i < coisas.length; i ++)
      {
        // For example, with 2 terms and 4 sections, sections 2 and 3 both keep terms[1].
        if(terms.size() > i)
          term = terms.get(i);
        
        separador = term.novo;
        
        if(term.novo.equals(a.a("")))
          separador = term.antigo;
        
        if(coisas[i].indexOf(separador) != -1)
        {
          li = coisas[i].split(a.a(""));
          // The separator is used as the split point only when it appears in the section's first
          // piece; Pattern.quote makes it match literally, even with regex metacharacters.
          if(li[0].indexOf(separador) != -1)
            comandos = coisas[i].split(a.a("") + Pattern.quote(separador));
          else
            comandos = coisas[i].split(a.a(""));
        }
        else
          comandos = coisas[i].split(a.a(""));

        for(int cont = 0; cont < comandos.length; cont++)
        {
          // The lines are taken before newlines are removed, so the echo keeps the original
          // layout.
          linhas = comandos[cont].split("\r\n");
          comandos[cont] = comandos[cont].replaceAll(a.a(""), a.a(""));
          comandos[cont] = comandos[cont].replaceAll("\n", a.a(""));

          if(comandos[cont].indexOf(separador) != -1)
          {
            String teste = comandos[cont].replace(separador, a.a(""));
            
            // The first command of a section is cleaned of the separator but never executed.
            if(cont == 0)
            {
             
              if(teste.indexOf(a.a("")) != -1)
                teste = teste.replace(a.a(""), a.a(""));
              
              comandos[cont] = teste;
            }
            else
            {
              if(comandos[cont].indexOf(separador) != -1)
                comandos[cont].replace(separador, a.a(""));
              
              comandos[cont] = teste;
              
              if(!comandos[cont].trim().equals(""))
              {
                
                Statement statement = con.getStatement();
                statement.execute(comandos[cont]);
                con.commit();
              }
            }
          }
          else if(i == coisas.length || (cont < comandos.length))
          {
            if(!comandos[cont].equals(a.a("")))
            {
              li = comandos[cont].split(a.a(""));
              if(li[0].equals(a.a("")))
              {
                
                // Scans at most the first 50 characters; at the first one that differs from the
                // compared text, the command is cut after that position and x is set to 50, so the
                // increment ends the loop.
                for(int i2 = 0,x = i2; i2 < 50; i2=x)
                {
                  String c = String.valueOf(comandos[cont].charAt(i2));
                  
                  if(!c.equals(a.a("")))
                  {
                    comandos[cont] = comandos[cont].substring(i2 + 1);
                    x = 50;
                  }
                  ++x;
                }                
              }
              
              if(!comandos[cont].trim().equals(""))
              {  
                Statement statement = con.getStatement();
                statement.execute(comandos[cont]);
                con.commit();
              }
            }
          }
          
          // Each command's lines are echoed whether or not it was executed.
          for(int l = 0; l < linhas.length; l++)
          {
            resultado = resultado + "\r\n" + linhas[l];
          }          
        }
      }
    }
    catch(Exception ex)
    {
      logger.error("","",ex);
      resultado += ex.toString() + a.a("");
    }

    return resultado;
  }
}
