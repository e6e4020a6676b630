package wfr.sys.HTMLInterface;

import com.talverex.teechart.DateTime;
import com.talverex.teechart.Rectangle;
import com.talverex.teechart.TChart;
import com.talverex.teechart.drawing.ChartPen;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.drawing.DashStyle;
import com.talverex.teechart.legend.Legend;
import com.talverex.teechart.legend.LegendItemCoordinates;
import com.talverex.teechart.legend.LegendResolver;
import com.talverex.teechart.legend.LegendStyle;
import com.talverex.teechart.legend.LegendTextStyle;
import com.talverex.teechart.styles.Area;
import com.talverex.teechart.styles.Bar;
import com.talverex.teechart.styles.Bubble;
import com.talverex.teechart.styles.CustomStack;
import com.talverex.teechart.styles.FastLine;
import com.talverex.teechart.styles.Gantt;
import com.talverex.teechart.styles.HorizArea;
import com.talverex.teechart.styles.HorizBar;
import com.talverex.teechart.styles.HorizLine;
import com.talverex.teechart.styles.Line;
import com.talverex.teechart.styles.MarksStyle;
import com.talverex.teechart.styles.MultiAreas;
import com.talverex.teechart.styles.MultiBars;
import com.talverex.teechart.styles.Pie;
import com.talverex.teechart.styles.PointerStyle;
import com.talverex.teechart.styles.Series;
import com.talverex.teechart.styles.SeriesPointer;
import com.talverex.teechart.styles.ValueList;
import wfr.database.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

/**
 * Fields such as component, data, sys, rs, request, out, perm and logger are inherited from
 * HTMLElement; this class adds only the chart link, the plot-series event list and the code tables
 * below.
 */
public class HTMLSerie extends HTMLElement {
	
	/**
	 * The value 2 matches the data-origin code that the plotChart methods treat as rule-supplied
	 * data, although their switches use the literal rather than this constant.
	 */
	public static final int FLOW = 2;
	public static final int PEN = 1;
	
	/**
	 * XVALUE and the other mark constants (LABEL 1 through XY 10) are the codes that setMarks maps
	 * from the marks-content property to a marks style.
	 */
	public static final int XVALUE = 9;
	


	
	public static final int LABELPERCENTTOTAL = 3;
	

	/**
	 * The *_FIELD names are fixed column names; the rule-based result set helpers write them into
	 * the component's field properties and use them as the columns of the row set they build.
	 */
	private static final String NEXT_TASK_FIELD = "NextTaskField"; //$NON-NLS-1$
	
	public static final int VALUE = 8;

	
	public static final int RESULTSET = 1;

	private static final String Y_VALUE_FIELD = "YValueField"; //$NON-NLS-1$
	private static final String START_DATE_FIELD = "StartDateField"; //$NON-NLS-1$

	
	public static final int LABEL = 1;
	
	public static final int XY = 10;

	private static final String VALUE_FIELD = "ValueField"; //$NON-NLS-1$
	public static final int LABELVALUE = 4;
	/**
	 * SIDEALL, STACKED, SELFSTACK and SIDE are disposition codes; only STACKED and SIDE are used
	 * by name, as keys in the area stacking table, while the bar and line tables use literal keys.
	 */
	public static final int SIDE = 4;
	
	/**
	 * Holds the handlers for the plot-series event; it starts empty in the constructor and
	 * processEvents passes it to both the server and the JavaScript event dispatch.
	 */
	protected List<String> onPlotSerie;
	
	/**
	 * With plotting type 1 the line is drawn dash-dot at the configured thickness with a 1-pixel
	 * black outline; any other value shows a rectangular pointer at each point instead.
	 */
	public void setSeriesProperties(Line serie) {
		if(component.getPropertyAsInt(ComponentProperty.TIPO_PLOTAGEM) == 1) {
			ChartPen pen = serie.getLinePen();
			pen.setWidth(component.getPropertyAsInt(ComponentProperty.LINHA_ESPESSURA));
			pen.setStyle(DashStyle.DASHDOT);
			pen = serie.getOutLine();
			pen.setWidth(1);
			pen.setColor(Color.BLACK);
			pen.setVisible(true);
		}else {
			SeriesPointer seriePointer = serie.getPointer();
			seriePointer.setInflateMargins(true);
			seriePointer.setStyle(PointerStyle.RECTANGLE);
			seriePointer.setVisible(true);
			seriePointer.setInflateMargins(true);
		}
		// The cast selects the general Series overload, which applies the settings shared by every
		// series type; without it this call would resolve back to this same method.
		setSeriesProperties((Series)serie);
	}
	public static final int LABELPERCENT = 2;
	public static final int SIDEALL = 1;
	private static final String LABEL_FIELD = "LabelField"; //$NON-NLS-1$
	private static final long serialVersionUID = 2748977133443478746L;
	private static final String RADIUS_FIELD = "RadiusField"; //$NON-NLS-1$
	public static final int PERCENT = 6;
	private static final String END_DATE_FIELD = "EndDateField"; //$NON-NLS-1$
	private static final String TASK_FIELD = "TaskField"; //$NON-NLS-1$
	public static final int STACKED = 2;
	public static final int LEGEND = 5;
	public static final int PERCENTTOTAL = 7;
	public static final int SELFSTACK = 3;
	public static final int DOTS = 2;
	/**
	 * Maps the disposition property to the bar layout mode and is filled in the static block; a
	 * code with no entry leaves the bar's layout unchanged in setDisposition.
	 */
	private static final Map<Integer, MultiBars> BAR_STACK_MAPPING = new HashMap<Integer, MultiBars>(6);
	/**
	 * Maps the disposition property to the line stacking mode; only codes 2, 4, 5 and 7 have
	 * entries.
	 */
	private static final Map<Integer, CustomStack> LINE_STACK_MAPPING = new HashMap<Integer, CustomStack>(4);
	/**
	 * Maps the disposition property to the area layout mode; only codes 2, 4 and 5 have entries.
	 */
	private static final Map<Integer, MultiAreas> AREA_STACK_MAPPING = new HashMap<Integer, MultiAreas>(3);
	/**
	 * Maps the bubble style property (1 to 13) to a pointer shape; a code outside that range makes
	 * get return null, which is then passed straight to the pointer.
	 */
	private static final Map<Integer, PointerStyle> BUBBLE_STACK_MAPPING = new HashMap<Integer, PointerStyle>() {{
		put(1, PointerStyle.RECTANGLE);
		put(2, PointerStyle.CIRCLE);
		put(3, PointerStyle.TRIANGLE);
		put(4, PointerStyle.DOWNTRIANGLE);
		put(5, PointerStyle.CROSS);
		put(6, PointerStyle.DIAGCROSS);
		put(7, PointerStyle.STAR);
		put(8, PointerStyle.DIAMOND);
		put(9, PointerStyle.SMALLDOT);
		put(10, PointerStyle.NOTHING);
		put(11, PointerStyle.LEFTTRIANGLE);
		put(12, PointerStyle.RIGHTTRIANGLE);
		put(13, PointerStyle.POLISHEDSPHERE);			
	}};

	/**
	 * The chart that owns this series; the generic plotChart reads its description or name for
	 * error messages, and the resolvers read its first series.
	 */
	public HTMLChart htmlChart = null;
	
	static {
		// Bar keys run from 1 to 6, so for example disposition 5 gives 100% stacking and 6 gives
		// the all-side layout.
		BAR_STACK_MAPPING.put(1, MultiBars.SIDE);
		BAR_STACK_MAPPING.put(2, MultiBars.STACKED);
		BAR_STACK_MAPPING.put(3, MultiBars.SELFSTACK);
		BAR_STACK_MAPPING.put(4, MultiBars.NONE);
		BAR_STACK_MAPPING.put(5, MultiBars.STACKED100);
		BAR_STACK_MAPPING.put(6, MultiBars.SIDEALL);
		
		LINE_STACK_MAPPING.put(2, CustomStack.STACK);
		LINE_STACK_MAPPING.put(4, CustomStack.NONE);
		LINE_STACK_MAPPING.put(5, CustomStack.STACK100);
		LINE_STACK_MAPPING.put(7, CustomStack.OVERLAP);
		
		// The area keys come from the constants, so STACKED (2) stacks, SIDE (4) gives no
		// stacking, and 5 stacks to 100%.
		AREA_STACK_MAPPING.put(STACKED, MultiAreas.STACKED);
		AREA_STACK_MAPPING.put(SIDE, MultiAreas.NONE);
		AREA_STACK_MAPPING.put(5, MultiAreas.STACKED100);
		
	}
	
	/**
	 * TIPO_GRAFICO is parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException, and a chart type matching no case creates no series at all. Only the
	 * axis-based types get a disposition; pie, Gantt, bubble and fast-line series go straight to
	 * filling.
	 */
	public void designSerie(TChart tchart) throws Exception{
		Series serie = null; 
		int seriesType = Integer.parseInt(component.getProperty(ComponentProperty.TIPO_GRAFICO));
		switch(seriesType) {
		case HTMLChart.AREA_CHART:
			serie = new Area(tchart.getChart());
			// The stacking mode is set first, so the properties and data loaded by fillChart are
			// applied to a series that already has its layout.
			setDisposition(serie);
			fillChart((Area)serie);
			break;
		case HTMLChart.BAR_CHART:			
			serie = new Bar(tchart.getChart());
			setDisposition(serie);
			fillChart((Bar)serie);
			break;
		case HTMLChart.HORIZONTAL_BAR:			
			serie = new HorizBar(tchart.getChart());
			setDisposition(serie);
			fillChart((HorizBar)serie);
			break;
		case HTMLChart.HORIZONTAL_AREA:			
			serie = new HorizArea(tchart.getChart());
			setDisposition(serie);
			fillChart((HorizArea)serie);
			break;
		case HTMLChart.HORIZONTAL_LINE:			
			serie = new HorizLine(tchart.getChart());
			setDisposition(serie);
			fillChart((HorizLine)serie);
			break;
		case HTMLChart.LINE_CHART:			
			serie = new Line(tchart.getChart());
			setDisposition(serie);
			fillChart((Line)serie);
			break;
		case HTMLChart.PIE_CHART:
			serie = new Pie(tchart.getChart());
			fillChart((Pie)serie);
			break;
		case HTMLChart.GANTT_CHART:
			serie = new Gantt(tchart.getChart());
			fillChart((Gantt)serie);
			break;
		case HTMLChart.BUBBLE_CHART:
			serie = new Bubble(tchart.getChart());
			fillChart((Bubble)serie);
			break;
		case HTMLChart.FAST_LINE_CHART:			
			serie = new FastLine(tchart.getChart());
			fillChart((FastLine)serie);
			break;
			
		}	
		
	}
	
	/**
	 * The event list is created here so processEvents can always pass a non-null list even when no
	 * handler was registered.
	 */
	public HTMLSerie(HTMLInterface htmli, WFRData data, WFRSystem system, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, system, component, rs, out);	
		onPlotSerie = new ArrayList<String>();
	}
	
	public HTMLChart getHtmlChart() {
		return htmlChart;
	}
	
	public void setHtmlChart(HTMLChart htmlChart) {
		this.htmlChart = htmlChart;
	}
	
	/**
	 * Turns a Map result into a two-column row set: each entry becomes a [key, value] row, and the
	 * columns take the names in the key-field and list-field properties. For example, a map {A=3,
	 * B=5} gives rows [A, 3] and [B, 5] in the map's iteration order. Any object that is not a Map
	 * yields null.
	 */
	protected ResultSet getResultSetFromMap(Object object, int mode) throws SQLException {
		ResultSet rs = null;
		List<List<Object>> listOfList = null;
		if(object instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>)Map.class.cast(object);
			if(map.size() == 0) {
				listOfList = Collections.emptyList();
			}else {
				listOfList = new ArrayList<List<Object>>(map.size());
				
				Iterator<Object> iter = map.keySet().iterator();
				
				while(iter.hasNext()) {
					Object key = iter.next();
					List<Object> list = new ArrayList<Object>(2);
					list.add(key);
					list.add(map.get(key));
					listOfList.add(list);
				}
				
				// The caller's map is emptied once its entries have been copied into rows, so it
				// cannot be read again after this call.
				map.clear();
			}
				
			rs = new CachedRowSetImpl2();
			((CachedRowSetImpl2)rs).populate2(listOfList, component.getProperty(ComponentProperty.CAMPO_CHAVE), component.getProperty(ComponentProperty.CAMPO_LISTA));
			// With mode 1 the cursor is left on the first row rather than before it; any other
			// mode leaves the row set as populate2 positioned it.
			if(mode == 1) {
				rs.first();
			}
		}
		
		return rs;
	}
	
	/**
	 * Returns true only for VARCHAR, CHAR and LONGVARCHAR columns, and false when the row set or
	 * the field name is null or empty; findColumn throws SQLException for an unknown name.
	 */
	private boolean isString(ResultSet rs, String fieldName) throws SQLException {
		boolean isString = false;
		
		if(rs != null && fieldName != null && fieldName.length() > 0) {
			int column = rs.findColumn(fieldName);
			
			switch(rs.getMetaData().getColumnType(column)) {
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.LONGVARCHAR:
					isString = true;
			}
			
		}
		
		return isString;
	}

	/**
	 * Inherited events run first, then the plot-series handlers are dispatched on the server and
	 * as JavaScript, both from the same onPlotSerie list.
	 */
	@Override
	public void processEvents() throws Exception {
		super.processEvents();
		processEvents(a.a(""), onPlotSerie);
		
		//JS
		doJsEvent(a.a(""), onPlotSerie);
	} 
	
	/**
	 * The biggest slice is pulled out by the configured distance only after the points have been
	 * added, since that is when the largest value is known.
	 */
	public void fillChart(Pie serie) throws Exception {
		setSeriesProperties(serie);
		plotChart(serie);
		
		serie.setExplodeBiggest(component.getPropertyAsInt(ComponentProperty.DISTANCIA_MAIOR_FATIA));
	}
	
	public void setSeriesProperties(Pie serie) {
		serie.setCircled(component.getPropertyAsBool(ComponentProperty.CIRCULAR));
		setSeriesProperties((Series) serie);
	}
	
	/**
	 * The field names are read only after the result set is built, because the rule path
	 * overwrites those properties with its fixed column names. A data-origin value other than 1 or
	 * 2 leaves resultSet null. A row whose label is null or empty is added as a value with no
	 * label.
	 */
	public void plotChart(Pie serie) throws Exception {
		ResultSet resultSet = null;
		
		try{
			// Checa origem dos dados   	
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case 1: // sql
					resultSet = getSeriesResultSet();
					break;
				case 2: // flow	
					resultSet = getBarAndPieResultSet(1, null);
			}
			
			setMarks(serie);
			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);		
			boolean hasLabelField = labelField.length() > 0;			
			String valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);
			
			while(resultSet.next()) {
				if(hasLabelField) {
					String label = resultSet.getString(labelField);
					
					boolean hasLabel = label != null && label.length() > 0;
					
					if(hasLabel) {
						serie.add(resultSet.getDouble(valueField), label);
					}else {
						serie.add(resultSet.getDouble(valueField));
					}
				}else {
					serie.add(resultSet.getDouble(valueField));
				}					
			}
		}finally{
			// Closing in finally releases the result set even when a row fails to read.
			DBConnection.close(resultSet);
		}	
	}
	
	
	public void fillChart(Line serie) throws Exception{
		setSeriesProperties(serie);
		plotChart(serie);
	}
	
	public void fillChart(Gantt serie) throws Exception {
		setSeriesProperties(serie);
		plotChart(serie);
	}
	
	/**
	 * Each row becomes a bar from its start date to its end date, placed at row index i, and each
	 * row's next-task number is then resolved to the row index of that task. For example, rows
	 * (task 10, next 20) and (task 20, no next) give the map {10→0, 20→1} and the tasks list [20,
	 * null], so nextTasks becomes [1, -1].
	 */
	public void plotChart(Gantt serie) throws Exception {
		ResultSet resultSet = null;
		
		int nextTask = 0;
		// Only the rule path sets type to 1, which is passed to the rule as its first parameter.
		int type = 0;
		
		try{
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case 1: // sql
					resultSet = getSeriesResultSet();
					break;
				case 2: // flow
					type = 1;
					resultSet = getGanttResultSet(type, null);
					break;
			}
			
			setMarks(serie);
			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);		
			String taskField = component.getProperty(ComponentProperty.CAMPO_TAREFA);	
			String startDateField = component.getProperty(ComponentProperty.CAMPO_DATA_INICIO);
			String endDateField = component.getProperty(ComponentProperty.CAMPO_DATA_FIM);
			
			String nextTaskField = component.getProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA);
			
			boolean hasNextTaskField = nextTaskField.length() > 0;
			Integer taskIndex;
			List<Integer> tasks = new ArrayList<Integer>();
			int i = 0;
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			while(resultSet.next()) {
				String label = resultSet.getString(labelField);
				// The task number is the key under which this row's index is stored; if two rows
				// share a number, the later row overwrites the earlier one in the map.
				int taskStart = resultSet.getInt(taskField);
				Date sDate = resultSet.getDate(startDateField);	
				DateTime startDate = new DateTime(sDate.getTime());	
				
				Date eDate = resultSet.getDate(endDateField);
				DateTime endDate = new DateTime(eDate.getTime());
				
				serie.add(startDate, endDate, i, label);
				map.put(taskStart, i);
				
					if(hasNextTaskField) {
						// The null check comes before getInt because JDBC getInt returns 0 for SQL
						// NULL, which would otherwise link the row to a task numbered 0.
						boolean nextTaskExists = resultSet.getObject(nextTaskField) != null;
						if(nextTaskExists) {
							nextTask = resultSet.getInt(nextTaskField);
							tasks.add(nextTask);
						}
						else {
							tasks.add(null);
						}
					}
					else {
						tasks.add(null);
					}
				i ++;
			}
			
			
			ValueList nextTasks = serie.getNextTasks();
			
			taskIndex = 0;
			for(int j = 0; j < tasks.size(); j ++) {
				// A HashMap lookup of a null or unknown task number returns null, so the row gets
				// -1, meaning it has no connection.
				if((taskIndex = map.get(tasks.get(j))) != null) {
					nextTasks.setValue(j, taskIndex.intValue());
				}else {
					nextTasks.setValue(j, -1.0);
				}
			}

			// The connecting lines between linked tasks are shown and copy the bars' line pen, so
			// links are drawn in the same style as the task outlines.
			serie.getConnectingPen().setVisible(true);
			serie.getConnectingPen().assign(serie.getLinePen());
			serie.getConnectingPen().setUsesVisible(true);
		}finally{
			DBConnection.close(resultSet);
		}
	}
	
	/**
	 * Sets the label, X and Y field properties to the fixed names and runs the rule; a non-empty
	 * list becomes a row set with VARCHAR, DOUBLE and DOUBLE columns in that order. An empty list,
	 * a non-list result, or no rule falls back to the component's SQL. The properties stay
	 * rewritten in that case, so the SQL must then return columns with the fixed names.
	 */
	protected ResultSet getSeriesResultSet(int mode, Criteria criteria) throws Exception {
		ResultSet resultSet = null;
		
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);		
		component.setProperty(ComponentProperty.CAMPO_VALOR_Y, Y_VALUE_FIELD);
		
		Object object = executeGetDataListRule(mode, criteria);
				
			if(object instanceof List) {
				
				
				List<List<Object>> listOfList = List.class.cast(object);
				if(listOfList.size() > 0) {
					List<String> columnNames = new ArrayList<String>(2); 
					columnNames.add(LABEL_FIELD);
					columnNames.add(VALUE_FIELD);
					columnNames.add(Y_VALUE_FIELD);
					
					List<Integer> columnTypes = new ArrayList<Integer>(2);
					columnTypes.add(Types.VARCHAR);
					columnTypes.add(Types.DOUBLE);
					columnTypes.add(Types.DOUBLE);
					
					resultSet = new CachedRowSetImpl2();
					((CachedRowSetImpl2)resultSet).populateList(columnNames, columnTypes, listOfList);
					// Moving before the first row lets the caller's while(next()) loop read the
					// first row.
					resultSet.beforeFirst();					
				}else {
					resultSet = getSeriesResultSet();
				}
			}else {
				resultSet = getSeriesResultSet();
			}
		
		
		
		return resultSet;
	}
	/**
	 * Binds the parameters of the component's SQL against the current record and the request, then
	 * runs it on the connection named by the data-source property.
	 */
	public ResultSet getSeriesResultSet() throws Exception {
		PreparedSQL sql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
		return data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);
	}
	
	/**
	 * BIT counts as numeric along with the integer, decimal and floating types; an empty or null
	 * name, or a null row set, gives false.
	 */
	private boolean isNumeric(ResultSet resultSet, String fieldName) throws SQLException {
		boolean isNumerical = false;		
		if(resultSet != null && fieldName != null  && fieldName.length() > 0) {
			final int index = resultSet.findColumn(fieldName);
			switch(resultSet.getMetaData().getColumnType(index)) {
				case Types.BIT:
				case Types.BIGINT:
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.INTEGER:
				case Types.NUMERIC:
				case Types.REAL:
				case Types.SMALLINT:
				case Types.TINYINT:
					isNumerical = true;
			}
		}
		return isNumerical;
	}
	
	/**
	 * Only TIMESTAMP, DATE and TIME columns count as dates; this is what decides whether plotChart
	 * adds the X value as a DateTime.
	 */
	private boolean isDate(ResultSet resultSet, String fieldName) throws SQLException {
		boolean isDate = false;		
		if(resultSet != null && fieldName != null  && fieldName.length() > 0) {
			final int index = resultSet.findColumn(fieldName);
			switch(resultSet.getMetaData().getColumnType(index)) {
				case Types.TIMESTAMP:
				case Types.DATE:
				case Types.TIME:
					isDate = true;
			}
		}
		
		return isDate;
	}
	
	/**
	 * Uses the JDBC getter that matches the column type, so time-of-day and timestamp precision
	 * are kept; any other type is read as text and parsed with Functions.toDate. An empty or null
	 * name, or a null row set, returns null.
	 */
	private DateTime getDateTime(ResultSet resultSet, String fieldName) throws SQLException {
		DateTime dateTime = null;
		
		if(resultSet != null && fieldName != null && fieldName.length() > 0) {			
			final int index = resultSet.findColumn(fieldName);
			
			switch(resultSet.getMetaData().getColumnType(index)) {
				case Types.DATE:
					dateTime = new DateTime(resultSet.getDate(fieldName).getTime());
					break;
				case Types.TIME:
					dateTime = new DateTime(resultSet.getTime(fieldName).getTime());
					break;
				case Types.TIMESTAMP:
					dateTime = new DateTime(resultSet.getTimestamp(fieldName).getTime());
					break;
				default:
					dateTime = new DateTime(Functions.toDate(resultSet.getString(fieldName)).getTime());
			}
		}
			
		return dateTime;
	}
	
	@Override
	public void designJsObject() throws Exception {		
		super.designJsObject();
		
	}

	/**
	 * Adds one point per row, choosing the point form from the X and Y column types: a row with no
	 * X value becomes a Y-only point, a date X takes either a date or a numeric Y, and a numeric X
	 * takes a numeric Y. Every other combination throws a WFRException that names the series and
	 * the chart.
	 */
	public void plotChart(Series serie) throws Exception {
		ResultSet resultSet = null;
		boolean hasLabelField;
		boolean hasValueField;
		String labelField = "";
		String valueField = ""; 
		String yValueField = "";
		boolean isDate;
		boolean isNumeric;
		boolean isYDate; 
		boolean isYNumeric;
		
		try{
			// Checa origem dos dados   	
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case 1: // sql
					resultSet = getSeriesResultSet();
					break;
				case 2: // flow	
					resultSet = getSeriesResultSet(1, null);
			}
			
			setMarks(serie);
			labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA).trim();
			
			hasLabelField = labelField.length() > 0;
			
			valueField = component.getProperty(ComponentProperty.CAMPO_VALOR).trim();
			hasValueField = valueField.length() > 0;
			
			yValueField = component.getProperty(ComponentProperty.CAMPO_VALOR_Y).trim();
			
			String chartName;
			while(resultSet.next()) {
				
				// The type checks run again on every row; they read column metadata, so each row
				// gets the same answer.
				isDate = isDate(resultSet, valueField);
				isNumeric = isNumeric(resultSet, valueField);
				
				isYDate = isDate(resultSet, yValueField);
				isYNumeric = isNumeric(resultSet, yValueField);
				
				
				// The chart's description is used in error messages, falling back to its name when
				// the description is null or blank.
				chartName = htmlChart.getDescription();
				if(chartName == null || chartName.trim().length() == 0){
					chartName = htmlChart.getName();
				}
				
				String label = null;
				
				if(hasLabelField) {				
					label = resultSet.getString(labelField);					
					
				}
				
				boolean hasLabel = label != null && label.length() > 0;
				boolean hasValue = false;
				
				if(hasValueField) {
					hasValue = resultSet.getObject(valueField) != null;
				}
				
				// When the X field is not configured, or is null in this row, only the Y column is
				// plotted. For example, a row with label "Jan" and Y 12.5 becomes the labelled
				// value 12.5.
				if(!hasValue) {
					if(hasLabel) {
						serie.add(resultSet.getDouble(yValueField), label);
					}else {
						serie.add(resultSet.getDouble(yValueField));
					}
				}else {
					if(isDate) {						
						if(isYDate) {							
							serie.add(getDateTime(resultSet, valueField), getDateTime(resultSet, yValueField));
						}else {
							if(isYNumeric) {								
								if(hasLabel){
									serie.add(getDateTime(resultSet, valueField), resultSet.getDouble(yValueField), label);
								}else {
									// A date X with a numeric Y still passes an empty label,
									// because this add form always takes a label argument.
									serie.add(getDateTime(resultSet, valueField), resultSet.getDouble(yValueField), "");
								}
							}else {
								String message = getResources().getString(ExceptionMessage.ERROR_TEXT_X_Y_AXIS);
								throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, serie.getDescription(),  chartName, message);
							}
						}
					}else {
						if(isNumeric) {
							if(isYNumeric) {
								if(hasLabel){
									serie.add(resultSet.getDouble(valueField), resultSet.getDouble(yValueField), label);
								}else {
									serie.add(resultSet.getDouble(valueField), resultSet.getDouble(yValueField));
								}
							}else {
								String message = getResources().getString(ExceptionMessage.ERROR_DATE_TIME_Y_AXIS);
								throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, serie.getDescription(), chartName, message);
							}
						}else {							
							String message = getResources().getString(ExceptionMessage.ERROR_TEXT_X_AXIS_EXIST_Y_AXIS);
							throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, serie.getDescription(), chartName, message);
						}
					}
				}				
			}
		}finally{
			DBConnection.close(resultSet);
		}	
	}

	/**
	 * Works like the list path of getSeriesResultSet, with a fourth DOUBLE column for the bubble
	 * radius. Each inner list must supply label, X, Y and radius in that order.
	 */
	private ResultSet getBubbleResultSet(int mode, Criteria criteria) throws Exception, SQLException {
		ResultSet resultSet = null;
		
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);		
		component.setProperty(ComponentProperty.CAMPO_VALOR_Y, Y_VALUE_FIELD);
		
		component.setProperty(ComponentProperty.CAMPO_VALOR_RAIO, RADIUS_FIELD);
		
		Object object = executeGetDataListRule(mode, criteria);
				
			if(object instanceof List) {
				
				
				List<List<Object>> listOfList = List.class.cast(object);
				if(listOfList.size() > 0) {
					List<String> columnNames = new ArrayList<String>(2); 
					columnNames.add(LABEL_FIELD);
					columnNames.add(VALUE_FIELD);
					columnNames.add(Y_VALUE_FIELD);
					columnNames.add(RADIUS_FIELD);
					
					List<Integer> columnTypes = new ArrayList<Integer>(4);
					columnTypes.add(Types.VARCHAR);
					columnTypes.add(Types.DOUBLE);
					columnTypes.add(Types.DOUBLE);
					columnTypes.add(Types.DOUBLE);
					
					resultSet = new CachedRowSetImpl2();
					((CachedRowSetImpl2)resultSet).populateList(columnNames, columnTypes, listOfList);
					resultSet.beforeFirst();					
				}else {
					resultSet = getSeriesResultSet();
				}
			}else {
				resultSet = getSeriesResultSet();
			}
		
		
		return resultSet;
	}

	

	/**
	 * Works like the list path of getSeriesResultSet, with five columns: label (VARCHAR), task
	 * (INTEGER), start and end (DATE) and next task (INTEGER). plotChart(Gantt) reads them through
	 * the rewritten properties.
	 */
	private ResultSet getGanttResultSet(int mode, Criteria criteria) throws Exception, SQLException {
		ResultSet resultSet = null;
	
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_TAREFA, TASK_FIELD);
		component.setProperty(ComponentProperty.CAMPO_DATA_INICIO, START_DATE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_DATA_FIM, END_DATE_FIELD);
		
		component.setProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA, NEXT_TASK_FIELD);
		
		Object object = executeGetDataListRule(mode, criteria);
			
			if(object instanceof List) {
				List<List<Object>> listOfList = List.class.cast(object);
				if(listOfList.size() > 0) {
					List<String> columnNames = new ArrayList<String>(2); 
					columnNames.add(LABEL_FIELD);
					columnNames.add(TASK_FIELD);
					columnNames.add(START_DATE_FIELD);
					columnNames.add(END_DATE_FIELD);
					columnNames.add(NEXT_TASK_FIELD);
					
					List<Integer> columnTypes = new ArrayList<Integer>(4);
					columnTypes.add(Types.VARCHAR);
					columnTypes.add(Types.INTEGER);
					columnTypes.add(Types.DATE);
					columnTypes.add(Types.DATE);
					columnTypes.add(Types.INTEGER);
					
					resultSet = new CachedRowSetImpl2();
					((CachedRowSetImpl2)resultSet).populateList(columnNames, columnTypes, listOfList);
					resultSet.beforeFirst();					
				}else {
					resultSet = getSeriesResultSet();
				}
			}else{
				resultSet = getSeriesResultSet();
			}
		
		return resultSet;
	}
	
	/**
	 * Applies the settings shared by every series type: marks visibility, legend presence, colour,
	 * title, per-point colouring and the value format. When the chart sits in a TChart, it also
	 * installs the percentage resolvers. The marks visibility set here is later replaced by
	 * setMarks, which each plotChart calls after this method has run.
	 */
	public void setSeriesProperties(Series serie) {
		// Boolean.parseBoolean gives true only for "true" in any letter case, so an empty or
		// absent-looking value hides the marks.
		serie.getMarks().setVisible(Boolean.parseBoolean(component.getProperty(ComponentProperty.VISIVEL)));
		
		serie.setShowInLegend(component.getPropertyAsBool(ComponentProperty.APARECER_EM_LEGENDA));
		
		// The colour is applied only when one is configured; otherwise the series keeps the colour
		// the chart assigns to it.
		if(component.getProperty(ComponentProperty.COR) != null && component.getProperty(ComponentProperty.COR).length() > 0) {
			serie.setColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));
		}
		serie.setTitle(component.getProperty(ComponentProperty.TITULO));
		serie.setColorEach(Boolean.parseBoolean(component.getProperty(ComponentProperty.COR_PARA_CADA)));
		
		
		
		// The default here is 0 decimals, while getSeriesPrecision defaults to 2; the component's
		// own precision wins over the system-wide advanced property.
		int seriesPrecision = 0;
		if(component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS) > 0) {
			seriesPrecision = component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS);
		}else {
			if(sys.getAdvancedProperty(a.a("")).length() > 0){

				// A non-numeric advanced property value makes parseInt throw NumberFormatException
				// here.
				seriesPrecision = Integer.parseInt(sys.getAdvancedProperty(a.a("")));
			}
		}
		// The format is a fixed prefix followed by one '0' per decimal place, so a precision of 3
		// appends "000".
		if(seriesPrecision > 0) {
			String format = a.a("");
			format += Functions.stringRepeat("0", seriesPrecision);
			serie.setValueFormat(format);
			
		}else {
			serie.setValueFormat(a.a(""));
		}
		
		// Casting to Object first lets the instanceof test compile whatever static type getParent
		// declares.
		if((Object)serie.getChart().getParent() instanceof TChart) {
			
			// In PERCENT legend style, the last item's text is replaced with 100 minus the sum of
			// the other items' shown percentages. The resolver always reads series 0 of
			// htmlChart's chart, not necessarily this series. For example, with three slices shown
			// as 33.3 and 33.3, the last item reads as the remainder 33.4 after formatting.
			TChart.class.cast(serie.getChart().getParent()).setLegendResolver(new LegendResolver() {
				
				@Override
				public String getItemText(Legend legend, LegendStyle legendStyle, int index,
						String text) {
					if(legend.getTextStyle() == LegendTextStyle.PERCENT) {
						
						
						if(index == (htmlChart.chart.getSeries(0).getCount()-1)) {
							
							// the last slice gets the remainder so the shown percentages add up to 100
							double total = 0d;
							for(int i = 0; i < (htmlChart.chart.getSeries(0).getCount() - 1); i ++) {	
								// Each percentage string has its final character dropped and a
								// character substitution applied, so that Double.parseDouble can
								// read it.
								String percents = (htmlChart.chart.getSeries(0).getMarks().percentString(i, false));				
								String percentage = percents.substring(0, percents.length() - 1).trim();
								percentage = percentage.replace(a.a(""), a.a(""));
								double value = Double.parseDouble(percentage);
								total += value;								
							}
							
							String percentageLast = String.valueOf(100.0 - total);
							
							int seriesPrecision = getSeriesPrecision();							
							String format = a.a("");
							// One optional '#' digit is appended per decimal place of
							// getSeriesPrecision; optional digits drop trailing zeros, and they
							// absorb the tiny floating-point residue left by 100.0 minus the sum.
							format += Functions.stringRepeat("#", seriesPrecision);
							
							
							DecimalFormat decimalFormat = new DecimalFormat(format);
							
							percentageLast = decimalFormat.format(Double.parseDouble(percentageLast));
							
							percentageLast += a.a("").replace(a.a(""), a.a(""));
							
							return percentageLast;
							
						}
					}						
					return text;
				}
				
				// The bounds and item positions are returned unchanged; only the item text is
				// customised.
				@Override
				public Rectangle getBounds(Legend legend, Rectangle rectangle) {
					return rectangle;
				}
				
				@Override
				public LegendItemCoordinates getItemCoordinates(Legend legend,
						LegendItemCoordinates legenCoordinates) {
					return legenCoordinates;
				}
			});
			
			// Applies the same remainder rule to the last mark of series 0 when its marks style is
			// PERCENT; every other mark text only goes through the character substitution.
			serie.setMarkTextResolver(new Series.MarkTextResolver() {
				
				@Override
				public String getMarkText(int index, String text) {
					
					
					// The test uses series 0's count and marks style, so on a chart with several
					// series the last index of series 0 decides which mark is replaced in each
					// series.
					if(((index == htmlChart.chart.getSeries(0).getCount()-1) && (htmlChart.chart.getSeries(0).getMarks().getStyle() == MarksStyle.PERCENT))) {
					
						double total = 0d;
						for(int i = 0; i < (htmlChart.chart.getSeries(0).getCount() - 1); i ++) {						
							String percentages = (htmlChart.chart.getSeries(0).getMarks().percentString(i, false));
							
							String percentage = percentages.substring(0, percentages.length() - 1).trim();
							percentage = percentage.replace(a.a(""), a.a(""));
							double value = Double.parseDouble(percentage);
							total += value;								
						}
						
						String percentageLast = String.valueOf(100.0 - total);
						
						
						int seriesPrecision = getSeriesPrecision();
						
						String format = a.a("");
						format += Functions.stringRepeat("#", seriesPrecision);
						
						DecimalFormat decimalFormat = new DecimalFormat(format);
						
						percentageLast = decimalFormat.format(Double.parseDouble(percentageLast));
						
						percentageLast += a.a("");
						
						return percentageLast.replace(a.a(""), a.a(""));
					}					
					// Non-remainder marks get the same substitution as the remainder text, so all
					// marks use one display convention.
					text = text.replace(a.a(""), a.a(""));
					return text;
				}
			});
		}
	}

	/**
	 * Resolves the decimal places used by the remainder resolvers: the component's precision if
	 * positive, else the advanced property if set, else 2.
	 */
	public int getSeriesPrecision() {
		int seriesPrecision = 2;
		if(component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS) > 0) {
			seriesPrecision = component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS);
		}else {
			if(sys.getAdvancedProperty(a.a("")).length() > 0){
				seriesPrecision = Integer.parseInt(sys.getAdvancedProperty(a.a("")));
			}
		}
		return seriesPrecision;
	}
			
	/**
	 * A boolean advanced property selects the legacy plot, which reads only label and value and
	 * accepts map results from the rule; otherwise the generic X/Y plot runs.
	 */
	public void fillChart(Bar serie) throws Exception {
		setSeriesProperties(serie);
		
		if(Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))) {
			plotChartLegacy(serie);
		}else {
			plotChart(serie);
		}
	}
	
	
	
	/**
	 * Used for series types without a dedicated overload; it applies the shared properties and the
	 * generic X/Y plotting.
	 */
	public void fillChart(Series serie) throws Exception {
		setSeriesProperties(serie);
		
			plotChart(serie);
		
		
	}
	
	public void fillChart(Area serie) throws  Exception{
		setSeriesProperties(serie);
		plotChart(serie);
	}
	
	/**
	 * DEGRAU turns on stair-step drawing, so each value is held flat until the next point instead
	 * of sloping to it.
	 */
	public void setSeriesProperties(Area serie) {
		serie.setStairs(component.getPropertyAsBool(ComponentProperty.DEGRAU));
		setSeriesProperties((Series) serie);
	}
	
	public void fillChart(FastLine serie) throws Exception {
		setSeriesProperties(serie);
		plotChart(serie);
	}
	
	/**
	 * Drawing of all points is turned off here, before the shared settings and the data are
	 * applied.
	 */
	public void setSeriesProperties(FastLine serie) {
		serie.setDrawAllPoints(false);
		setSeriesProperties((Series) serie);
	}
	
	/**
	 * A disposition of zero or less, or a code with no entry in the table for the series type,
	 * leaves the default layout. For example, a Bar with disposition 5 gets 100% stacking, while a
	 * Line with disposition 1 is left unchanged because the line table has no key 1.
	 */
	private void setDisposition(Series serie) {
		int disposition;
		if((disposition = component.getPropertyAsInt(ComponentProperty.DISPOSICAO)) > 0) {
			if(serie instanceof Bar) {
				if(BAR_STACK_MAPPING.containsKey(disposition)) {
					Bar.class.cast(serie).setMultiBar(BAR_STACK_MAPPING.get(disposition));
				}
			}else if(serie instanceof HorizBar) {
				if(BAR_STACK_MAPPING.containsKey(disposition)) {
					HorizBar.class.cast(serie).setMultiBar(BAR_STACK_MAPPING.get(disposition));
				}
			}else if(serie instanceof Area) {
				if(AREA_STACK_MAPPING.containsKey(disposition)) {
					Area.class.cast(serie).setMultiArea(AREA_STACK_MAPPING.get(disposition));
				}
			}else if(serie instanceof HorizArea) {
				if(AREA_STACK_MAPPING.containsKey(disposition)) {
					HorizArea.class.cast(serie).setMultiArea(AREA_STACK_MAPPING.get(disposition));
				}
			}else if(serie instanceof Line) {
				if(LINE_STACK_MAPPING.containsKey(disposition)) {
					Line.class.cast(serie).setStacked(LINE_STACK_MAPPING.get(disposition));
				}
			}else if(serie instanceof HorizLine) {
				if(LINE_STACK_MAPPING.containsKey(disposition)) {
					HorizLine.class.cast(serie).setStacked(LINE_STACK_MAPPING.get(disposition));
				}
			}
		}
	}
	
	/**
	 * Mark visibility comes from the show-marks property, and the marks-content code picks the
	 * style; 0 or any code outside 1 to 10 falls back to showing the value.
	 */
	public void setMarks(Series series) {
		series.getMarks().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_MARCAS));
		int type = component.getPropertyAsInt(ComponentProperty.CONTEUDO_MARCAS);
		
		switch(type) {
			case LABEL:
				series.getMarks().setStyle(MarksStyle.LABEL);
				break;
			case LABELPERCENT:
				series.getMarks().setStyle(MarksStyle.LABELPERCENT);
				break;
			case LABELPERCENTTOTAL:
				series.getMarks().setStyle(MarksStyle.LABELPERCENTTOTAL);
				break;
			case LABELVALUE:
				series.getMarks().setStyle(MarksStyle.LABELVALUE);
				break;
			case LEGEND:
				series.getMarks().setStyle(MarksStyle.LEGEND);
				break;
			case PERCENT:
				series.getMarks().setStyle(MarksStyle.PERCENT);
				break;
			case PERCENTTOTAL:
				series.getMarks().setStyle(MarksStyle.PERCENTTOTAL);
				break;
			case VALUE:
				series.getMarks().setStyle(MarksStyle.VALUE);
				break;
			case XVALUE:
				series.getMarks().setStyle(MarksStyle.XVALUE);
				break;
			case XY:
				series.getMarks().setStyle(MarksStyle.XY);
				break;
			default:
				series.getMarks().setStyle(MarksStyle.VALUE);
		}
	}
	
	/**
	 * Like getSeriesResultSet, but builds only label (VARCHAR) and value (DOUBLE) columns, and it
	 * also accepts a Map. For example, a rule returning {North=10, South=4} gives the rows [North,
	 * 10.0] and [South, 4.0]. An empty map becomes an empty list, which falls back to the SQL.
	 */
	private ResultSet getBarAndPieResultSet(int mode, Criteria criteria) throws Exception, SQLException {
		ResultSet resultSet = null;
		
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);		
		Object object = executeGetDataListRule(mode, criteria);
			
			if(object instanceof Map || object instanceof List) {
				if(object instanceof Map) {
					// turn each map entry into a [key, value] row
					Map<Object, Object> map = (Map<Object, Object>)Map.class.cast(object);
					List<List<Object>> mapRows;
					if(map.size() == 0) {
						mapRows = Collections.emptyList();
					}else {
						mapRows = new ArrayList<List<Object>>(map.size());
						
						Iterator<Object> iter = map.keySet().iterator();
						
						while(iter.hasNext()) {
							Object key = iter.next();
							List<Object> row = new ArrayList<Object>(2);
							row.add(key);
							row.add(map.get(key));
							mapRows.add(row);
						}
						
						// Clearing empties the map the rule returned, once its entries have been
						// copied into rows.
						map.clear();
					}
					// Replacing object with the rows lets the single List branch below handle both
					// result shapes.
					object = mapRows;
				}
				
				if(object instanceof List) {
					List<List<Object>> listOfList = List.class.cast(object);
					if(listOfList.size() > 0) {
						List<String> columnNames = new ArrayList<String>(2); 
						columnNames.add(LABEL_FIELD);
						columnNames.add(VALUE_FIELD);
						
						List<Integer> columnTypes = new ArrayList<Integer>(2);
						columnTypes.add(Types.VARCHAR);
						columnTypes.add(Types.DOUBLE);
						
						resultSet = new CachedRowSetImpl2();
						((CachedRowSetImpl2)resultSet).populateList(columnNames, columnTypes, listOfList);
						resultSet.beforeFirst();					
					}else {
						resultSet = getSeriesResultSet();
					}
				}else {
					resultSet = getSeriesResultSet();
				}
												
			}else { 
				resultSet = getSeriesResultSet();
			}
		
		return resultSet;
	}
	
	/**
	 * Runs the rule named in the component and returns its result object; with no rule name it
	 * returns null, which the callers treat as a non-list result and answer with the SQL.
	 * JavaScript rules are rejected with an exception. The current record rs must be a
	 * WFRResultSet, because it is cast to one to build the form data.
	 */
	private Object executeGetDataListRule(int mode, Criteria criteria) throws Exception {
		final String rule = component.getProperty(ComponentProperty.NOME_FLUXO);
		Object result = null;
		if(rule != null && rule.length() > 0) {
			
			if(sys.getJSManager().isJSRule(rule)) {
				throw new Exception(a.a(""));
			}			
			final int RULE_PARAM_COUNT = 3;
			// The rule always gets three parameters: the mode, then the value and the type of a
			// criteria item, or null for both when there are no criteria.
			Variant[] variantParams = new Variant[RULE_PARAM_COUNT]; // Number of method supported parameters
			variantParams[0] = VariantPool.get(mode); // 0 == RULE_TYPE
			
			if(criteria == null ||  criteria.size() == 0) {
				variantParams[1] = Variant.VARIANT_NULL;
				variantParams[2] = Variant.VARIANT_NULL;
			}else {
				Iterator<String> iter = criteria.getKeys();
				// Only the item under the first key the iterator returns is passed; any further
				// criteria are ignored.
				final Criteria.CriteriaItem item = criteria.getItem(iter.next());					
				variantParams[1] = VariantPool.get(item.value);
				variantParams[2] = VariantPool.get(item.type);				
			}
			
			DBConnection dbt = data.connection();
			
			try {
				WFRRuleClient client = new WFRRuleClient(sys, data, null, request);
				WFRFormData formData = new WFRFormData((WFRResultSet)rs, request, component.getForm(), data, out);
				formData.fill((WFRResultSet)rs);					
				WFRRule ruleC = sys.getRuleManager().getRuleClass(rule, 
															client, 
															dbt, 
															formData,
															htmli.isDevelopmentMode());					
				
				// The rule runs inside a transaction on the default connection, so its database
				// work is committed only after it returns a result.
				dbt.startTransactionIfNecessary();					
				
				Variant ret = ruleC.execute(variantParams);
				result = ret.getObject();				
				dbt.commitTransaction();
				
			}catch(Exception e) {
				logger.error("SYSTEM", sys.getCode(), a.a("") + rule + a.a(""), e);
				
				// A failed rollback is logged on its own, so the original exception is still the
				// one rethrown to the caller.
				try {
					if(dbt != null) {
						dbt.rollbackTransaction();
					}
				}catch(Exception ex) {
					logger.error("SYSTEM", sys.getCode(), a.a("") + rule + a.a(""), ex);
				}
							
				throw e;				
			}
	
			
		}		
		return result;
		
	}
	
	

	
	/**
	 * Plots one value per row with an optional label, the same way plotChart(Pie) does, using the
	 * bar and pie result set so that map results from the rule also work.
	 */
	public void plotChartLegacy(Bar serie) throws Exception {
		ResultSet resultSet = null;
		
		try{
			// Checa origem dos dados   	
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case 1: // sql
					resultSet = getSeriesResultSet();
					break;
				case 2: // flow	
					resultSet = getBarAndPieResultSet(1, null);
			}
			
			setMarks(serie);
			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);		
			boolean hasLabelField = labelField.length() > 0;
			
			String valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);
						
			while(resultSet.next()) {
				if(hasLabelField) {
					String label = resultSet.getString(labelField);					
					boolean hasLabel = label != null && label.length() > 0;
					
					if(hasLabel) {
						serie.add(resultSet.getDouble(valueField), label);
					}else {
						serie.add(resultSet.getDouble(valueField));
					}
				}else {					
					serie.add(resultSet.getDouble(valueField));
				}					
			}
		}finally{
			DBConnection.close(resultSet);
		}
	}

	/**
	 * Left empty because the series writes no markup of its own; the chart draws it.
	 */
	@Override
	public void innerHTML(WFRPrintWriter out, String name) throws Exception {
	
	}
	
	public void setPermission(WFRAccessPermission perm) {
		this.perm = perm;
	}

	public void fillChart(Bubble serie) throws Exception{
		setSeriesProperties(serie);
		plotChart(serie);
	}
	
	/**
	 * The bubble style code is looked up in BUBBLE_STACK_MAPPING, and the 3D, dark-3D, margin and
	 * transparency settings go on the pointer, which draws each bubble.
	 */
	public void setSeriesProperties(Bubble serie)  {
		PointerStyle type = BUBBLE_STACK_MAPPING.get(component.getPropertyAsInt(ComponentProperty.ESTILO_BOLHA));
		serie.getPointer().setStyle(type);
		serie.getPointer().setDark3D(component.getPropertyAsBool(ComponentProperty.MOSTRAR_3D_ESCURO_BOLHA));
		serie.getPointer().setDraw3D(component.getPropertyAsBool(ComponentProperty.MOSTRAR_3D_BOLHA));
		serie.getPointer().setInflateMargins(component.getPropertyAsBool(ComponentProperty.INFLAR_MARGENS));
		serie.getPointer().setTransparency(component.getPropertyAsInt(ComponentProperty.TRANSPARENCIA));
		
		setSeriesProperties((Series) serie);
	}
	
	/**
	 * Each row becomes a bubble at X and Y with the given radius; a null or empty label gives an
	 * unlabelled bubble, and with the rule source all three columns are DOUBLE.
	 */
	public void plotChart(Bubble serie) throws Exception {
		ResultSet resultSet = null;
		
		try{
			// Checa origem dos dados   	
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case 1: // sql
					resultSet = getSeriesResultSet();
					break;
				case 2: // flow	
					resultSet = getBubbleResultSet(1, null);
			}
			
			setMarks(serie);
			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);		
			boolean hasLabelField = labelField.length() > 0;
			
			String valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);
			String valueYField = component.getProperty(ComponentProperty.CAMPO_VALOR_Y);
			String valueRadiusField = component.getProperty(ComponentProperty.CAMPO_VALOR_RAIO);		
			
			
			while(resultSet.next()) {
				if(hasLabelField) {
					String label = resultSet.getString(labelField);					
					boolean hasLabel = label != null && label.length() > 0;
					
					if(hasLabel) {
						serie.add(resultSet.getDouble(valueField), resultSet.getDouble(valueYField), resultSet.getDouble(valueRadiusField), label);
					}else {
						serie.add(resultSet.getDouble(valueField), resultSet.getDouble(valueYField), resultSet.getDouble(valueRadiusField));
					}
				}else {
					serie.add(resultSet.getDouble(valueField), resultSet.getDouble(valueYField), resultSet.getDouble(valueRadiusField));
				}
			}
		}finally{
			DBConnection.close(resultSet);
		}	
	}

	
}
