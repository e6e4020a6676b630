/*
 * Base class for form components that render themselves as JavaScript lines written to the
 * PrintWriter `out`. Each element wraps one WFRComponent and reads its value in one of two ways:
 * from the current row of `rs` when a result set is attached, or otherwise from the values cached
 * in `data` under the component's form and field names. The usual render path is
 * designJsComponent, then designJs, which does the security checks, creates the JavaScript object,
 * merges HTMLAction commands into the event lists, and prints each property line in a fixed order.
 * Exceptions raised while rendering are collected in `errors` and logged, not thrown, so callers
 * must check getErrors.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Decoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRSystem;
import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Elements sort by `tabIndex` through compareTo. clone returns this same instance, so a clone
 * shares every field, including the event lists and the writer.
 */
public abstract class HTMLElement implements Comparable<HTMLElement>, Cloneable, Serializable, WFRGridShowInterface 
{
    private static final long serialVersionUID = 7434101934140084726L;
     
    /**
     * Single-character component type codes. Among these members, only getField uses one of them:
     * it compares the component's type with LOOKUP.
     */
    public static final char BUTTON         = 'B';
    public static final char BEVEL          = 'V';
    public static final char CHART          = 'A';
    public static final char CHECKBOX       = 'H';
    public static final char COMBOBOX       = 'C';
    public static final char EDIT           = 'E';
    public static final char GRID           = 'G';
    public static final char DETAILPANEL    = 'D';
    public static final char IMAGE          = 'I';
    public static final char LABEL          = 'L';
    public static final char LOOKUP         = 'K';
    public static final char RADIOGROUP     = 'R';
    public static final char TREEVIEWLEVEL  = 'N';
    public static final char DUALLIST       = 'U';
    public static final char MEMO           = 'M';
    public static final char HIDDEN         = 'Z';
    
    /**
     * Each list holds JavaScript snippets for one browser event. They are filled by the addOn
     * methods and by processEvents from HTMLAction, then printed by doJsEvent or joined by
     * getJsEvent.
     */
    protected List<String> onClick;
    protected List<String> onDblClick;
    protected List<String> onGetDataList;
    protected List<String> onChange;
    protected List<String> onBlur;
    protected List<String> onFocus;
    protected List<String> onKeyPress;
    /**
     * Both constructors point this at the same list object as `onChange`, so getOnChange returns
     * the list that addOnChange fills.
     */
    protected List<String> onChangeIsolated;
    
    protected HTMLAction               action;
    protected PrintWriter              out;
    protected WFRSystem                sys;
    protected List<Object>             errors;
    /**
     * The full constructor assigns all three names to the same component. The no-argument
     * constructor leaves them null, and most methods dereference `com_2` without checking for
     * null.
     */
    protected WFRComponent             com_2, com, component;
    
    /**
     * When `rs` is non-null, the value getters read the current row through `data.hasData(rs)`.
     * When it is null, they read `data.getCachedValue(form, field)` instead.
     */
    protected ResultSet                rs;
    protected WFRData                  data;
    protected HTMLInterface            htmli;
    protected static Logger            logger;
    protected WFRAccessPermission      perm;
    protected HTMLForm                 parentForm;
    /**
     * The full constructor sets this to TABULACAO + (tab + 1) * 1000. For example, TABULACAO 5 on
     * tab 0 gives 1005, and on tab 2 it gives 3005. Components on earlier tabs therefore sort
     * first as long as their TABULACAO values stay below 1000.
     */
    protected Integer                  tabIndex;
    /**
     * Start time in milliseconds. designJsComponent resets it, and designJs prints the elapsed
     * time when the interface runs in DEVELOPMENT access.
     */
    protected long                     tini;
    
    private boolean gridshow;
    protected int grid_width;
    /**
     * In `fzIndex`, `fY` and `fX`, the value -1 means "not overridden". getZIndex, getX and getY
     * then fall back to the component's own ORDEM property or coordinates.
     */
    protected int fzIndex;
    protected int fY;
    protected int fX;
    /**
     * Offsets added to the X and Y positions, whether those come from an override or from the
     * component, so a whole group of elements can be shifted.
     */
    protected int top;
    protected int left;
    /**
     * Once set false, either by the TABULAR property, by designJsComponent(false) or by isTabable,
     * no shown method sets it back to true.
     */
    protected boolean tabable;
    protected String div;
    protected boolean forceReadonly;
    /**
     * When true, designJsComponent refuses components that are not bound to a query field and
     * records an ERROR_ASSOCIATE_COMPONENT_TO_SELECT_QUERY_FIELD error instead of rendering.
     */
    protected boolean dBAware;
    protected boolean report;
    protected boolean enabled = true;
    protected boolean visible;
    protected String  name;
    
    public static final int CONTENT_TYPE_FREE       =0;
    public static final int CONTENT_TYPE_NUMBER     =1;
    public static final int CONTENT_TYPE_DATE       =2;
    public static final int CONTENT_TYPE_UPPERCASE  =3;
    public static final int CONTENT_TYPE_LOWERCASE  =4;
    public static final int CONTENT_TYPE_NUMBER_TWO_DECIMALS =5;
    
    /**
     * One of the CONTENT_TYPE constants, parsed from the CONTEUDO property. designJsMask uses it
     * only when the data type gives no web mask.
     */
    protected int contentType;
    
    /**
     * Set by include, cancel, error and post. In this class these flags are written but never
     * read.
     */
    protected boolean includeMode;
    protected boolean cancelEdit;
    
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    
    static
    {
        logger = Logger.getLogger(HTMLElement.class); 
    }
    
    @Override
	public void setGridWidth(int width) 
    {
		grid_width = width;
	}
    
    /**
     * Builds a message from the form description and code, the component description and code, and
     * the given text, all through Functions.formatMessage. showError throws the result as a plain
     * Exception.
     */
    protected String formatError(String erro)
    {
        return Functions.formatMessage( a.a("") 
                                    ,com_2.getForm().getDescription()
                                    ,com_2.getForm().getCodeStr()
                                    ,com_2.getDescription()
                                    ,com_2.getCodeStr()
                                    ,erro
                                   );
    }
    
    /**
     * Parses FONTE_DESCRICAO into a WFRFont and builds a style fragment from it. The parts are
     * appended in this order: font name, size, bold, italic, a decoration part joining the
     * underline and strikeout pieces, then color. An empty name, size or color appends an
     * alternative piece instead. The method returns "" when the property is empty and prints
     * nothing.
     */
    protected String getFontDecoration()
    {
        /***
         * Essa função retorna a string com os dados da fonte do componente que serão
         * utilizados para definir um style.
         */
        WFRAppearance.WFRFont fnt = null;
        String retorno = "";
        
        if(com_2.getProperty(ComponentProperty.FONTE_DESCRICAO).length()>0)
        {
            fnt = new WFRAppearance.WFRFont(com_2.getProperty(ComponentProperty.FONTE_DESCRICAO));
        }    
        
        if(fnt != null)
        {     
            if(fnt.FONT.length() > 0)
                retorno = a.a("") + fnt.FONT + a.a("");
            else    
                retorno = a.a("");
            
            if(fnt.SIZE.length() > 0)
                retorno = retorno + a.a("") + fnt.SIZE + a.a("");
            else
                retorno = retorno + a.a("");
            
            if(fnt.BOLD)
                retorno = retorno + a.a("");
            
            if(fnt.ITALIC)
                retorno = retorno + a.a("");
            
            String decoration = "";
            
            if(fnt.UNDERLINE)
                decoration = decoration + a.a("");
            
            if(fnt.STRIKEOUT)
                decoration = decoration + a.a("");
            
            retorno = retorno + a.a("") + decoration + a.a("");      

            if(fnt.COLOR.length() > 0)
                retorno = retorno + a.a("") + fnt.COLOR + a.a("");
            else
                retorno = retorno + a.a("");

        }
        
        return retorno;
    }
    
    public void setParentForm(HTMLForm frm)
    {
        parentForm = frm;
    }
    
    /**
     * Assigns defaults only. It sets no interface, system, component, writer or result set, and it
     * does not create `onGetDataList`, so processEvents would pass null to that list unless it is
     * set elsewhere.
     */
    public HTMLElement() 
    {
    	gridshow = true;
        errors = new ArrayList<Object>();	
    	tabable = true;
    	div = "";
    	fzIndex = -1;
    	fX = -1;
        fY = -1;
        left = 0;
        top = 0;
        tabIndex = new Integer("");    
    	tini = System.currentTimeMillis();
        visible = true;
        contentType = CONTENT_TYPE_FREE;
        
        onClick         = new ArrayList<String>();
        onDblClick      = new ArrayList<String>();
        onChange        = new ArrayList<String>();
        onBlur          = new ArrayList<String>();
        onFocus         = new ArrayList<String>();
        onKeyPress      = new ArrayList<String>();
        onChangeIsolated = onChange;
        
        name = "";
    }
    
    /**
     * HandleComponentDependence       Identifica as dependências e gera o js de dependência 
     *
     */
    @SuppressWarnings("unchecked")
	public void handleComponentDependence() throws Exception
    {
    	// Serie elements are skipped entirely and print nothing from this method.
    	if (this.getClass().isAssignableFrom(HTMLSerie.class))
    	{
    		return;
    	}
    	
    	// Gathers every SQL text whose parameters may name other components. Which texts are
    	// gathered depends on the element kind.
    	List<String> sqls = new ArrayList<String>();
    	
    	// For grids and detail panels, the SQL comes from the form that creates them. An empty
    	// string is added when that form or its SQL is missing, so the parameter pass below finds
    	// nothing for it.
    	if (this.getClass().isAssignableFrom(HTMLGrid.class))
    	{
    		HTMLGrid grid = (HTMLGrid)this;
    	    HTMLForm frm = grid.getCreationForm();
        	
            String sql = "";
            
            if (frm != null && frm.getWFRForm() != null && frm.getWFRForm().getSQL() != null)
            	sql = frm.getWFRForm().getSQL().trim();
            
            sqls.add(sql);
    	}
    	else if (this.getClass().isAssignableFrom(HTMLDetailPanel.class))
    	{
    		HTMLDetailPanel dt = (HTMLDetailPanel)this;
    		HTMLForm frm = dt.getCreationForm();
    		
            String sql = "";
            
        	if (frm != null && frm.getWFRForm() != null && frm.getWFRForm().getSQL() != null)
        		sql = frm.getWFRForm().getSQL().trim();
            
        	sqls.add(sql);
    	}
    	else if (this.getClass().isAssignableFrom(HTMLDualList.class))
        {
    		HTMLDualList dl = (HTMLDualList)this;
    		String sql;
    		
        	sql = dl.getSQL(ComponentProperty.SQL_PRINCIPAL);
        	sqls.add(sql);
        	
        	sql = dl.getSQL(ComponentProperty.SQL_SELECIONADOS);
        	sqls.add(sql);
        }
        else if (this.getClass().isAssignableFrom(HTMLChart.class))
        {
        	HTMLChart chart = (HTMLChart)this;
        	List series = chart.getSeries();
        	
        	for (Iterator it = series.iterator(); it.hasNext(); )
        	{
        		HTMLSerie serie = (HTMLSerie)it.next();
        		sqls.add(serie.getComponent().getProperty(ComponentProperty.SQL).trim());
        	}
        }
        else
        {
        	String sql = com_2.getProperty(ComponentProperty.SQL).trim();
			sqls.add(sql);
        }
        
        // Shared by both passes below, so each referenced component produces at most one
        // dependence line. For example, a component named in both the SQL and PARAMETROS is
        // printed once.
        List<String> comps_added = new ArrayList<String>(); 
            
        for (Iterator f = sqls.iterator(); f.hasNext();)
        {
        	String sql = (String)f.next();
        	        	
        	List sql_parms = WFRData.getParams(sql);
        	if (sql_parms.size() > 0)
        	{
                Iterator i = sql_parms.iterator();
                
                while (i.hasNext())
				{
                	String c = (String)i.next();
                	// Only the first match inside each parameter is used. getComponentName takes
                	// the first non-null group among groups 1 to 4.
                	Matcher m = PreparedSQL.COMPONENT_PATTERN.matcher(c);
                	
                	if (m.find())
                	{
                		String comp_name = getComponentName(m);
                		
                        if (!comps_added.contains(comp_name))
                        {
                        	WFRComponent c2 = com_2.getForm().getComponentByName(comp_name);
                        	// Names with no matching component on the form are not added to
                        	// `comps_added`. Such a name is looked up again each time it
                        	// reappears, but it never prints a line.
                        	if (c2 != null)
                        	{
                                comps_added.add(comp_name);            
                        		this.out.println(a.a("") + com_2.getCode() + a.a("") + c2.getCode() + a.a(""));
                        	}
                        }
                	}
                }
        	}
        }
        
        // Second pass: the parameter properties of grids, detail panels, dual lists and treeviews
        // are also scanned for component references.
        List<String> campos = new ArrayList<String>();
        
        if (this.getClass().isAssignableFrom(HTMLGrid.class))
        {
        	HTMLGrid grid = (HTMLGrid)this;
        	
        	campos.add(grid.getComponent().getProperty(ComponentProperty.PARAMETROS));
        }
        else if (this.getClass().isAssignableFrom(HTMLDetailPanel.class))
        {
        	HTMLDetailPanel  dt = (HTMLDetailPanel)this;
        	
        	campos.add(dt.getComponent().getProperty(ComponentProperty.PARAMETROS));
        }	
        else if (this.getClass().isAssignableFrom(HTMLDualList.class))
        {
        	HTMLDualList dl = (HTMLDualList)this;
        	
        	campos.add(dl.getComponent().getProperty(ComponentProperty.PARAMETROS_PRINCIPAL));
        	
        	campos.add(dl.getComponent().getProperty(ComponentProperty.PARAMETROS_SELECIONADOS));
        }
        else if (this.getClass().isAssignableFrom(HTMLTreeview.class))
        {
        	HTMLTreeview tv = (HTMLTreeview)this; 
        	
        	campos.add(tv.getComponent().getProperty(ComponentProperty.PARAMETROS));
        }
            
        for (Iterator f = campos.iterator(); f.hasNext();)
        {
            String p = (String)f.next();
        
	        Matcher m = Criteria.COMPONENT_PATTERN.matcher(p);
	            
			// Unlike the SQL pass, this loop takes every match in the property, and it reads the
			// name only from group 1 of Criteria.COMPONENT_PATTERN.
			while (m.find()) 
			{
				String comp_name = m.group(1);
				
			    if (!comps_added.contains(comp_name))
                {
			    	WFRComponent c2 = com_2.getForm().getComponentByName(comp_name);
			    	if (c2 != null)
			    	{
                        comps_added.add(comp_name);
						this.out.println(a.a("") + com_2.getCode() + a.a("") + c2.getCode() + a.a(""));
			    	}
		        }
			}
        }
    }
    
    /**
     * DesignJsInit   Gera o javascript de inicialização do componente
     *
     */    
    public void designJsInit(String p_div) throws Exception
    {
    	// Can only narrow `tabable`. When the flag is already false, isTabable is not consulted.
    	// The printed line carries the div and the final flag.
    	if (tabable)
    		tabable = isTabable();
        
        this.out.println(a.a("") + com_2.getCode() + a.a("") + p_div + a.a("") + tabable + a.a(""));
    }
    
    /**
     * IsVisible        Verifica se componente deve ser gerado no javascript
     *                  levando em conta os direitos especiais de usuário
     *
     */    
    protected boolean isVisible()
    {
    	// Under PERMISSION access the component always reports visible. Otherwise both the user's
    	// permission and the component's own visibility must allow it.
    	if (htmli.getAccess() != AccessType.PERMISSION) 
    		return accessVisible() && com_2.isVisible();
    	else 
    		return true;
    }
    
    public void addOnChange(String oc)
    {
    	this.onChange.add(oc);
    }
    
    /**
     * GetJsValue       Retorna o valor formatado para javascript
     *
     */    
    public String getJsValue() 
    {
        // Escapes the current value for JavaScript. getValue starts from an empty string and
        // replaces null single-field reads with "", so for single-field components the toString
        // call has a value to work on.
        return toJs(getValue().toString());
    }
    
    /**
     * With `tp` equal to 1 this reads the current value; any other `tp` reads the old value
     * through WFRResultSet.getOldObject, so `rs` must then be a WFRResultSet. Values pass through
     * the data type's getMaskedValue. When `rs` is set but the component is not DB aware, the
     * result is "".
     */
    private String getShowValue(int tp)
    {
        String str_ret = "";

        if (rs != null)
        {
            if (com_2.isDBAware())
            {
                if (!com_2.isMultipleField())
                {
                    if (data != null && data.hasData(rs))
                    {
                        try
                        {
                        	Object st;

                        	if (tp == 1)
                        	{
                        		// Binary columns are read as bytes and turned into a String with
                        		// the platform default charset, so the masked value sees text
                        		// rather than raw bytes.
                        		if (WFRData.isBinary(rs, com_2.getField()))
                        		  st = new String(rs.getBytes(com_2.getField()));
                        		else
                          		  st = rs.getObject(com_2.getField());
                        	}
                        	else
                        	{
                        		st = WFRResultSet.class.cast(rs).getOldObject(com_2.getField());
                        	}
                                
                        	str_ret = com_2.getDataField().getDataType().getMaskedValue(st);
                        } 
                        catch (Exception e)
                        {
                            str_ret = "";
                        }
                    }
                    
                    if (str_ret == null)
                        str_ret = "";
                }
                else
                {
                    // For components bound to several fields, each field is read and masked
                    // separately. The parts are then joined by Functions.createCompositeValue,
                    // with the field names passed alongside the values.
                    String [] v_value;
                    String [] fieldsStr = com_2.getFields();
                        
                    v_value = new String[fieldsStr.length];
                        
                    for (int i=0; i<fieldsStr.length; i++)
                    {
                        try
                        {
                        	Object st;
                        	
                        	if (tp == 1)
                        		if (WFRData.isBinary(rs, fieldsStr[i]))
                        		  st = new String(rs.getBytes(fieldsStr[i]));
                        		else
                            	  st = rs.getObject(fieldsStr[i]);
                        	else
                        		st = WFRResultSet.class.cast(rs).getOldObject(fieldsStr[i]);
                                
                        	v_value[i] = com_2.getDataFields()[i].getDataType().getMaskedValue(st);
                       } 
                        catch (Exception e)
                        {
                            v_value[i] = "";
                        }
                    }
                         
                    str_ret = Functions.createCompositeValue(fieldsStr, v_value);
                }
            }
        }
        else
        {
            if (!com_2.isMultipleField())
            {
                Object cachedValue;
                
                // In cache mode the cached value is looked up once and reused. Only DB-aware
                // components get the data-type mask; others use plain toString.
                if (data != null && ((cachedValue = data.getCachedValue(com_2.getForm(), com_2.getField())) != null)) 
                {
                    if (com_2.isDBAware()) 
                    {
                    	str_ret = com_2.getDataField().getDataType().getMaskedValue(cachedValue);
                    }
                    else 
                    {
                    	str_ret = cachedValue.toString();
                    }
                }
            }
            else
            {
                String [] v_value;
                String [] fieldsStr = com_2.getFields();
                
                v_value = new String[fieldsStr.length];
                
                for (int i=0; i<fieldsStr.length; i++)
                {
                	if (data != null)
                	{
                		Object cachedValue; 
                	
                		if ((cachedValue = data.getCachedValue(com_2.getForm(), fieldsStr[i])) != null)
                		{
                			if (com_2.isDBAware()) 
                			{
                				v_value[i] = com_2.getDataFields()[i].getDataType().getMaskedValue(cachedValue);
                			}
                			else 
                			{
                				v_value[i] = cachedValue.toString();
                			}
                		} 
                		else
                		{
                			v_value[i] = "";
                		}
                	}
                }
                
                str_ret = Functions.createCompositeValue(fieldsStr, v_value);
            }

            if (str_ret==null)
            	str_ret ="";
        }
        

        // For crypt components the value read above is discarded and the result of the a.a call is
        // returned in its place. Other values are trimmed.
        if (com_2.isCrypt()) 
            return a.a("");
        else 
            return str_ret.trim();
    }

    protected void showError(String erro) throws Exception
    {
        throw new Exception(formatError(erro));
    }
    
    public void endDelete() throws Exception{
    }
    
    public void addOnClick(String oc)
    {
    	this.onClick.add(oc);
    }
    
    /**
     * Appends each event type's HTMLAction commands to the matching list. Because addAll appends,
     * calling this twice duplicates the commands; designJs calls it once per render.
     */
    public void processEvents() throws Exception
    {
        processEvents(a.a(""), onDblClick);
        processEvents(a.a(""), onClick);
        processEvents(a.a(""), onBlur);
        processEvents(a.a(""), onFocus);
        processEvents(a.a(""), onChange);
        processEvents(a.a(""), onKeyPress);
        processEvents(a.a(""), onGetDataList);
    }

    public void startModify() throws Exception{
    }    

    
    public Integer getTabIndex() {
		return tabIndex;
	}

    public void edit() throws Exception{
    }
    
    /**
     * Prints nothing when the list is empty or the event name is empty. Exactly one function adds
     * an extra piece before the loop, and empty snippets are skipped.
     */
    protected void doJsEvent(String event, List<String> funcs)
    {
        if (funcs.size() > 0 && event.length() > 0)
        {
             this.out.print(a.a("") + com_2.getCodeStr() + a.a("") + event + a.a(""));
             
             if (funcs.size() == 1) 
            	 this.out.print(a.a(""));
             
             for (int i=0; i<funcs.size(); i++)
             {
                 if (funcs.get(i).length() > 0)
                     this.out.print(funcs.get(i) + a.a(""));
             }
             
             this.out.println(a.a(""));
        }
    }
    
    /**
     * Multi-field components and components with no resolvable data type are reported as not time.
     */
    public boolean isTime()
    {
        if (com_2.isMultipleField())
            return false;
        
        if (com_2.getDataFields() == null || com_2.getDataField() == null || com_2.getDataField().getDataType() == null)
            return false;
        
        return com_2.getDataField().getDataType().isTime();
    }
        
    /**
     * Order matters here. The security checks return before anything is printed, and the object
     * must be created before the property lines that refer to it. processEvents must run before
     * the doJsEvent calls so that action commands are included in them.
     */
    public final void designJs(boolean ini, boolean tab) throws Exception
    {
    	// Validações de segurança.
    	if (com_2.onlyManager() && !htmli.isManager())
    		return;

        if (com_2.onlyRootManager() && !htmli.isRootManager())
            return;
    	
    	if (securityPermissionRemoveInvisibleFields())
    		return;
    	
    	// Criação do objeto javascript que representa o componente.
        this.designJsObject();
        this.processEvents();
        
        this.doJsEvent(a.a(""), this.onClick);
        this.doJsEvent(a.a(""), this.onKeyPress);
        this.doJsEvent(a.a(""), this.onDblClick);
        this.doJsEvent(a.a(""), this.onChange);
        this.doJsEvent(a.a(""), this.onBlur);
        this.doJsEvent(a.a(""), this.onFocus);
    
        
        // Dependência.
        if (com_2.getDependence() && !isReadOnly())
        {
            this.out.println(a.a("") + com_2.getCode() + a.a(""));
        }
        
        // Obrigatório.
        if (com_2.isDBAware() && !com_2.getHidden())
        {
        	// Required marking applies only to visible DB-aware components, and it is skipped when
        	// the current value is an autoincrement placeholder.
        	if (com_2.isRequired() && !(getObjectValue() instanceof Criteria.AutoincValue))
	        	this.out.println(a.a("") + com_2.getCode() + a.a(""));
        }
        
        // Somente leitura.
        if (isReadOnly())
        {
            this.out.println(a.a("") + com_2.getCode() + a.a(""));
        }

        // Visibilidade.
        if (!isVisible())
        {
            this.out.println(a.a("") + com_2.getCode() + a.a(""));
        }
        
        // Habilitado.
        if (!isEnabled())
        {
        	this.out.println(a.a("") + com_2.getCode() + a.a(""));
        }
        
        // Componente como report.
        if (isReport())
        {
            this.out.println(a.a("") + com_2.getCode() + a.a(""));
        }
        
        // Posicionamento de label.
        String labelpos = com_2.getProperty(ComponentProperty.LABEL_POSITION).trim();
        if (labelpos.length() > 0) {
            this.out.println(a.a("") + com_2.getCode() + a.a("") + labelpos + a.a(""));
        }
        
        // Campos do banco associados ao componente.
        String v_flds = "";
        
        if (com_2.isDBAware())
        {
        	// With formRemoveDBName set, the real column names are replaced by a fixed value so
        	// they do not reach the page. Otherwise the field names are joined with a separator.
        	if (sys.getSecurityProperties().formRemoveDBName())
        		v_flds = a.a("");
        	else
        	{
        	    StringBuilder sb = new StringBuilder();
            	for (String str:com_2.getFields()) 
            	   sb.append((sb.length() > 0) ? a.a("") + str : str); 
				v_flds = sb.toString();
			}
        	
            this.out.println(a.a("") + com_2.getCode() + a.a("") + v_flds + a.a(""));
            
            // The CPF and CNPJ checks for DB-aware components are made only for single-field
            // components, because they read the single data field's type.
            if (!com_2.isMultipleField())
            {
	            if (com_2.getDataField().getDataType().getType().compareToIgnoreCase(a.a("")) == 0 || com_2.getProperty(ComponentProperty.CPF).equalsIgnoreCase(""))
	            {
	            	this.out.println(a.a("") + com_2.getCode() + a.a(""));
	            }

	            if (com_2.getDataField().getDataType().getType().compareToIgnoreCase(a.a("")) == 0 || com_2.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase(""))
	            {
	            	this.out.println(a.a("") + com_2.getCode() + a.a(""));
	            }
            }
        }
        else
        {
            if (com_2.getProperty(ComponentProperty.CPF).equalsIgnoreCase(""))
            {
            	this.out.println(a.a("") + com_2.getCode() + a.a(""));
            }

            if (com_2.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase(""))
            {
            	this.out.println(a.a("") + com_2.getCode() + a.a(""));
            }
        }
     	
        // Nome do componente.
        this.out.println(a.a("") + com_2.getCode() + a.a("") + com_2.getName() + a.a(""));

        // CSS.
        this.out.println(a.a("") + com_2.getCode() + a.a("") + com_2.getProperty(ComponentProperty.ESTILO_CSS).replaceAll(a.a(""), "") + a.a(""));

        // Both methods print independently: setDecoration uses the component's font and color
        // objects, while setFontDecoration parses FONTE_DESCRICAO.
        this.setDecoration();
        this.setFontDecoration();
        
        // Máscara.
        designJsMask();
        
        // Acesso de permissão.
        if (htmli.getAccess() == AccessType.PERMISSION)
        	this.out.println(a.a("") + com_2.getCode() + a.a("") + (htmli.getAccess() == AccessType.PERMISSION) + a.a(""));         
        // hasRestrictions is true only under PERMISSION access, so this line and the one above can
        // appear together only in that mode.
        if (hasRestrictions())
        	this.out.println(a.a("") + com_2.getCode() + a.a("") + hasRestrictions() + a.a(""));        
        
        setZIndexJS();
        
        // Elapsed milliseconds since `tini`, which designJsComponent reset, so this covers the
        // rendering of this component so far.
        if (htmli.getAccess() == AccessType.DEVELOPMENT)
            this.out.println(a.a("") + com_2.getCode() + a.a("") + (System.currentTimeMillis() - tini) + a.a(""));
        
        // Without a tab, the one-argument designJsInit prints the init line. With a tab, the
        // two-argument version runs, which in this class only narrows `tabable` and prints
        // nothing.
        if (ini)
        	if (!tab)
        		this.designJsInit(this.getDiv());
        	else 
        		this.designJsInit(this.getDiv(), tab);

        String dica = com_2.getProperty(ComponentProperty.DICA);
        
        if (dica != null && dica.length() > 0)
        {
      	  // The hint is translated against the form and application resources before being escaped
      	  // for JavaScript.
      	  dica = Functions.translate(dica, com_2.getForm(), sys.getApplicationResources());

          this.out.println(a.a("") + com_2.getCode() + a.a("") + Functions.stringToJs(dica, false) + a.a(""));
        }
        
       // Dependences are printed last, and only when `ini` is true. designJs() and
       // designJsComponent always pass true.
       if (ini)
       {
           handleComponentDependence();
       }
    }
    
    public void refresh() throws Exception
    {
        // A new WFRPrintWriter wrapping `out` is passed, but the base innerHTML writes to `out`
        // directly and ignores both of its arguments.
        this.innerHTML(new WFRPrintWriter(this.out), "");
    }
    
    public boolean accessVisible()
    {
    	boolean visible;
    	
    	visible = true;
    	
    	// Outside PERMISSION access, a missing permission record counts as visible. Under
    	// PERMISSION access the result is always true.
    	if (htmli.getAccess() != AccessType.PERMISSION)
    		if (perm!=null)
    			visible = perm.getVisible();
    	
    	return visible;
    }
    
    protected String getDiv()
    {
    	return div;
    }
    
    public void setOffSetTop(int o)
    {
    	this.top = o;
    }

    public boolean securityPermissionRemoveInvisibleFields()
    {
    	// True only when the security properties ask for invisible fields to be removed and the
    	// user's permission hides this component. designJs then returns without printing anything.
    	return ((sys.getSecurityProperties().permissionRemoveInvisibleFields()) && (!accessVisible()));
    }
    
    public void delete(boolean logDelete, Int logCode, WFRForm targetForm) throws Exception{
    }
    
    public void first() throws Exception{
    }
    
    public void setPrintWriter(PrintWriter p_out)
    {
    	this.out = p_out;
    }
    
    protected void setDiv(String div) throws Exception
    {
    	this.div = div;
    }
  
    /**
     * The override `fY` replaces the component's Y coordinate but keeps the offset. For example,
     * with fY = -1, a component Y of 40 and top = 10 the result is 50; with fY = 5 it is 15.
     */
    public int getY() 
    {
    	if (fY!=-1)
    		return fY + top;
    	else
    		return com_2.getY() + top;
	}
    
    public String getName()
    {
        return name;
    }
    
    /**
     * The element, row and column arguments are not used. The display value is escaped and wrapped
     * in single quotes for insertion into grid script.
     */
    public String getGridShowValue(HTMLElement elem, int row, int col)
    {
        return "'" + Functions.stringToJs(getShowValue(),true) + "'";
    }
            
    public String getOldShowValue() 
    {
        return getShowValue(2);
    }
    
    /**
     * Only DB-aware components print a value update. Non-DB-aware components print nothing here.
     */
    public void innerHTML(WFRPrintWriter p_wfro, String rc) throws Exception 
    {
        if(com_2.isDBAware()) {
            this.out.println(a.a("") + com_2.getCode() + a.a("") + getJsShowValue() + a.a(""));
        }
    }
    
    /*
     * Gera JS do componente, tratando exception.
     */
    public final void designJsComponent() throws Exception
    {   
        // Resetting the timer here makes the DEVELOPMENT timing line measure this component alone.
        tini = System.currentTimeMillis();
        
        try
        {
            if (dBAware && !com_2.isDBAware())
                throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_SELECT_QUERY_FIELD);
            
            designJs(); 
        }
        catch(Exception e)
        {
            HTMLError p = new HTMLError();
            p.COMPONENT = com_2;
            p.ELEMENT   = this;
            p.FORM      = com_2.getForm();
            p.EXCEPTION = e;
                
            errors.add(p);        
        
            logger.error(htmli.getUser(), sys.getCode(), e);
        }
    }
    
    protected String toJs(String text)
    {
        return Functions.stringToJs(text);
    }
    
    /**
     * Mirrors getValue, but reads WFRResultSet old strings formatted with the data type's
     * date-time pattern. In cache mode there is no separate old value, so the current cached value
     * is returned.
     */
    public Object getOldValue() 
    {
        Object value = "";
        if (rs != null)
        {
            if (com_2.isDBAware())
            {
                if (!com_2.isMultipleField())
                {
                    if (data != null && data.hasData(rs))
                    {
                        try
                        {
                            value = WFRResultSet.class.cast(rs).getOldString(com_2.getField(), com_2.getDataField().getDataType().getDateTimePattern());
                        } 
                        catch (Exception e)
                        {
                            value = "";
                        }
                    }
                    
                    if (value == null)
                        value = "";
                }
                else
                {
                    String [] v_value;
                    String [] fieldsStr = com_2.getFields();
                        
                    v_value = new String[fieldsStr.length];
                        
                    for (int i=0; i<fieldsStr.length; i++)
                    {
                        if (data != null && data.hasData(rs))
                        {
                            try
                            {
                                v_value[i] = WFRResultSet.class.cast(rs).getOldString(fieldsStr[i], com_2.getDataFields()[i].getDataType().getDateTimePattern());
                            } 
                            catch (Exception e)
                            {
                                v_value[i] = "";
                            }
                        }
                            
                        // Null or empty parts become "", so the composite value always has an
                        // entry for each field.
                        if (v_value[i]==null || v_value[i].length() == 0)
                            v_value[i] = "";
                    }
                     
                    value = Functions.createCompositeValue(fieldsStr, v_value);
                }
            }
        }
        else
        {
            if (!com_2.isMultipleField())
            {
                if (data != null && (data.getCachedValue(com_2.getForm(), com_2.getField()) != null))
                    value = data.getCachedValue(com_2.getForm(), com_2.getField());
            }
            else
            {
                String [] v_value;
                String [] fieldsStr = com_2.getFields();
                
                v_value = new String[fieldsStr.length];
                
                for (int i=0; i<fieldsStr.length; i++)
                {
                    if (data != null) 
                    {
                        if (data.getCachedValue(com_2.getForm(), fieldsStr[i]) != null)
                            v_value[i] = data.getCachedValue(com_2.getForm(), fieldsStr[i]).toString();
                        else
                            v_value[i] = "";
                    }
                }
                
                value = Functions.createCompositeValue(fieldsStr, v_value); 
            }
        }
        
        return value;
    }    
    
    /**
     * DesignJS           Gera o javascript do componente com ini = true.
     */
    public final void designJs() throws Exception 
    {
        this.designJs(true);
    }

    public WFRComponent getComponent() 
    {
        return com_2;
    }

    /**
     * Uses the DESCRICAO property when it is set. Otherwise a DB-aware component is captioned with
     * its field names joined by a separator, and any other component gets "".
     */
    public String getCaption() 
    {
        if(com_2.getProperty(ComponentProperty.DESCRICAO).length() > 0) 
        {
            return com_2.getProperty(ComponentProperty.DESCRICAO);
        } 
        else if(com_2.isDBAware()) 
        {
        	String fields = "";
        	for (String f:com_2.getFields())
        		if (fields.length() > 0)
        			fields = fields.concat(a.a("")).concat(f);
        		else
        			fields = f;
            return fields;
        } 
        else 
        {
            return "";
        }
    }
        
    public List<String> getOnClick()
    {
    	return this.onClick;
    }
    
    public HttpServletRequest getRequest()
    {
        return request;
    }
    
    public Resources getResources()
    {
        return htmli == null ? null : htmli.getResources();
    }
    
    public int getWidth() 
    {
        return com_2.getWidth();
    }
    
    /**
     * Reads the per-form list of non-tabable fields from the interface's map, loading and storing
     * it on first use. An empty list is reloaded on every call because it fails the isEmpty check.
     * The component is left out of tab order when its code is in the list.
     */
    public Boolean isTabable() 
    {
        boolean tab;
        
        tab = true;
        
        List tab_list = htmli.getTabableFieldMap().get(com_2.getForm().getCodeStr());
        
        try
        {
            if (tab_list == null || tab_list.isEmpty())
            {
                tab_list = new ArrayList();
                WFRTabable tabable = new WFRTabable(htmli);
                tabable.loadTabableFieldMap(tab_list, com_2.getForm().getCodeStr(), sys.getCode());
                
                htmli.getTabableFieldMap().put(com_2.getForm().getCodeStr(), tab_list);
            }
            
            // The probe object carries only the component code, so contains matches on whatever
            // WFRTabableField.equals compares.
            WFRTabableField tf = new WFRTabableField();
            
            tf.setCodigo(com_2.getCodeStr());
            
            if (tab_list.contains(tf))
                tab = false;
        }
        catch (IOException e)
        {
            logger.error(htmli.getUser(), sys.getCode(), e.getMessage(), e);
        }
        
        return tab;
    }

    public List<String> getOnChange()
    {
    	return this.onChangeIsolated;
    }
    
	public void setName(String name)
	{
		this.name = name;
	}
	
    /**
     * Builds the same style text as getFontDecoration and also prints it on a line keyed by the
     * component code. When FONTE_DESCRICAO is empty it prints nothing and returns "".
     */
    protected String setFontDecoration()
    {
        WFRAppearance.WFRFont fnt = null;
        
        String retorno = "";
        
        if(this.com_2.getProperty(ComponentProperty.FONTE_DESCRICAO).length()>0)
        {
            fnt = new WFRAppearance.WFRFont(this.com_2.getProperty(ComponentProperty.FONTE_DESCRICAO));
        }    
        
        if(fnt != null)
        {     
            if(fnt.FONT.length() > 0)
                retorno = a.a("") + fnt.FONT + a.a("");
            else    
                retorno = a.a("");
            
            if(fnt.SIZE.length() > 0)
                retorno = retorno + a.a("") + fnt.SIZE + a.a("");
            else
                retorno = retorno + a.a("");
            
            if(fnt.BOLD)
                retorno = retorno + a.a("");
            
            if(fnt.ITALIC)
                retorno = retorno + a.a("");
            
            String decoration = "";
            
            if (fnt.UNDERLINE)
                decoration = decoration + a.a("");
            if (fnt.STRIKEOUT)
                decoration = decoration + a.a("");
            
            retorno = retorno + a.a("") + decoration + a.a("");
            
            if(fnt.COLOR.length()>0)
                retorno = retorno + a.a("") + fnt.COLOR + a.a("");
            else
                retorno = retorno + a.a("");
            
            this.out.println(a.a("") + this.com_2.getCode() + a.a("") + retorno + a.a("")); 
        }
        
        return retorno;
    }
    
    @Override
    public String getDescription() 
    {
        return com_2.getDescription();
    }
    
    public List<Object> getErrors()
    {
        return errors;
    }

    @Override
	public int getGridWidth() 
	{
		return this.grid_width;
	}
	
	/**
	 * Same rule as getY: the override `fX` replaces the component's X coordinate, and `left` is
	 * always added.
	 */
	public int getX() 
    {
		if (fX!=-1)
			return fX + left;
		else
			return com_2.getX() + left;
	}
	
	protected boolean isReadOnly() 
	{   
		try
		{
	        // Under PERMISSION access every component is editable, so permission screens can
	        // change any field.
	        if (htmli.getAccess() == AccessType.PERMISSION)
	    		return false;
	        
	        boolean hasAutoincValue = false;
	        
	        // If any bound field of the current row holds an autoincrement placeholder, the
	        // component is read-only. For example, a new row whose key is generated cannot be
	        // typed into.
	        if ((rs != null) && data.hasData(rs) && com_2.isDBAware())
	    	{
	    		for (String nm:com_2.getFields())
	    		{
	                hasAutoincValue = (hasAutoincValue || (rs.getObject(nm) instanceof Criteria.AutoincValue));
	    		}
	    	}
	        
	        /** Campos autoincrementais sempre são readonly */
	    	return (accessReadOnly() || this.com_2.isReadOnly() || this.forceReadonly || hasAutoincValue);
		} 
		catch(Exception e)
		{
		    return false;
		}
	}
	
	public void setReadOnly(boolean ro) 
	{
		forceReadonly = ro;
	}
	
	/**
	 * Converts the text through the data type, then writes it to the current row or to the cache.
	 * It returns whether getValue changed. When `rs` has no row nothing is written, and the result
	 * depends only on the two getValue reads.
	 */
	public boolean setValue(String value) throws Exception 
	{
	    Object oldValue;
 
	    if (!com_2.isMultipleField())
	    {
	        oldValue = getValue();    
            
    		Object object = com_2.getDataField().getDataType().getUpdateObjectValue(value);

            if (rs != null)
    		{
    			if (data.hasData(rs)) 
    				com_2.getDataField().getDataType().updateObjectResultSet(com_2.getField(), object, rs);
    		}
    		else
                data.setCachedValue(com_2.getForm(), com_2.getField(), object);
            
    		return (!oldValue.equals(getValue()));
	    }
	    
	    Map     map;
	    
	    // Composite values are compared through toString, because getValue builds a new composite
	    // object each time.
	    oldValue = getValue().toString();
	    
	    map = Functions.extractCompositeValue(value);
	    
	    for (String f:com_2.getFields())
	    {
    		Object object = com_2.getDataField(f).getDataType().getUpdateObjectValue((String)map.get(f));
	        
    		if (rs != null)
            {
                if (data.hasData(rs))
                    com_2.getDataField(f).getDataType().updateObjectResultSet(f, object, rs);
            }
            else
            {
                // In cache mode, non-empty parts are converted with getUpdateValue before caching.
                // Empty or missing parts are cached as they are.
                if (map.get(f) != null && !((String)map.get(f)).equals("")) 
                {
                    map.put(f, com_2.getDataField(f).getDataType().getUpdateValue((String)map.get(f), true, false));
                }
                    
                data.setCachedValue(com_2.getForm(), f, map.get(f));
            }
	    }
	    
        return (!oldValue.equals(getValue().toString()));
	}	
	
	protected int getContentType()
	{
	    return contentType;
	}
	
	public void setZIndex(int value)
	{
		this.fzIndex = value;
	}
		
    /**
     * An explicit z-index set by setZIndex wins. Otherwise the ORDEM property is printed when it
     * is non-empty, and nothing is printed when neither is set.
     */
    protected void setZIndexJS()
    {
    	if (fzIndex == -1) 
    	{
	        String o;
	        
	        if (((o = com_2.getProperty(ComponentProperty.ORDEM)) != null) && (!o.equals("")))
	        	this.out.println(a.a("") + com_2.getCode() + a.a("") + o + a.a(""));
    	} 
    	else 
        	this.out.println(a.a("") + com_2.getCode() + a.a("") + fzIndex + a.a(""));    		
    }
	    
    /**
     * Builds a small property object for grid cells holding the enabled and read-only states and
     * the translated, escaped hint. A missing hint is passed to stringToJs as it is.
     */
    protected String getGridJSONProperties()
    {
    	String dica;
    	
        dica = com_2.getProperty(ComponentProperty.DICA);
        
        if ((dica != null) && (dica.length() > 0))
            dica = Functions.translate(dica, com_2.getForm(), sys.getApplicationResources());
        
    	 StringBuilder b = new StringBuilder();
         b.append(a.a(""));
         b.append(a.a("")).append(isEnabled());
         b.append(a.a(""));
         b.append(a.a("")).append(isReadOnly());
         b.append(a.a(""));
         b.append(a.a("")).append(Functions.stringToJs(dica)).append(a.a(""));
         b.append(a.a(""));
         
         return b.toString();
    }
    
    /**
     * Like getValue, but it returns raw objects and starts from null. A component that is not DB
     * aware gets null when `rs` is set, and a single-field read that fails also gives null.
     */
    public Object getObjectValue()
    {
        Object value = null;

        if (rs != null)
        {
            if (com_2.isDBAware())
            {
                if (com_2.isMultipleField()) 
                {
                    String [] v_value;
                    String [] fieldsStr = com_2.getFields();
                        
                    v_value = new String[fieldsStr.length]; 
                        
                    for (int i=0; i<fieldsStr.length; i++)
                    {
                        if (data != null && data.hasData(rs))
                        {
                            try
                            {
                                Object st = rs.getObject(fieldsStr[i]);
                                // Composite parts use toString of each column object, and nulls
                                // become "" below.
                                v_value[i] = (st != null) ? st.toString() : null; 
                            } 
                            catch (Exception e)
                            {
                                v_value[i] = "";
                            }
                        }
                            
                        if (v_value[i]==null)
                            v_value[i] = "";
                    }
                    
                    value = Functions.createCompositeValue(fieldsStr, v_value);
                }
                else 
                {
                    if (data != null && data.hasData(rs))
                    {
                        try 
                        {
                            value = rs.getObject(com_2.getField());
                        } 
                        catch (Exception e) 
                        {
                            value = null;
                        }
                    }
                }
            }
        } 
        else 
        {
            if (com_2.isMultipleField()) 
            {
                String [] v_value;
                String [] fieldsStr = com_2.getFields();
                
                v_value = new String[fieldsStr.length];
                
                for (int i=0; i<fieldsStr.length; i++)
                {
                    if (data != null) 
                    {
                        if (data.getCachedValue(com_2.getForm(), fieldsStr[i]) != null)
                            v_value[i] = data.getCachedValue(com_2.getForm(), fieldsStr[i]).toString();
                        else
                            v_value[i] = "";
                    }
                }
                
                value = Functions.createCompositeValue(fieldsStr, v_value);
                
            }
            else 
            {
                if (data != null && (data.getCachedValue(com_2.getForm(), com_2.getField()) != null))
                    value = data.getCachedValue(com_2.getForm(), com_2.getField());
            }
        }
        
        return value;
    }
    
    public String getGridClickCommand(HTMLElement elem, int row, int col, boolean quote) throws Exception
    {
    	// Uses the click list, with the commands concatenated.
    	return getGridCommand(elem, this.onClick, row, col, quote, true);
    }
    
    /**
     * Asks the WFRResultSet whether any bound field changed. `rs` must be a WFRResultSet and
     * non-null for DB-aware components. Non-DB-aware components report no change.
     */
    public boolean changed()
    {
        if (com_2.isDBAware())
        {
        	for (String fld:com_2.getFields())
        		if (((WFRResultSet)rs).changed(fld))
        			return true;
        }
        
        return false;
    }
    
    public boolean hasRestrictions()
    {
        // True only under PERMISSION access when the system's access data lists restrictions for
        // this form and component.
        return (htmli.getAccess() == AccessType.PERMISSION && sys.getAccess().hasComRestrictions(com_2.getForm().getCodeStr(), com_2.getCodeStr()));
    }
    
    public String getGridClickCommand(HTMLElement elem, int row, int col) throws Exception
    {
    	return getGridClickCommand(elem, row, col, true);
    }
    
    @Override
	public int compareTo(HTMLElement elem) 
	{
		// Orders by `tabIndex`, so every element compared must have a non-null tab index.
		return tabIndex.compareTo(elem.getTabIndex());
	}
	
	public void setHttpServletResponse(HttpServletResponse res)
	{
		response = res;
	}
	
	/**
	 * cancel, error and post all clear `includeMode` and set `cancelEdit`. include sets
	 * `includeMode` back to true.
	 */
	public void cancel() throws Exception 
	{
		includeMode = false;
		cancelEdit = true;
	}
	
	public String transHTML(String text)
	{
	    return Functions.stringToHTMLString(text);
	}
		
    /**
     * Without an HTMLAction there are no rule actions. getGridCommand uses this flag to choose
     * between the rule-action script and the plain command list.
     */
    public boolean hasRuleAction()
    {
		if (action!=null)
			return action.hasRuleAction();
		else
			return false;
    }
   
    public void next() throws Exception{
    }
    
	public void error() throws Exception 
	{
		includeMode = false;
		cancelEdit = true;
	}
	
    public void setOffSetLeft(int o)
    {
    	this.left = o;
    }
    
    /**
     * Every event list, including `onGetDataList`, is created here, and the coordinate overrides
     * start at -1. The HTMLAction is built even when `component` is null.
     */
    public HTMLElement(
            			HTMLInterface htmli, 
            			WFRData data,
            			WFRSystem sys, 
            			WFRComponent component, 
            			ResultSet rs, 
            			PrintWriter out) throws Exception 
    {
    	fzIndex 	= -1;
    	fX 			= -1;
        fY 			= -1;
        left 		= 0;
        top 		= 0;
        tabIndex 	= new Integer(""); 
    	gridshow 	= true;
    	errors 		= new ArrayList<Object>();
    	tabable 	= true;
    	div 		= "";
    	tini 		= System.currentTimeMillis();
        visible     = true;
        contentType = CONTENT_TYPE_FREE;
        
        this.htmli      = htmli;
        this.data       = data;
        this.sys    = sys;
        this.com_2   = this.com = this.component = component;
        this.out        = out;
        this.rs         = rs;
        
        onClick         = new ArrayList<String>();
        onDblClick      = new ArrayList<String>();
        onChange        = new ArrayList<String>();
        onBlur          = new ArrayList<String>();
        onFocus         = new ArrayList<String>();
        onKeyPress      = new ArrayList<String>();
        onGetDataList   = new ArrayList<String>();
        onChangeIsolated = onChange;
        
        if (component != null)
        {
            // TABULAR gives the initial tab flag. TABULACAO, when non-empty, must be an integer
            // string, since Integer.parseInt throws otherwise.
            tabable = component.getPropertyAsBool(ComponentProperty.TABULAR);
            String tab = component.getProperty(ComponentProperty.TABULACAO);
            
            if (tab.length() > 0)
                tabIndex = new Integer(Integer.parseInt(tab) + ((component.getTab() + 1) * 1000));
            
            // The permission record is looked up only when an interface is supplied. Without one
            // `perm` stays null, and the access checks then allow everything.
            if (htmli != null)
            {
                perm = sys.getAccess().getComponentPermission(
                        								htmli.getAcessUser(), 
                        								component.getForm().getCodeStr(), 
                        								component.getCodeStr()
                        										);
            }
            
            name = a.a("") + component.getCode();
	    }
        
        action = new HTMLAction(data, sys, component, rs, this);
        
        // The grid width defaults to the component width and is 0 without a component.
        grid_width = (component != null) ? getWidth() : 0;
        
        String conteudo;
        
        // CONTEUDO, when non-blank, must be an integer. It is stored as is, so values outside the
        // CONTENT_TYPE constants reach the default branch of designJsMask.
        if (component != null)
        	if ((conteudo = component.getProperty(ComponentProperty.CONTEUDO)) != null)
        		if (conteudo.trim().length() > 0)
        			contentType = Integer.parseInt(conteudo.trim());        
    }

    
    public void setX(int x) 
    {
		this.fX = x;
	}
    
    /**
     * Same guards as isTime: multi-field components and missing data types report false.
     */
    public boolean isDate()
    {
        if (com_2.isMultipleField())
            return false;
        
        if (com_2.getDataFields() == null || com_2.getDataField() == null || com_2.getDataField().getDataType() == null)
            return false;
        
        return com_2.getDataField().getDataType().isDate();
    }

    public HTMLForm getParentForm() 
    {
    	return parentForm;
	}
    
    public List<String> getOnKeyPress()
    {
    	return onKeyPress;
    }
    
    /**
     * Like getOldValue but returns raw old objects. A failed single-field read gives "" rather
     * than null, and with no row the result is null.
     */
    public Object getOldObjectValue() 
    {
        Object value = null;
        
        if (rs != null)
        {
            if (com_2.isDBAware())
            {
                if (!com_2.isMultipleField())
                {
                    if (data != null && data.hasData(rs))
                    {
                        try
                        {
                            value = ((WFRResultSet)rs).getOldObject(com_2.getField());
                        } 
                        catch (Exception e)
                        {
                            value = "";
                        }
                    }
                }
                else
                {
                    String [] v_value;
                    String [] fieldsStr = com_2.getFields();
                        
                    v_value = new String[fieldsStr.length];
                        
                    for (int i=0; i<fieldsStr.length; i++)
                    {
                        if (data != null && data.hasData(rs))
                        {
                            try
                            {
                                Object st = ((WFRResultSet)rs).getOldObject(fieldsStr[i]);
                                v_value[i] = (st != null) ? st.toString() : null;
                            } 
                            catch (Exception e)
                            {
                                v_value[i] = "";
                            }
                        }
                            
                        if (v_value[i]==null || v_value[i].length() == 0)
                            v_value[i] = "";
                    }
                     
                    value = Functions.createCompositeValue(fieldsStr, v_value);
                }
            }
        }
        else
        {
            if (!com_2.isMultipleField())
            {
                if (data != null && (data.getCachedValue(com_2.getForm(), com_2.getField()) != null))
                    value = data.getCachedValue(com_2.getForm(), com_2.getField());
            }
            else
            {
                String [] v_value;
                String [] fieldsStr = com_2.getFields();
                
                v_value = new String[fieldsStr.length];
                
                for (int i=0; i<fieldsStr.length; i++)
                {
                    if (data != null) 
                    {
                        if (data.getCachedValue(com_2.getForm(), fieldsStr[i]) != null)
                            v_value[i] = data.getCachedValue(com_2.getForm(), fieldsStr[i]).toString();
                        else
                            v_value[i] = "";
                    }
                }
                
                value = Functions.createCompositeValue(fieldsStr, v_value); 
            }
        }
        
        return value;
    }
    
   
    /**
     * Updates a field that may belong to another component on the same form. The list of
     * components is found by the field name joined with the form code.
     */
    public boolean setValue(String fieldName, String value) throws Exception
    {
		Object oldValue = getValue(); 
    	List comps;
    	
    	if((comps = com_2.getForm().getComponentsGroupByField2().get(fieldName + a.a("") + com_2.getForm().getCode())) != null && comps.size()>0)
    	{
    		// A value with the special prefix is split into parts. The second part is
    		// Base64-decoded into SQL, and a placeholder in it is replaced by the third part, or
    		// by "" when there is none. The first column of the first row becomes the value, and
    		// it is "" when the query returns no row.
    		if (value.startsWith(a.a("")))
    		{
    			String [] arrStr = value.split(a.a(""));
    			String scriptSQL = Base64Decoder.decode(arrStr[1]);
    			
    			if (arrStr.length>2)
    				scriptSQL = scriptSQL.replaceAll(a.a(""), arrStr[2]);
    			else
    				scriptSQL = scriptSQL.replaceAll(a.a(""), "");
    			
    			ResultSet scriptRs = null;
    			
    			try 
    			{
    				scriptRs = data.connection().getResultSet(scriptSQL, 1);
    				
    				value = "";
    				
    				if (scriptRs.next())
    					value = scriptRs.getString(1);
    			} 
    			finally 
    			{
    				// The script result set is closed in every case, including when the query or
    				// the read throws.
    				DBConnection.close(scriptRs);
    			}
    		}
    		else if (value.equals(a.a("")))
    		{
    			value = Functions.MD5AsString(this.rs.getString(a.a("")) + a.a(""));
    		}
    		
    		Iterator i = comps.iterator();
    		
    		// Atualiza somente o primeiro componente que possui o campo.
    		while (i.hasNext()) 
    		{
                WFRComponent comp = (WFRComponent)i.next();
                
        		WFRField fld = null;
    				
        		if ((fld = comp.getDataField(fieldName)) != null)
			    {
                    Object object = fld.getDataType().getUpdateObjectValue(value);

                    if (rs != null)
                    {
                        if (data.hasData(rs))
                            fld.getDataType().updateObjectResultSet(fieldName, object, rs);
                    }
                    else
                        data.setCachedValue(comp.getForm(), fieldName, object);
                    
                    break;
			    }
    		}
    	}
    	
        return (!oldValue.equals(getValue()));
    }
    
    public void setResultSet(ResultSet rs)
    {
    	this.rs = rs;
    }
    
    /**
     * Creates a hidden element that shares this element's interface, data, component, system,
     * result set and writer.
     */
    public HTMLHidden getHiddenElement() throws Exception
    {
    	return HTMLElementFactory.getHiddenInstance(htmli, data, com_2, sys, rs, out);
    }
    
    @Override
	public Object clone() throws CloneNotSupportedException 
    {
		return this;
	}
    
    protected boolean isEnabled()
    {
        // Mirrors isVisible: it is always enabled under PERMISSION access, and otherwise both the
        // permission and the component must allow it.
        if (htmli.getAccess() != AccessType.PERMISSION) 
            return (accessEnabled() && com_2.isEnabled());
        else
            return true;
    }
    
    public boolean isNumeric()
    {
        if (com_2.isMultipleField())
            return false;
        
        if (com_2.getDataFields() == null || com_2.getDataField() == null || com_2.getDataField().getDataType() == null)
            return false;
        
        return com_2.getDataField().getDataType().isNumeric();
    }
    
    public void setTabIndex(int t)
    {
    	tabIndex = new Integer(t);
    }
    
    @Override
	public boolean getGridShow() 
	{
		return gridshow;
	}

	public String getGridChangeCommand(HTMLElement elem, int row, int col, boolean quote) throws Exception 
	{
		// Uses the change list, with the commands concatenated.
		return getGridCommand(elem, onChange, row, col, quote, true);
	}
    
    public List<String> getOnDblClick()
    {
        return this.onDblClick;
    }
    
    /**
     * Joins the non-empty snippets, adding a separator after each one. An empty list returns the
     * result of the a.a call instead of "".
     */
    protected String getJsEvent(List<String> events)
    {
    	String e = a.a("");
    	
        if (events.size() > 0)
        {
        	StringBuffer simpleJS = new StringBuffer();
            
        	for (int i=0; i<events.size(); i++)
            {
                if (events.get(i).length() > 0)
                	simpleJS.append(events.get(i) + a.a(""));
            }
        	
        	e = simpleJS.toString();
        }
        
        return e;
    }

	public void setY(int y) 
	{
		this.fY = y;
	}
	
    /**
     * Ignores its arguments and, in this class, only resets the same flags that cancel does.
     */
    public void post(boolean include, boolean log, int logCode, WFRForm targetForm) throws Exception
    {
		includeMode = false;
		cancelEdit = true;
    }
    
    public void previous() throws Exception
    {
    }
    
    /**
     * The default script creates the JavaScript object from the component's identity, position,
     * size, description and display value.
     */
    public void designJsObject() throws Exception
    {
        this.out.println(getDefaultScript());
    }
    
    public boolean isDBAware()
    {
    	return com_2.isDBAware(); 
    }
    
    public void last() throws Exception
    {
    }
    
    /**
     * Insert-time variant: it only narrows `tabable` through isTabable and prints no init line in
     * this class.
     */
    public void designJsInit(String p_div, boolean p_insert) throws Exception 
    {
    	if (tabable)
    		tabable = isTabable();
    }

	public int getHeight() 
	{
		return com_2.getHeight();
	}
    
    public String getJsShowValue()
    {
        return toJs(getShowValue());
     }

	public String getGridChangeCommand(HTMLElement elem, int row, int col) throws Exception 
	{
		return getGridChangeCommand(elem, row, col, true);
	}
    
    /**
     * Without a parent form the element is never in browse mode.
     */
    public boolean isInBrowseMode() 
    {
    	if (parentForm!=null)
    		return parentForm.isInBrowseMode();
    	else
    		return false;
    }  
    
    /**
     * Unlike doJsEvent, this prints a header for the event even when there are no functions or the
     * event name is empty.
     */
    protected void doInnerJsEvent(String event, List<String> funcs)
    {
        if (funcs.size() > 0 && event.length() > 0)
        {
        	this.out.print(a.a("") + com_2.getCodeStr() + a.a("") + event + a.a(""));
            
            for (int i=0; i<funcs.size(); i++)
            {
                if (funcs.get(i).length() > 0)
                    this.out.print(funcs.get(i) + a.a(""));
            }
            
            this.out.println(a.a(""));
        }
        else
        	this.out.print(a.a("") + com_2.getCodeStr() + a.a("") + event + a.a(""));
    }

	/**
	 * Dependences are switched off while the parent form is in browse mode.
	 */
	public boolean getDependence() 
	{
		if (!isInBrowseMode())
			return com_2.getDependence();
		
		return false;
	}
    
    /**
     * The component pattern has several alternative groups, and only one of them matches. The
     * first non-null group among 1 to 4 is the name, and null is returned when none matched.
     */
    private String getComponentName(Matcher m)
    {
        String comp_name = m.group(1);
        
        if (comp_name == null) 
        	comp_name = m.group(2);
        if (comp_name == null) 
        	comp_name = m.group(3);
        if (comp_name == null) 
        	comp_name = m.group(4);
        
        return comp_name;
    }
	
    public boolean accessEnabled()
    {
    	boolean enabled;
    	
    	enabled = true;
    	
    	// Outside PERMISSION access a missing permission record counts as enabled.
    	if (htmli.getAccess() != AccessType.PERMISSION)
    		if (perm != null)
    			enabled = perm.getEnabled();
    	
    	return enabled;
    }
        
	public boolean accessReadOnly()
	{
	    boolean readOnly;
	    
	    readOnly = false;
    	
    	// Outside PERMISSION access a missing permission record counts as editable.
    	if (htmli.getAccess() != AccessType.PERMISSION)
    		if (perm!=null)
    			readOnly = perm.getReadOnly();
    	
    	return readOnly;
	}
    
    @Override
	public String getGridField() 
	{
		return com_2.getName();
	}
	
	public void absolute(int p_newValue) throws Exception
	{
	}
	
    /**
     * Appends the action commands for the event type to the given list. Nothing changes when there
     * is no action or it returns no commands.
     */
    protected void processEvents(String eventType, List<String> jsEvents) throws Exception
    {
        List commands;
    
        if (action != null)
            if ((commands = action.getAction(eventType)) != null)
                jsEvents.addAll(commands);
    }
    
    public void addOnKeyPress(String value) 
    {
		this.onKeyPress.add(value);
	}
    
    /***
     * Gera a máscara do componente, vinda do tipo de dado do banco ou
     * da propriedade de máscara do componente.
     */    
    private void designJsMask() throws Exception
    {
    	String typePatternMask;                

        if (!com_2.isMultipleField())
        {
            if (com_2.isDBAware() && !com_2.getHidden() && com_2.getDataField().getDataType().getWebMask() != null && com_2.getDataField().getDataType().getWebMask().length() > 0)
        	{
                this.out.println(a.a("") + com_2.getCode() + a.a("") + com_2.getDataField().getDataType().getTypeName() + a.a(""));
                this.out.print(a.a("") + com_2.getCode() + a.a(""));
                
                // A date mask from the data type is printed as its date pattern in lower case.
                // Otherwise the raw web mask is used. getMaskType 1 selects between two ways of
                // printing the non-date mask.
                if (isDate() || com_2.getSQLTypeProperty() == Types.DATE)
                {
                    if(com_2.getDataField().getDataType().isDateMask())
                    {
                       typePatternMask = com_2.getDataField().getDataType().getDatePattern().toLowerCase();
                       this.out.println(a.a("") + typePatternMask + a.a(""));
                    }
                    else
                    {
                       this.out.println(a.a("") + com_2.getDataField().getDataType().getWebMask() + a.a(""));
                    }
                }
                else
                {
                    if (com_2.getDataField().getDataType().getMaskType() == 1)
                        this.out.println(a.a("") + com_2.getDataField().getDataType().getWebMask() + a.a(""));
                    else
                        this.out.println(a.a("") + com_2.getDataField().getDataType().getWebMask() + a.a(""));
                }
        	
        	}
        	else  if (!com_2.getHidden())
        	{
        		String mask = com_2.getProperty(ComponentProperty.MASCARA_JS);
        		
        		switch (contentType) 
        		{
    				case CONTENT_TYPE_NUMBER:
    	            {
    	                if ((mask == null) || (mask.length()==0))
    	                	mask = a.a("");
    	                
    	                this.out.println(a.a("") + com_2.getCode() + a.a(""));
    	                this.out.println(a.a("") + com_2.getCode() + a.a("") + mask + a.a(""));
    	                this.out.println(a.a("") + com_2.getCode() + a.a(""));
    	                break;
    	            }    	            
    				
    				case CONTENT_TYPE_DATE:
    				{
    	                if ((mask == null) || (mask.length() == 0))
    	                    mask = ""; 
    	                
    	                this.out.println(a.a("") + com_2.getCode() + a.a(""));
    	                this.out.println(a.a("") + com_2.getCode() + a.a("") + mask + a.a(""));
    	                break;
    				}    	                
    
    				case CONTENT_TYPE_LOWERCASE:
    				{
    	                if ((mask == null) || (mask.length() == 0))
    	                    mask = a.a("");
    	                
    	                this.out.println(a.a("") + com_2.getCode() + a.a(""));
    	                this.out.println(a.a("") + com_2.getCode() + a.a("") + mask + a.a(""));

    	                break;
    				}    	                
    				                
    				case CONTENT_TYPE_UPPERCASE:
    				{
    	                if ((mask == null) || (mask.length() == 0))
    	                    mask = a.a("");
    	                
    	                this.out.println(a.a("") + com_2.getCode() + a.a(""));
    	                this.out.println(a.a("") + com_2.getCode() + a.a("") + mask + a.a(""));
    	                break;
    				}    	                
    				           
    	            case CONTENT_TYPE_NUMBER_TWO_DECIMALS:            
    	            {
    	        		if ((mask == null) || (mask.length() == 0))
    	                    mask = a.a("");
    	                
    	                this.out.println(a.a("") + com_2.getCode() + a.a(""));
    	                this.out.println(a.a("") + com_2.getCode() + a.a("") + mask + a.a(""));
                        this.out.println(a.a("") + com_2.getCode() + a.a(""));

    	                break;
    	            }
    	            // For free or unknown content types, mask lines are printed only when
    	            // MASCARA_JS is set.
    	            default:
    	            {
    	            	if ((mask != null) && (mask.length() > 0))
    	            	{
    	            		this.out.println(a.a("") + com_2.getCode() + a.a(""));
    	                    this.out.println(a.a("") + com_2.getCode() + a.a("") + mask + a.a(""));
    	            	}
    	            	
    	                break;
    	            }
                }
        	}
            
            // The component's REGULAR_EXPRESSION takes precedence over the data type's expression.
            // Either one is escaped for JavaScript before it is printed.
            String mask = com_2.getProperty(ComponentProperty.REGULAR_EXPRESSION);
            
            if (mask != null && mask.length() > 0)
            {
                this.out.println(a.a("") + com_2.getCode() + a.a("") + Functions.stringToJs(mask) + a.a(""));
            }
            else if (com_2.getDataField() != null && com_2.getDataField().getDataType() != null && com_2.getDataField().getDataType().getRegularExpression().length() > 0)
            {
                mask = com_2.getDataField().getDataType().getRegularExpression();
                this.out.println(a.a("") + com_2.getCode() + a.a("") + Functions.stringToJs(mask) + a.a(""));
            }
        }
    }

	public void setReport(boolean vl) 
	{
		this.report = vl;
	}
    
    /**
     * DesignJS         Gera o javascript do componente sem a variante de tabulação.
     */    
    public final void designJs(boolean isInsert) throws Exception 
    {
        this.designJs(isInsert, false);
    }
        
    /*
     * Retorna o script padrão de criação do objeto javascript do componente.
     */
    protected String getDefaultScript()
    {
    	// The simple class name goes into the script, so each subclass creates its own JavaScript
    	// object type. The position comes from getX and getY, so overrides and offsets apply.
    	StringBuilder buff = new StringBuilder();
    	
    	  buff.append(a.a(""))
    		  	.append(com_2.getCode())
    		  	.append(a.a(""))
    		  	.append(getClass().getSimpleName())
    		  	.append(a.a(""));
    	  
    	  buff.append(com_2.getForm().getSystem().getCode())
          		.append(a.a(""));
    	  
    	  buff.append(com_2.getForm().getCode())
      			.append(a.a(""));
    	  
    	  buff.append(com_2.getCode())
      			.append(a.a(""));
    	  
    	  buff.append(getX()).append(a.a(""));
    	  buff.append(getY()).append(a.a(""));
    	  buff.append(getWidth()).append(a.a(""));
    	  buff.append(getHeight()).append(a.a(""));
    	  
    	  buff.append(Functions.stringToJs(com_2.getDescription()))
      			.append(a.a(""));
    	  
    	  buff.append(getJsShowValue())
      			.append(a.a(""));
    	  
    	  buff.append(a.a(""));
    	  
    	  return buff.toString();
    }


	@Override
	public void setGridShow(boolean show) 
	{
	   this.gridshow = show;
	}

	public String getShowValue() 
	{
	   return getShowValue(1);
	}
	
	public boolean isReport()
	{
    	return this.report;
	}
	
	/**
	 * Returns the current value: a raw column object, a composite string for multi-field
	 * components, or a cached value. It falls back to "" when there is no row or the read fails.
	 */
	public Object getValue()
    {
        Object value = "";    

        if (rs != null)
        {
            if (com_2.isDBAware())
            {
                if (!com_2.isMultipleField())
                {
                    if (data != null && data.hasData(rs))
                    {
                        try 
                        {
                            value = rs.getObject(com_2.getField());
                        } 
                        catch (Exception e) 
                        {
                            value = "";
                        }
                    }
                    
                    if (value == null)
                        value = "";
                }
                else
                {
                    String [] v_value;
                    String [] fieldsStr = com_2.getFields();
                        
                    v_value = new String[fieldsStr.length];
                        
                    for (int i=0; i<fieldsStr.length; i++)
                    {
                        if (data != null && data.hasData(rs))
                        {
                            try 
                            { 
                                v_value[i] = rs.getString(fieldsStr[i]);
                            } 
                            catch (Exception e) 
                            {
                                v_value[i] = "";
                            }
                        }
                            
                        // Null or empty column strings become "" so that each field keeps its
                        // place in the composite value.
                        if (v_value[i]==null || v_value[i].length() == 0)
                            v_value[i] = "";
                    }
                     
                    value = Functions.createCompositeValue(fieldsStr, v_value);
                }
            }
        }
        else
        {
            if (!com_2.isMultipleField())
            {
                if (data != null && (data.getCachedValue(com_2.getForm(), com_2.getField()) != null))
                    value = data.getCachedValue(com_2.getForm(), com_2.getField());
            }
            else
            {
                String [] v_value;
                String [] fieldsStr = com_2.getFields();
                
                v_value = new String[fieldsStr.length];
                
                for (int i=0; i<fieldsStr.length; i++)
                {
                    if (data != null) 
                    {
                        if (data.getCachedValue(com_2.getForm(), fieldsStr[i]) != null)
                            v_value[i] = data.getCachedValue(com_2.getForm(), fieldsStr[i]).toString();
                        else
                            v_value[i] = "";
                    }
                }
                
                value = Functions.createCompositeValue(fieldsStr, v_value); 
            }
        }
        
        return value;
    }
    
    /**
     * Rendering outside insert mode turns tabbing off for this element from then on.
     */
    public final void designJsComponent(boolean isInsert) throws Exception 
    {
        tabable = tabable && isInsert;
        this.designJsComponent();
    }
    
    /**
     * Same precedence as setZIndexJS but returns a number. A non-empty ORDEM must be an integer
     * string, and an unset order gives 0.
     */
    public int getZIndex() 
    {
    	if (this.fzIndex != -1) 
    		return this.fzIndex; 
    	
    	String o = com_2.getProperty(ComponentProperty.ORDEM);
        
    	if ((o != null) && (!o.equals("")))
        	return Integer.parseInt(o);    	
    	else
            return 0;
    }
    
	public void setHttpServletRequest(HttpServletRequest req) 
	{
		request = req;
	}
	
	/**
	 * A lookup reports its list field from CAMPO_LISTA. Other components report their bound fields
	 * joined with a separator, or "" when there are none.
	 */
	public String getField() 
	{
		if (com_2.getType()==LOOKUP)
			return com_2.getProperty(ComponentProperty.CAMPO_LISTA);
		else
		{
			String fld = "";
			
			for (String s:com_2.getFields())
				if (fld.length() > 0)
					fld = fld.concat(a.a("")).concat(s);
				else
					fld = s;
			
			return fld;
		}
	}    
    
	/**
	 * Builds the script a grid cell runs for an event. It returns "" when the component is
	 * read-only or disabled. With `concatenatedAction` false, no event commands are gathered.
	 */
	public String getGridCommand(HTMLElement elem, List<String> actions, int row, int col, boolean quoted, boolean concatenatedAction) throws Exception
	{
		if (isReadOnly() || !isEnabled())
		    return "";
		
		String jsCommands = "";
		
		if (concatenatedAction)
			jsCommands = getJsEvent(actions);
	        
	    StringBuffer jsCommand = new StringBuffer();
		
	    jsCommand.append(a.a(""));
	    
		if (jsCommands != null && !jsCommands.equals(a.a("")))
		{
		    HTMLElement newElem;
		    
		    // With rule actions, `elem` must be an HTMLGrid. Each allowed element of the grid's
		    // creation form is rendered as a hidden component into a separate WFRPrintWriter, and
		    // its trimmed output is prepended so the rule sees the cell's values.
		    if (hasRuleAction())
		    {
		    	HTMLGrid grid = (HTMLGrid)elem;
		        List commandsElems = grid.getCreationForm().getElements();
		        List commandsElemsSelected = grid.getSelectedElements();
		        Iterator e = commandsElems.iterator();

		        while (e.hasNext())
		        {
		            newElem = (HTMLElement)e.next();
		            
		            if (HTMLGrid.isCommandAllowed(newElem))
		            {
		                HTMLElement hiddenElem = newElem.getHiddenElement();
	                    WFRPrintWriter out = new WFRPrintWriter(this.out, false);
	                    hiddenElem.setPrintWriter(out);
	                    hiddenElem.designJsComponent();
		                jsCommand.append(out.getSaida().trim().replaceAll(a.a(""), a.a("")) + a.a(""));
                        
                        // For selected elements that are not DB aware, an extra line ties the
                        // element to the grid code, the row, and its position in the selected
                        // list.
                        if (!newElem.isDBAware() && commandsElemsSelected.contains(newElem))
                        {
                            jsCommand.append(a.a("") + newElem.getComponent().getCode() + a.a("") + elem.getComponent().getCode() + a.a("") + row + a.a("") + commandsElemsSelected.indexOf(newElem) + a.a(""));
                        }
		            }
		        }

                // The event commands run after the hidden values are set. A closing line for each
                // allowed element is then added in the same order.
                jsCommand.append(jsCommands + a.a(""));      
                
                e = commandsElems.iterator();
                
                while (e.hasNext())
		        {
		            newElem = (HTMLElement)e.next();
                    
                    if (HTMLGrid.isCommandAllowed(newElem))
                        jsCommand.append(a.a("") + newElem.getComponent().getCode() + a.a(""));
		        }
		    }
		    else
		    {
		        jsCommand.append(jsCommands);
		    }
		}
		
		// Quoting escapes the whole command for use inside a JavaScript string literal. Otherwise
		// the text is returned unescaped after the same replaceAll.
		return (quoted ? Functions.stringToJs(jsCommand.toString().replaceAll(a.a(""), "")) : jsCommand.toString().replaceAll(a.a(""), ""));
	}
	
	/**
	 * With a font object, this prints one line holding the name, size, four style flags, the
	 * component color and the font color. Empty name, size and color are printed as "". Without a
	 * font, only a non-empty component color is printed.
	 */
	protected void setDecoration()
	{
	    if(this.com_2.getFont() != null)
	    {
			this.out.print(a.a("") + this.com_2.getCode() + a.a(""));
			this.out.print(a.a("") + (this.com_2.getFont().FONT.length()>0?this.com_2.getFont().FONT:"") + a.a(""));
			this.out.print(a.a("") + (this.com_2.getFont().SIZE.length()>0?this.com_2.getFont().SIZE:"") + a.a(""));
			this.out.print(this.com_2.getFont().BOLD + a.a(""));
			this.out.print(this.com_2.getFont().ITALIC + a.a(""));
			this.out.print(this.com_2.getFont().UNDERLINE + a.a(""));                 
			this.out.print(this.com_2.getFont().STRIKEOUT + a.a(""));
			
			if(this.com_2.getColor() != null)
			    this.out.print(a.a("") + (this.com_2.getColor().length()>0?this.com_2.getColor():"") + a.a(""));
			else
	            this.out.print(a.a(""));
			
			this.out.print(a.a("") + (this.com_2.getFont().COLOR.length()>0?this.com_2.getFont().COLOR:"") + a.a(""));
	        this.out.println(a.a(""));
	    }
	    else if(this.com_2.getColor() != null && this.com_2.getColor().length() > 0)
	    {
	        this.out.print(a.a("") + this.com_2.getCode() + a.a(""));
	        this.out.print(a.a("") + this.com_2.getColor() + a.a(""));
	        this.out.println(a.a(""));
	    }
	}

	
	/*
	 * Tratamento de eventos padrão.
	 * 
	 */	
	public void end() throws Exception
	{
	}

	public void include(boolean p_isInclude) throws Exception 
	{
		includeMode = true;
	}
}
