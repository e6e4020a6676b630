/*
 * Embeds another form inside a parent form as a detail panel. The inner `HTMLForm` is named by
 * CODIGO_FORM and, when PARAMETROS is set, filtered by master-detail criteria built from the
 * parent's current record. Navigation, edit, include, post, cancel and delete rebuild the inner
 * form through `initAll` or reuse it through `init`, then forward to it or to each of its
 * elements. Both refresh `hasParams`, which gates most data operations. `designJsInit` sets
 * thread-local position flags that the static getters expose to code rendering the inner
 * components on the same thread.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;

public class HTMLDetailPanel extends HTMLElement {

	/**
	 * Inner form. It stays null until `createForm` runs for a component that has a form reference.
	 */
	private HTMLForm form;
	
	/**
	 * Starts true in the constructor and is recomputed from PARAMETROS by `init` and `initAll`;
	 * when false, the data operations do nothing.
	 */
	private boolean hasParams;
	/**
	 * Per-thread flags, so requests rendering on other threads never see this panel's values.
	 */
	protected static final ThreadLocal<Boolean> isDetailPanel = ThreadLocal.withInitial(() -> false);
	protected static final ThreadLocal<Integer> parentX = ThreadLocal.withInitial(() -> 0);
	protected static final ThreadLocal<Integer> parentY = ThreadLocal.withInitial(() -> 0);
	/**
	 * Set by `post` when the detail rows were deleted rather than saved; once set, `end` finishes
	 * with `endDelete`.
	 */
	private boolean deleted = false;
	
	private static final long serialVersionUID = -6551700920328434132L;

	public HTMLDetailPanel(HTMLInterface htmli, WFRData data, WFRSystem system, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, system, component, rs, out);
		hasParams = true;
		isDetailPanel.set(false);
	}
	
	/**
	 * Brings the inner form in line with the parent's record state: a parent in edit or include
	 * mode moves a browsing inner form into the same mode.
	 */
	private void checkMode() throws Exception {
		ResultSetProperties properties = getParentResultSetProperties();
		if (properties!=null && properties.isInEditMode() && form.isInBrowseMode())
			edit();
		if (properties!=null && properties.isInIncludeMode() && form.isInBrowseMode())
			include(true);
	}
	
	/**
	 * Ignores the value and always reports no change.
	 */
	@Override
	public boolean setValue(String value) throws Exception {
		return false;
	}
	
	/**
	 * Applies only to fields named in PARAMETROS while the parent result set has data. It returns
	 * whether the stored value changed, treating a null old value as "".
	 */
	public boolean setValue(String fieldname,String fieldvalue) throws Exception {
		if (hasParams && rs!=null && data.hasData(rs)) {
			Criteria params = new Criteria(com_2.getProperty(ComponentProperty.PARAMETROS));
			if (params.hasValue(fieldname)) {
				String oldValue = rs.getString(fieldname);
				if ( oldValue==null )
					oldValue="";
				super.setValue(fieldname,fieldvalue);
				return !oldValue.equals(rs.getString(fieldname));
			}
		} 
		return false;		
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String acao) throws Exception {
		// An empty action forces a full rebuild of the inner form; any other action reuses the
		// existing form and only builds one when none exists.
		switch (acao.length()) {
		case 0:	
			initAll();
			break;
		default:
			if (form==null)
				init();
			break;
		}
		checkMode();
		form.createElements();
		for(int i=0; i<form.getElements().size(); i++) {
			HTMLElement html = form.getElements().get(i);
			// Each element gets a fresh writer over this panel's output, replacing the writer
			// passed in.
			out = new WFRPrintWriter(this.out);
			// While the inner result set is inserting and `acao` equals the fixed action, each
			// element receives a different fixed action instead of `acao`.
			if ( data.isInInsert(form.getResultSet()) && (a.a("")).equals(acao)) {
				html.innerHTML(out, a.a(""));
			}
			else {
				html.innerHTML(out, acao);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void designJsObject() throws Exception {
		// The mode is chosen from `hasParams` as it stood before this call, which is true right
		// after construction.
		if (hasParams) {
			if (parentForm.isInEditMode())
				edit();
			else
			if (parentForm.isInIncludeMode())
				include(true);
			else
				initAll();
		}
		else	initAll();
		
		// This check runs after the form setup above, which creates no form when there is no form
		// reference.
		if (!com_2.hasFormReference()) {
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		}
		
		StringBuilder sb = new StringBuilder();
		form.addFormLoadInformations();
	
		sb.append(a.a("")).append(com_2.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a("")); 
		sb.append(com_2.getForm().getSystem().getCode()).append(a.a(""));
		sb.append(com_2.getForm().getCode()).append(a.a(""));
		sb.append(com_2.getCode()).append(a.a("")); 
		sb.append(getX()).append(a.a("")); 
		sb.append(getY()).append(a.a("")); 
		sb.append(getWidth()).append(a.a("")); 
		sb.append(getHeight()).append(a.a("")); 
		sb.append(Functions.stringToJs(com_2.getDescription())).append(a.a("")); 
		sb.append(getJsShowValue()).append(a.a("")); 
		sb.append(a.a("")); 
		out.println(sb);
	}

	/**
	 * Forces a new `HTMLForm`, dropping any existing one.
	 */
	private void initAll() throws Exception {
		this.hasParams = com_2.getProperty(ComponentProperty.PARAMETROS).length()>0;
		createForm(true);
	}

	/**
	 * The inner form sits at this offset plus the component's own position. Example: left 10 and x
	 * 25 give 35.
	 */
	public void setOffSetLeft(int left) {
		this.left = left;
		if (form!=null)
			form.setOffSetLeft(this.left + com_2.getX());
	}
	
	public void setOffSetTop(int top) {
		this.top = top;
		if (form!=null)
			form.setOffSetTop(this.top + com_2.getY());
	}
	
	/**
	 * Reuses the existing inner form if there is one and creates it otherwise.
	 */
	public void init() throws Exception {
		this.hasParams = com_2.getProperty(ComponentProperty.PARAMETROS).length()>0;
		createForm(false);
	}

	/**
	 * Creates the elements first so that every element receives the new div.
	 */
	protected void setDiv(String div) throws Exception {
		this.div = div;
		if (form!=null) {
			List<HTMLElement> elements = null;
			form.createElements();
			if ((elements=form.getElements())!=null)
				for(HTMLElement el : elements)
					el.setDiv(div);
		}
	}
	
	public void end() throws Exception {
		init();
		if (hasParams){
			if (deleted)
				form.endDelete();
			else
				form.end();
		}
	}
	
	/**
	 * After ending the delete, the form is rebuilt so it reflects the removed rows.
	 */
	public void endDelete() throws Exception {
		init();
		if (hasParams){
			form.endDelete();
			initAll();
		}
	}

	/**
	 * Each navigation step rebuilds the inner form and forwards the move to every element, not to
	 * the form itself.
	 */
	public void first() throws Exception{
		initAll();
		form.createElements();
		for(HTMLElement el: form.getElements())
			el.first();
	}
	
	public void last() throws Exception {
		initAll();
		form.createElements();
		for(HTMLElement el: form.getElements())
			el.last();
	}
	
	public void next() throws Exception{
		initAll();
		form.createElements();
		for(HTMLElement el: form.getElements())
			el.next();
	}

	public void previous() throws Exception{
		initAll();
		form.createElements();
		for(HTMLElement el: form.getElements())
			el.previous();
	}	
	
	/**
	 * Moves only while the parent result set is browsing.
	 */
	public void absolute(int record) throws Exception {
		if (data.isBrowse(rs)) {
			initAll();
			form.createElements();
			for(HTMLElement el: form.getElements())
				el.absolute(record);
		}
	}
	
	public void startModify() throws Exception{
		init();
		if (hasParams){
			form.startModify();
		}
	}
	
	public void post(boolean include, boolean log, int logCode, WFRForm targetForm) throws Exception {
		init();
		if (hasParams){
			// The detail records are deleted instead of saved when the request flags them for removal
			if (request!=null && (a.a("")).equals(request.getParameter(a.a("") + com_2.getCode()))) {
				// Deletion happens only if EXCLUIR_SE_INVISIVEL or the advanced property is true;
				// otherwise the rows are saved as usual.
				if ( com_2.getPropertyAsBool(ComponentProperty.EXCLUIR_SE_INVISIVEL)  || Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), (sys.isLegacy()?"":"")))){
					this.form.delete(log, new Int(logCode), targetForm, false);
					deleted = true;
				} else{
					this.form.postUpdates(include, log, logCode, targetForm, false, false);
				}	
			}
			else{
				this.form.postUpdates(include, log, logCode, targetForm, false, false);
			}
			
			// Include mode is cleared whether the rows were saved or deleted.
			includeMode = false;
		}
	}
	

	public void cancel() throws Exception {
		this.init();
		if (hasParams) {
			// Rebuilds the inner form before discarding its pending updates.
			initAll();
			this.form.cancelUpdates(true, false);
			includeMode = false;
		}
	}
	
	
	public void delete(boolean logDelete, Int logCode, WFRForm targetForm) throws Exception {
		init();
		if (hasParams){
			form.delete(logDelete, logCode, targetForm, false);
		}	
	}

	
	/**
	 * The `includeMode` guard makes repeated calls start one include only. A new row is started
	 * only when the inner form is empty, after filtering it by the parent's current record.
	 */
	public void include(boolean clearData) throws Exception {
		initAll();
		if (hasParams && !includeMode) {
			if ( !data.hasData(form.getResultSet()) ) {
				form.setFormFilter(data.parseMasterDetail(rs, com_2.getProperty(ComponentProperty.PARAMETROS),request));
				includeMode = true;
				form.include(clearData);
			}
		}
	}
	
	
	public void edit() throws Exception {
		initAll();
		if (hasParams){
			// A saved parent record whose detail form has no rows switches to include, so the
			// empty detail can be filled; otherwise the inner form enters edit.
			if  ((!data.isInInsert(rs) && data.hasData(rs) && !data.hasData(form.getResultSet()))) {
				include(true);
			}else
				form.edit();
		}	
	}

	public void error() throws Exception {
		this.init();
		this.form.error();
	}
	
	/**
	 * Gathers this panel's errors, then the inner form's, then each inner element's, in that
	 * order.
	 */
	public List getErrors() {
		List ret = new ArrayList();
		ret.addAll(this.errors);
		if (form!=null) {
			List list = form.getElements();
			ret.addAll(form.getErrors());
			if (list!=null) {
				for(int i=0; i<list.size(); i++) {
					HTMLElement el = (HTMLElement)list.get(i);
					ret.addAll(el.getErrors());
				}
			}
		}
		return ret;
	}
	

	private void createForm(boolean force) throws Exception {
		if (com_2.hasFormReference()) {
				Criteria c = null;
				if (hasParams){
					// The criteria are typed against the target form's fields before being passed
					// to the new form.
					c = data.parseMasterDetail(rs, com_2.getProperty(ComponentProperty.PARAMETROS),request);
					c.updateFieldsType(sys.getForm(com_2.getProperty(ComponentProperty.CODIGO_FORM),data.connection()));
				}
				// The inner form is built only when it is missing or `force` is set; the
				// `HTMLForm` receives `!force`.
				if (form==null || force) {
					form = new HTMLForm(htmli, sys, com_2.getProperty(ComponentProperty.CODIGO_FORM), com_2.getCodeStr(), data, out, c, !force, request);
				}

				// Registers the inner result set under the inner form's code and derives
				// `includeMode` from whether that result set is inserting.
				data.setFormResultSet(form.getWFRForm().getCodeStr(), form.getResultSet());
				form.setOffSetTop(top + com_2.getY());
				form.setOffSetLeft(left + com_2.getX());
				form.setHttpServletRequest(request);
				includeMode = data.isInInsert(form.getResultSet());
		}
	}

	

	
	/**
	 * Registers an existing inner form as a child of the parent and copies the parent's access; an
	 * exception while copying access is ignored.
	 */
	public void setParentForm(HTMLForm parentForm) {
		this.parentForm = parentForm;
		if (this.form!=null) {
			this.parentForm.addChild(this.form);
			try {
				this.form.setAccess(this.parentForm.getAccess());
			} catch (Exception e) {
			}
		}
	}
	
	public ResultSetProperties getParentResultSetProperties() {
		return data.getResultSetProperties(rs);
	}
	
	public HTMLForm getCreationForm() {
		return this.form;
	}
	
	/**
	 * The flags stay set only while the inner components are written, and the `finally` block
	 * resets `isDetailPanel` even on failure. `parentX` and `parentY` keep their last values.
	 */
	public void designJsInit(String psFunction) throws Exception {
		isDetailPanel.set(true);
		parentX.set(com_2.getX());
		parentY.set(com_2.getY());
		try {
			form.setAccess(parentForm.getAccess());
			form.createElements();
			form.setOffSetTop(top + com_2.getY());
			form.setOffSetLeft(left + com_2.getX());
			form.getElements().forEach(el -> {
				el.setReport(report);
				// Each element is raised above the panel. Example: panel z-index 5 and element 2
				// give 8.
				el.setZIndex(getZIndex()+el.getZIndex()+1);
			});
			
			form.designJsComponents(a.a("")+com_2.getCode(), tabable);
			out.println(a.a("")+com_2.getCode()+a.a("")+psFunction+a.a("")+tabable+a.a(""));
		} finally {
			isDetailPanel.set(false);
		}
	}
	
	/**
	 * These getters return the current thread's values; outside `designJsInit`, `getisDetailPanel`
	 * returns false.
	 */
	public static boolean getisDetailPanel(){
		return isDetailPanel.get();
	}
	
	
	public static int getLetDetailPanel(){
		return parentX.get();
	}
	
	public static int getTopDetailPanel(){
		return parentY.get();
	}

	@Override
	public int getWidth() {
		// One less than the component size. Example: width 200 gives 199.
		return com_2.getWidth()-1;
	}

	@Override
	public int getHeight() {
		return com_2.getHeight()-1;
	}
	
	public void refresh() throws Exception {
		
		if (com_2.hasFormReference()) {
			String formCode = com_2.getProperty(ComponentProperty.CODIGO_FORM);
			// The cached result sets are closed so that the rebuilt form queries its data again.
			data.closeFormResultSet(formCode, null);
			data.closeObjectResultSet(com_2);
			initAll();
			if (data.isInEdit(rs))
				edit();
			// Rendering with an empty action causes `innerHTML` to rebuild the form once more.
			innerHTML(new WFRPrintWriter(out), "");
		}
	}

	/**
	 * Forwards to the inner form only if it exists; `createForm` forwards the request again when
	 * it builds one.
	 */
	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
		if (form!=null)
			form.setHttpServletRequest(request);
	}
	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
		if (form!=null)
			form.setHttpServletResponse(response);
	}

}
