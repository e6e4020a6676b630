/*
 * Plain holder of an SQL command or procedure call, with its field and value lists and its form.
 */
package wfr.database;

import java.util.List;

import wfr.com.WFRForm;

public class CachedUpdate {
    public List fieldsIN;
    public List coms;
    public List valuesIN;  
    public List values; 
    public String SQL;
    public String procedure;
    public List fields;
    public boolean checkoutput;
    public WFRForm form;
}
