/*
 * Describes one result-set column for grid display: its name, description, width, the real field
 * expression and table found by scanning the SQL text, and a WFRField type set later by
 * setDataType. The constructor computes the width, lets processField read the column position from
 * the result set, then drops the result set. setDataType resolves the type from a system field
 * definition, else from the JDBC column type. Until it runs, the type predicates return false and
 * isString returns true. Instances sort by description.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import unnamed.a;

import wfr.sys.WFRData;
import wfr.util.Functions;

public class WFRMetaData implements Comparable<WFRMetaData>, Cloneable, Serializable,WFRGridShowInterface
{
	private static final long serialVersionUID = 5353193316999307296L;
	private String field = "";
    private String realField = "";
    private String table = "";
    private String description = "";
    private String name = "";
    private int size = 0;
    private WFRField dataField;
    private String SQL="";
    private boolean gridshow = true;
    /**
     * True only when the select-list line for this column ends with the column name in one of the
     * accepted forms.
     */
    private boolean wellformated = false;
    private String connectionKey="";
    /**
     * Held only while processField runs; cleared right after, so the object keeps no result set.
     */
    private ResultSet rs;
	
	public boolean isInteger()
    {
        boolean x = false;
        if (this.dataField != null)
        {
            x = this.dataField.getDataType().isInteger();
        }
        return x;
    }

    public void setDataType(WFRSystem system,ResultSet rs) throws Exception
    {
    	// The table comes from the result set itself and, with the schema name, is used to find a
    	// field definition in the system.
    	String table=WFRData.getTable(rs, this.field);
        WFRField dt = system.getField(rs.getMetaData().getSchemaName(rs.findColumn(this.field)), table, this.field);
        if (dt == null)
        {
            WFRDataType dataType=new WFRDataType(WFRData.getIntDataType(rs, this.field),system);
            dt=new WFRField(system, description, table, this.field, "",dataType);
        }
        else
        {
            // Works on cloneObj's result rather than the object system.getField returned, before
            // the data type is changed below.
            dt=dt.cloneObj();
        }
        // A found field may have no data type; one is then built from the JDBC column type.
        if (dt.getDataType()==null)
        {
        	WFRDataType dataType=new WFRDataType(WFRData.getIntDataType(rs, this.field),system);
        	dt.setDataType(dataType);
        }
        dt.getDataType().setSQLType(rs.findColumn(this.field), rs,system);

        this.dataField=dt;
    }
    
    public String getConnectionKeyAndTable()
    {
    	// A null, blank or fixed-value key gives the table alone; otherwise the key is joined in
    	// front of the table name.
    	if (this.connectionKey==null || this.connectionKey.trim().length()==0 || this.connectionKey.trim().equalsIgnoreCase(""))
    			return this.table;
        return this.connectionKey+""+this.table;
    }

    public boolean isDate()
    {
        boolean x = false;
        if (this.dataField != null)
        {
            x = this.dataField.getDataType().isDate();
        }
        return x;
    }

    public String getGridField()
    {
        return this.name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getTable()
    {
        return this.table;
    }

    public boolean isWellFormated()
    {
        return this.wellformated;
    }
    @Override
    public int getGridWidth()
    {
        return this.size;
    }    

    public boolean isNumeric()
    {
        boolean x = false;
        if (this.dataField != null)
        {
            x = this.dataField.getDataType().isNumeric();
        }
        return x;
    }
    
    public boolean isDouble()
    {
        boolean x = false;
        if (this.dataField != null)
        {
            x = this.dataField.getDataType().isDouble();
        }
        return x;
    }
    
    public void setGridField(String fieldname)
    {   	   
        this.name = fieldname;
    }
    
    public boolean isTimestamp()
    {
        boolean x = false;
        if (this.dataField != null)
        {
            x = this.dataField.getDataType().isTimestamp();
        }
        return x;
    }

    public String getField()
    {
        return this.field;
    }
    
    public WFRField getDataField()
    {
        return this.dataField;
    }
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public boolean isString()
    {
        // Defaults to true, so with no data type every column counts as a string; otherwise true
        // unless date or numeric.
        boolean x = true;
        if (this.dataField != null)
        {
            x = x && !this.dataField.getDataType().isDate() && !this.dataField.getDataType().isNumeric();
        }
        return x;
    }

    public boolean isTime()
    {
        boolean x = false;
        if (this.dataField != null)
        {
            x = this.dataField.getDataType().isTime();
        }
        return x;
    }

    public WFRMetaData(String fieldsource, String description, int size,String SQL,ResultSet rs,String connectionKey)
    {
        this.field = fieldsource;
        this.realField = fieldsource;
        // Underscores become spaces, e.g. "ORDER_DATE" gives "ORDER DATE".
        this.description = description.replace('_', ' ');
        this.rs=rs;
        this.connectionKey=connectionKey;
        // Nine width units per character, capped at 160: size 10 gives 90, size 20 gives 180, cut
        // to 160.
        int width = size * 9;
        if (width > 160)
        {
            width = 160;
        }
        this.size = width;
        this.SQL=SQL;
        // rs and SQL must be set before this call, since processField reads both.
        this.processField();
        this.rs=null;
        if (this.dataField!=null && this.dataField.getDataType().getSQLType()==Types.DATE)
        {
        	this.size=60;
        }
        if (this.dataField!=null && this.dataField.getDataType().getSQLType()==Types.TIMESTAMP)
        {
        	this.size=100;
        }
    }

    @Override
    public int compareTo(WFRMetaData m)
    {
        // Orders by description alone, case-sensitively; two columns with equal descriptions
        // compare as equal.
        return this.description.compareTo(m.getDescription());
    }

    public WFRMetaData(String fieldsource, String description, int size,String SQL,ResultSet rs)
    {
    	this(fieldsource, description, size, SQL, rs, null);
    }

    /**
     * Checks run in a fixed order and the first match wins; a column matching none, or with no
     * data type, yields an empty string.
     */
    public String getDataTypeAsString()
    {
        String type = "";
        if (this.isInteger())
        {
            type = "";
        }
        else if (this.isDouble())
        {
            type = "";
        }
        else if (this.isBooolean())
        {
            type = a.a("");
        }
        else if (this.isTimestamp())
        {
            type = a.a("");
        }
        else if (this.isDate())
        {
            type = a.a("");
        }

        return type;
    }

    /**
     * Looks up the select-list line of this column in the SQL to find the real
     * field expression and, from it, the table.
     */
    private void processField()
    {
        try
        {
            // Zero-based column position, used below as an index into the select-list lines, so it
            // expects one select item per line.
            int index=this.rs.findColumn(this.field)-1;
            String s=SQL;
            // A fixed series of regular-expression replacements normalizes the SQL text before it
            // is split into lines.
            s=s.replaceAll(a.a(""),a.a(""));
            s=s.replaceAll(a.a(""),a.a(""));
            s=s.replaceAll(a.a(""),a.a(""));
            s=s.replaceAll(a.a(""),a.a(""));
            s=s.replaceAll(a.a(""),a.a(""));
            s=s.replaceAll(a.a(""),a.a(""));
            s=s.replaceAll(a.a(""),a.a(""));
            s=s.replaceAll(a.a(""),a.a(""));
            List<String> lines=Functions.stringToList(s, "\n");
    		for (int i=0;i<lines.size();i++)
    		{
    			String line=lines.get(i).trim();
    			// A trailing fixed character is trimmed so the name test below sees the bare item.
    			if (line.endsWith(a.a("")))
    				line=line.substring(0,line.length()-1);					
    			lines.set(i, line);
    			if (line.toUpperCase().startsWith("") || line.startsWith(a.a("")))
    			{
    				// Stepping i back keeps the line that shifts into position i from being
    				// skipped.
    				lines.remove(i);
    				i--;
    			}
    			else if (line.toUpperCase().startsWith(a.a("")))
    			{
    				// A line starting with a fixed keyword ends the select list; it and everything
    				// after it are cut off.
    				lines=lines.subList(0, i);
    				break;
    			}
    			
    		}
            
            // An out-of-range position leaves realField as the column name and wellformated false.
            if (index<lines.size())
            {
            	String nline=lines.get(index).trim();            	
            	if (nline.toUpperCase().endsWith(this.field.toUpperCase()) || nline.toUpperCase().endsWith(a.a("")+this.field.toUpperCase()+a.a("")) || nline.toUpperCase().endsWith(a.a("")+this.field.toUpperCase()+a.a(""))|| nline.toUpperCase().endsWith(""+this.field.toUpperCase()+""))
	            {
	            	// The text before the last occurrence of a fixed token is taken as the field
	            	// expression; without the token the whole line is.
	            	int pos=nline.toUpperCase().lastIndexOf(a.a("")); 
	            	if (pos!=-1)
	            		this.realField=nline.substring(0, pos).trim();
	            	else
	            		this.realField=nline.trim();
		            this.wellformated=true;
	            }
            	else
            	{
            		this.wellformated=false;
            	}
            }
        }
        catch(Exception er)
        {
        }
        // Runs even after a failed scan, since exceptions above are ignored and realField then
        // still holds the column name. The name is split on a fixed separator: two parts give the
        // first as table, three give the first two rejoined, and other counts leave the table
        // empty.
        if (this.realField.length()>0 && this.realField.indexOf(a.a(""))==-1)
        {
        	List<String> lar=Functions.stringToList(this.realField, a.a(""));
        	if (lar.size()==2)
        		this.table=lar.get(0);
        	else if (lar.size()==3)
        		this.table=lar.get(0)+a.a("")+lar.get(1);
        }
        // Grid field name starts as the column name; setGridField may change it later.
        this.name=this.field;
    }
    
    public boolean isBooolean()
    {
        boolean x = false;
        if (this.dataField != null)
        {
            x = this.dataField.getDataType().isBoolean();
        }
        return x;
    }
    
    public String getDescription()
    {
        return this.description;
    }
    @Override
    public String toString()
    {
        return this.field;
    }

    public String getConnectionKey()
    {
        return this.connectionKey;
    }
    public boolean getGridShow()
    {
    	return gridshow;
    }

    public String getRealField()
    {
        return this.realField;
    }
	/**
	 * Replaces the width computed in the constructor.
	 */
	public void setGridWidth(int width) {
		this.size=width;
		
	}
	public void setGridShow(boolean show) {
		this.gridshow=show;
		
	}
}
