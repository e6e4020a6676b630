/*
 * Loads the rule dependencies of one form from the database and derives from them a hash and a
 * list of parsed client-side rules. process must run first: createDependences fills the list of
 * dependency codes, and createRulesHash then queries those codes and hashes the values returned.
 * getJSRules runs a similar query over the same list and turns each row into a Rule whose XML body
 * is parsed with JDOM. Until process runs, the list is empty, so getHash gives 0 and getJSRules
 * gives an empty list.
 */
package wfr.rules;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Settings;

public class WFRRuleJSDependence {
  private WFRSystem system;
  private List<Integer> dependences;
  private String jsName;
  private int jsHash;
  private int codForm = 0;
  public  WFRRuleJSDependence(WFRSystem sys, int codeForm){
    dependences = new ArrayList<Integer>();
    jsHash = 0;
    system = sys;
    codForm = codeForm;
  }
  public static final String FILE_NAME = "";
  public static final String TAB_NAME = "";

  /**
   * The order matters because createRulesHash reads the dependency list that createDependences
   * rebuilds.
   */
  public void process(DBConnection con) throws Exception{
    this.createDependences(con);
    this.createRulesHash(con);
    jsName = "";
  }

  /**
   * Gives the absolute value of the hash set by the last createRulesHash call, or 0 if no hash was
   * computed.
   */
  public int getHash(){
    return Math.abs(jsHash);
  }


  /**
   * Runs only when there is at least one dependency; otherwise jsHash keeps its previous value.
   * Any failure is rethrown as a WFRException without the original cause.
   */
  private void createRulesHash(DBConnection con) throws Exception{
    if(dependences.size() > 0){
      ResultSet rs = null;
        PreparedStatement ps = null;
      try {
        StringBuilder command = new StringBuilder();
        command.append(a.a(""));
        command.append(a.a(""));
        command.append(a.a(""));
        // The first code gets a different prefix than later ones, and a closing fragment follows
        // the last. For codes 3 and 7, i=0 appends the first prefix and 3, and i=1 appends the
        // separator, 7 and the closing fragment.
        for(int i = 0; i < dependences.size(); i++){
          Integer codDependence = dependences.get(i);
          if(i == 0){
            command.append(a.a(""));
          }else{
            command.append(a.a(""));
          }
          command.append(a.a("") + codDependence);
          if(i == dependences.size() - 1){
            command.append(a.a(""));
          }
        }

        ps = con.getPreparedStatement(command.toString());
        rs= ps.executeQuery();
        String hashRules = "";

        // Values are joined in row order, so the hash changes when any value or the row order
        // changes.
        while(rs.next()){
          hashRules += rs.getString(a.a(""));
        }
        jsHash = hashRules.hashCode();
      } catch (Exception ex) {
        throw new WFRException(ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
      } finally {
        DBConnection.close(ps);
        DBConnection.close(rs);
      }
    }
  }

  public List<Rule> getJSRules(DBConnection con) throws Exception{
    String cod = "";
    if(dependences.size() > 0){
      List<Rule> rules = new ArrayList<Rule>();
      ResultSet rs = null;
      PreparedStatement ps = null;
      try {
        StringBuilder command = new StringBuilder();
        command.append(a.a(""));
        command.append(a.a(""));
        command.append(a.a(""));
        for(int i = 0; i < dependences.size(); i++){
          Integer codDependence = dependences.get(i);
          if(i == 0){
            command.append(a.a(""));
          }else{
            command.append(a.a(""));
          }
          command.append(a.a("") + codDependence);
          if(i == dependences.size() - 1){
            command.append(a.a(""));
          }
        }
        ps = con.getPreparedStatement(command.toString());
        rs= ps.executeQuery();


        while(rs.next()){
          Rule rule = new Rule();
          rule.setCodigo(rs.getLong(a.a("")));
          cod = rs.getString(a.a(""));
          rule.setNome(RulesFunctions.reduceVariable(cod));
          rule.setNomeOriginal(cod);
          rule.setDescricao(rs.getString(a.a("")));
          rule.setHash(rs.getString(a.a("")));
          String rootAttr = null;
          int idx = rs.findColumn(a.a(""));
          // The rule body column may be binary or text, so the JDBC column type picks how it is
          // read.
          switch(rs.getMetaData().getColumnType(idx)){
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB: {
              // The loop body runs once. GZip data is uncompressed, and other bytes are decoded
              // with Settings.CHARSET.
              do {
                byte[] buffer = rs.getBytes(idx);
                if (Functions.isGZipCompressed(buffer)) {
                  rootAttr = Functions.uncompressing(buffer);
                  break;
                } else {
                  rootAttr = new String(rs.getBytes(idx), Settings.CHARSET);
                  break;
                }
              } while (false);
              break;
            }
            default:{
              rootAttr = rs.getString(idx);
            }
          }
          // A null or blank body is not parsed. The rule is still added to the list, with its
          // compressed-error flag set.
          if(rootAttr != null && !rootAttr.trim().equals("")){
            SAXBuilder builder = new SAXBuilder();
            Document document =
                builder.build(new ByteArrayInputStream(rootAttr.trim().getBytes(Settings.CHARSET)));
            Element raiz = document.getRootElement();
            rule.setRoot(raiz);
          }else{
            rule.setCompressedError(true);
          }
          rules.add(rule);
        }
        return rules;
      } catch (Exception ex) {
        throw new WFRException(ex, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, cod);
      } finally {
        DBConnection.close(ps);
        DBConnection.close(rs);
      }
    }
    // Collections.emptyList is immutable, so callers must not add to the result.
    return Collections.emptyList();
  }

  /**
   * Finaliza a resolucao dos conjuntos de dependencias.
   * @param con DBConnection
   */

  private void createDependences(DBConnection con) throws Exception{
    ResultSet rs = null;
    StringBuilder command = new StringBuilder();
    try {
      command.append(a.a("")).append(codForm);
      rs = con.getResultSet(command.toString());
      // Replacing the list means repeated process calls do not keep codes from earlier runs.
      dependences = new ArrayList<Integer>();
      while(rs.next()){
        dependences.add(rs.getInt(a.a("")));
      }
    } finally{
      DBConnection.close(rs);
    }


  }

  public String getJSFileName(){
    return jsName;
  }

  public WFRSystem getSystem(){
    return system;
  }

}
