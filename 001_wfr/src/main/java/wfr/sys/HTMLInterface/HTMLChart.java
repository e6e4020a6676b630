/*
 * Renders a chart component as a JPEG image on the server and prints script lines that give the
 * page the image path and, when set, a hint. The constructor resolves the component's series
 * property into serie elements bound to this chart, and these must exist before any image is made.
 * generateChart then runs in a fixed order on the one shared TChart: apply header, legend, 3D and
 * axis settings from component properties, let each serie draw into the chart, optionally apply a
 * theme, and export an image named by a fresh GUID. designJsObject and innerHTML both go through
 * generateChart and print the returned path.
 */
package wfr.sys.HTMLInterface;

import com.talverex.teechart.Dimension;
import com.talverex.teechart.TChart;
import com.talverex.teechart.axis.AxisLabels;
import com.talverex.teechart.drawing.ChartFont;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.exports.ImageExport;
import com.talverex.teechart.legend.LegendAlignment;
import com.talverex.teechart.legend.LegendStyle;
import com.talverex.teechart.legend.LegendTextStyle;
import com.talverex.teechart.themes.ThemesList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class HTMLChart extends HTMLElement {
	
	public static final int LINE_CHART = 1;
	public static final int BAR_CHART = 2;
	public static final int PIE_CHART = 3;
	public static final int AREA_CHART = 4;
	public static final int HORIZONTAL_LINE =5;
	public static final int HORIZONTAL_BAR =6;
	public static final int HORIZONTAL_AREA=7;
	public static final int GANTT_CHART=8;
	public static final int BUBBLE_CHART=9;
	public static final int FAST_LINE_CHART=10;
	
	/**
	 * Codes for the legend style property, matched in setChartProperties; an unmatched code falls
	 * back to AUTO.
	 */
	public static final int AUTO = 1;
	public static final int LASTVALUES = 2;
	public static final int PALETTE = 3;
	public static final int SERIES = 4;
	public static final int VALUES = 5;

	/**
	 * Codes for the legend text style property; the values are not in declaration order, and each
	 * is mapped to the LegendTextStyle of the same name, with PLAIN as the fallback.
	 */
	public static final int LEFTPERCENT=1;
	public static final int RIGHTPERCENT=5;
	public static final int LEFTVALUE=2;
	public static final int RIGHTVALUE=6;
	public static final int PERCENT=3;
	public static final int VALUE=7;
	public static final int XVALUE=10;
	public static final int XANDPERCENT=8;
	public static final int XANDVALUE=9;
	public static final int PLAIN=4;

	/**
	 * Codes for the legend position property; any other code places the legend on the right.
	 */
	public static final int LEFT=1;
	public static final int RIGHT=2;
	public static final int TOP=3;
	public static final int BOTTOM=4;
	
	private static final long serialVersionUID = 2748977133443478746L;

	/**
	 * Built once per element in the constructor; every generateChart pass reconfigures this same
	 * instance, and each serie draws into it.
	 */
	protected TChart chart;
	/**
	 * Filled once by the constructor in the order the series property lists the names; getSeries
	 * hands out this live list.
	 */
	private ArrayList<HTMLSerie> series= new ArrayList<HTMLSerie>();
	
	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();			
		// The image file is written before the line naming it is printed.
		String path = generateChart();
		out.println(a.a("") + com_2.getCode() + a.a("") + path + a.a(""));
		
		/*Hint*/
		if (htmli.getAccess() == AccessType.PERMISSION) {
			// The hint is printed only for PERMISSION access and a non-blank title, and it is the
			// trimmed title, not the DICA property used by innerHTML.
			if (com_2.getProperty(ComponentProperty.TITULO).trim().length() > 0) {
				String hint = com_2.getProperty(ComponentProperty.TITULO).trim();
				out.println(a.a("") + com_2.getCode() + a.a("")
						+ Functions.stringToJs(hint) + a.a(""));
			}
		}
	}
	
	public List<HTMLSerie> getSeries(){
		return this.series;
	}
	
	public void handleComponentsSeries() throws Exception {
		// Each serie gets the current request before it designs itself, and they are processed in
		// list order.
		for (HTMLSerie serie:series){
			serie.setHttpServletRequest(request);
			serie.designSerie(this.chart);
		}
	}
	

	private void setLabelFormat(AxisLabels labels, String format) {

		String vfcs = a.a("");
		boolean blntime = false;
		int i;

		// A null or empty format leaves the labels unchanged; otherwise, if any character of vfcs
		// occurs in the format, it is applied as a date-time format, else as a value format.
		if (format != null && format.length() > 0) {

			for (i = 0; i < vfcs.length(); i++) {
				if (format.indexOf(vfcs.charAt(i)) > -1) {
					blntime = true;
					break;
				}
			}

			if (blntime) {
				labels.setDateTimeFormat(format);
			} else {
				labels.setValueFormat(format);
			}
		}
	}

	private void setFont(ChartFont font, WFRAppearance.WFRFont wfrFont) {

		// A null font leaves the chart font untouched; an empty size or color keeps the existing
		// one.
		if (wfrFont != null) {
			font.setName(wfrFont.FONT);
			font.setBold(wfrFont.BOLD);
			font.setItalic(wfrFont.ITALIC);
			if (wfrFont.SIZE.length() > 0) {
				// After the substring is removed, the rest must parse as an int or a
				// NumberFormatException propagates.
				font.setSize(Integer.parseInt(wfrFont.SIZE.replace(a.a(""), "")));
			}
			font.setStrikeout(wfrFont.STRIKEOUT);
			font.setUnderline(wfrFont.UNDERLINE);
			if (wfrFont.COLOR.length() > 0)
				font.setColor(Color.fromCode(wfrFont.COLOR));
		}
	}

	public HTMLChart(HTMLInterface htmlInterface, WFRData wfrData,WFRSystem system,
			WFRComponent component,ResultSet rs, PrintWriter out) throws Exception {
		super(htmlInterface, wfrData, system,component, rs, out);
		chart =new TChart();
		String series = component.getProperty(ComponentProperty.SERIES).trim();
		// A chart with no series is rejected before any serie lookup.
		if(series.length()==0)
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CHART_SERIE); 

		HTMLSerie htmlSerie;
		// Names are resolved on the form fetched from the system by the component's form GUID.
		WFRForm form = system.getFormByGuid(component.getForm().getGuid());
		String [] actComponents = series.split(a.a(""));
		for (String componentName:actComponents){
			WFRComponent actComponent = form.getComponentByName(componentName);
			// The factory result is cast to HTMLSerie, so a listed component that does not yield a
			// serie element fails here with a ClassCastException.
			htmlSerie = HTMLSerie.class.cast(HTMLElementFactory.getInstance(htmlInterface, wfrData,actComponent,system, rs, out));
			htmlSerie.setHtmlChart(this);
			// Each serie shares this chart element's permission.
			htmlSerie.setPermission(this.perm);
			this.series.add(htmlSerie);
		}		
		this.series.trimToSize();
	}

	@Override
	public void innerHTML(WFRPrintWriter out,String extraParameter) throws Exception {
		String path = generateChart();
		// Prints through this element's own writer, not the out parameter.
		this.out.println(a.a("") + com_2.getCode() + a.a("") + path + a.a(""));
		String hint;
		// The DICA hint is translated with the form and application resources before being escaped
		// for script.
		if((hint = com_2.getProperty(ComponentProperty.DICA))!=null && hint.length() > 0){
			hint = Functions.translate(hint, this.com_2.getForm(), sys.getApplicationResources());
			this.out.println(a.a("") + com_2.getCode() + a.a("")
					+ Functions.stringToJs(hint) + a.a(""));
		}
	}

	private void setChartThemes(int theme) {
		ThemesList.applyTheme(chart.getChart(), theme);
	}
	
	public String generateChart() throws Exception{
		
		setChartProperties();
		// Series are drawn after the base properties are set.
		handleComponentsSeries();
		// The theme is applied last, so where it touches a setting already made, the theme's value
		// is the one exported; it is skipped when the property is empty.
		if(com_2.getProperty(ComponentProperty.TEMA_GRAFICO).length()>0){
			setChartThemes(com_2.getPropertyAsInt(ComponentProperty.TEMA_GRAFICO));
		}
		return exportImageChart();
	}

    public void setChartProperties() throws Exception{
    	
    	chart.getHeader().setVisible(true);
    	chart.setText(com_2.getProperty(ComponentProperty.TITULO));
    	
    	chart.getLegend().setVisible(com_2.getPropertyAsBool(ComponentProperty.MOSTRAR_LEGENDA));
    	
    	// The switches below each fall back to a default when the stored code matches none of the
    	// constants.
    	switch(com_2.getPropertyAsInt(ComponentProperty.DISPOSICAO_LEGENDA)){
    	case LEFT:
    		chart.getLegend().setAlignment(LegendAlignment.LEFT);
    		break;
    	case RIGHT:
    		chart.getLegend().setAlignment(LegendAlignment.RIGHT);
    		break;
    	case TOP:
    		chart.getLegend().setAlignment(LegendAlignment.TOP);
    		break;
    	case BOTTOM:
    		chart.getLegend().setAlignment(LegendAlignment.BOTTOM);
    		break;
    	default:
    		chart.getLegend().setAlignment(LegendAlignment.RIGHT);
    		break;
    	}
    	
    	switch(com_2.getPropertyAsInt(ComponentProperty.ESTILO_LEGENDA)){
    	case AUTO:
    		chart.getLegend().setLegendStyle(LegendStyle.AUTO);
    		break;
    	case LASTVALUES:
    		chart.getLegend().setLegendStyle(LegendStyle.LASTVALUES);
    		break;
    	case PALETTE:
    		chart.getLegend().setLegendStyle(LegendStyle.PALETTE);
    		break;
    	case SERIES:
    		chart.getLegend().setLegendStyle(LegendStyle.SERIES);
    		break;
    	case VALUES:
    		chart.getLegend().setLegendStyle(LegendStyle.VALUES);
    		break;
    	default:
    		chart.getLegend().setLegendStyle(LegendStyle.AUTO);
    		break;
    	}
    	
    	switch(com_2.getPropertyAsInt(ComponentProperty.ESTILO_TEXTO_LEGENDA)){
    	case LEFTPERCENT:
    		chart.getLegend().setTextStyle(LegendTextStyle.LEFTPERCENT);
    		break;
    	case RIGHTPERCENT:
    		chart.getLegend().setTextStyle(LegendTextStyle.RIGHTPERCENT);
    		break;
    	case LEFTVALUE:
    		chart.getLegend().setTextStyle(LegendTextStyle.LEFTVALUE);
    		break;
    	case RIGHTVALUE:
    		chart.getLegend().setTextStyle(LegendTextStyle.RIGHTVALUE);
    		break;
    	case PERCENT:
    		chart.getLegend().setTextStyle(LegendTextStyle.PERCENT);
    		break;
    	case VALUE:
    		chart.getLegend().setTextStyle(LegendTextStyle.VALUE);
    		break;
    	case XVALUE:
    		chart.getLegend().setTextStyle(LegendTextStyle.XVALUE);
    		break;
    	case XANDPERCENT:
    		chart.getLegend().setTextStyle(LegendTextStyle.XANDPERCENT);
    		break;
    	case XANDVALUE:
    		chart.getLegend().setTextStyle(LegendTextStyle.XANDVALUE);
    		break;
    	case PLAIN:
    		chart.getLegend().setTextStyle(LegendTextStyle.PLAIN);
    		break;
    	default:
    		chart.getLegend().setTextStyle(LegendTextStyle.PLAIN);
    		break;
    	}
    	// Legend and background colors are changed only when the color lookup yields a non-empty
    	// value.
    	if(WFRAppearance.getColor(com_2.getProperty(ComponentProperty.COR_LEGENDA))!=null && !WFRAppearance.getColor(com_2.getProperty(ComponentProperty.COR_LEGENDA)).isEmpty()){
	    	Color color = Color.fromCode(WFRAppearance.getColor(com_2.getProperty(ComponentProperty.COR_LEGENDA)));
	    	chart.getLegend().setColor(color);
    	}
    	
    	if(WFRAppearance.getColor(com_2.getProperty(ComponentProperty.COR))!=null && !WFRAppearance.getColor(com_2.getProperty(ComponentProperty.COR)).isEmpty()){
	    	Color color = Color.fromCode(WFRAppearance.getColor(com_2.getProperty(ComponentProperty.COR)));
	    	chart.setBackColor(color);
    	}
    	
    	
    	// Unlike the other flags, this one goes through Boolean.parseBoolean, so only the text
    	// "true" in any case turns 3D on.
    	chart.getAspect().setView3D(Boolean.parseBoolean(com_2.getProperty(ComponentProperty.MOSTRAR_3D)));
    	// Perspective and rotation are fixed values; orthogonal angle, 3D depth percent and
    	// elevation come from properties.
    	chart.getAspect().setPerspective(0);
    	
    	chart.getAspect().setOrthogonal(com_2.getPropertyAsBool(ComponentProperty.ORTOGONAL));
    	chart.getAspect().setOrthoAngle(com_2.getPropertyAsInt(ComponentProperty.ANGULO_ORTOGONAL));
    	chart.getAspect().setRotation(360);
    	chart.getAspect().setChart3DPercent(com_2.getPropertyAsInt(ComponentProperty.PORCENTAGEM_3D));
    	chart.getAspect().setElevation(com_2.getPropertyAsInt(ComponentProperty.ELEVACAO));
    	chart.getAspect().setSmoothingMode(true);
    	
    	chart.getAxes().setVisible(com_2.getPropertyAsBool(ComponentProperty.MOSTRAR_EIXOS));

    }
    
    public String exportImageChart(){
    	
        String uid = RandomGUID.newGUID();
        (new File(WFRConfig.reportsGeneratedDir())).mkdirs();
        final File temp = new File(WFRConfig.reportsGeneratedDir() + File.separatorChar + uid + a.a(""));
    	final String tempFilePath = temp.getAbsolutePath();

        try {
            final ImageExport exp = chart.getExport().getImage();

            // Width comes from TAMANHO and height from ALTURA; a non-numeric value throws
            // NumberFormatException, which this method does not catch.
            exp.image(new Dimension(Integer.parseInt(com_2.getProperty(ComponentProperty.TAMANHO)),
            		Integer.parseInt(com_2.getProperty(ComponentProperty.ALTURA))));

            exp.getJPEG().save(tempFilePath);

        } catch (IOException e) {
        	// An IOException is only logged, and the GUID-based path is still returned.
        	logger.error(htmli.getUser(), sys.getCode(), e);
        }
        return a.a("")+uid+a.a("");
    	
    }
    

}
