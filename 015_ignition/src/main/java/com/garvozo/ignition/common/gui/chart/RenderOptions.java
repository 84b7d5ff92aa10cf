package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.util.LogUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLine3DRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.ui.TextAnchor;
import org.jfree.util.UnitType;

/**
 * The Renderer tells us what to draw. It has a whole slew of methods
 * to help do it, but they're all about super-detailed control. We don't have that
 * much control, so the majority of methods aren't much use.
 * RenderOptions' job is to make a renderer, and deal with keeping attributes
 * where they can be found. The renderer is created afresh on every call.
 */
public abstract class RenderOptions implements ChartConstants{
	final int style;	
	
	/**
	 * Map a style integer to an appropriate Renderer instance.
	 * This static method exists because having some code that can
	 * map the integer styles directly back to renderers is useful. 
	 * @param opt - The options to create a renderer for. 
	 * @return - The appropriate Renderer instance.
	 */
	public static XYItemRenderer createRenderer(RenderOptions opt){
		// sr stays non-null only for the shape styles 6 and 7, and it alone gets per-series shape
		// filling below.
		StandardXYItemRenderer sr = null;
		XYItemRenderer result;
		switch(opt.getStyle()){
			case 0:
				result = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
				break;
			case 1:
				// With RELATIVE units the gap threshold is a multiple of the average x spacing, so
				// 3.0 means a gap over three times the usual step breaks the line.
				result = new StandardXYItemRenderer(StandardXYItemRenderer.DISCONTINUOUS_LINES);
				((StandardXYItemRenderer)result).setGapThresholdType(UnitType.RELATIVE);
				((StandardXYItemRenderer)result).setGapThreshold(opt.getGapThreshold());
				break;

			case 2:
				XYLine3DRenderer r3d = new XYLine3DRenderer();
				r3d.setBaseShapesVisible(false);
				r3d.setXOffset(opt.getxOffset3D());
				r3d.setYOffset(opt.getyOffset3D());
				result = r3d;
				break;
			case 3:
				result = new XYAreaRenderer();
				break;
			case 4:
				result = new IgnitionStepRenderer();
				break;
			case 5:
				result = new XYStepAreaRenderer();
				break;
			case 6:
				sr = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES);
				result = sr;
				break;
			case 7:
				sr = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES);
				result = sr;
				break;
			case 8:
				result = new XYDotRenderer();
				break;
			case 9:
				result = new XYBarRenderer(opt.getBarMargin());
				((XYBarRenderer)result).setBarPainter(new StandardXYBarPainter());
				break;
			case 10:
				result = new XYBarRenderer(opt.getBarMargin());
				((XYBarRenderer)result).setBarPainter(new NoShadowXYBarRenderer());
				break;
			default:
				// An unknown style number is logged and drawn as plain lines rather than failing.
				LogUtil.getLogger("RenderOptions").warnf(
					"Unknown render style: %s", opt.getStyle());
				result = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
		}
		
		//->Now, ensure that all the series that can be set up, are set up. 
		for(int i=0; i< opt.getSeriesCount(); i += 1){
			//Set series color.
			Color paint = opt.getSeriesColor(i);
			((AbstractRenderer)result).setSeriesPaint(i, paint);
			
			//set the series dash pattern
			Stroke stroke;
			String dash = opt.getSeriesDashString(i);
			float weight = opt.getSeriesLineWeight(i);
			// A null or empty dash string gives a solid stroke of the given weight.
			if(dash != null && !dash.isEmpty()){
				float[] pattern = null;
				try{
					// A bad pattern leaves pattern null after the warning, so the BasicStroke
					// below is built solid.
					pattern = parseDashPattern(dash);
				}catch(NumberFormatException nfe){
					LogUtil.getLogger("RenderOptions").warn(
						"Error setting line dash pattern. " +
						"Pattern '"+dash+"' contains non-numbers.");
				}

				// The miter limit of 10 is the minimum the stroke accepts alongside JOIN_MITER.
				stroke = new BasicStroke(weight, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER, 10, pattern, 0);
				//In some renderers, a dashed line isn't "auto" set to be a dashed line,
				//so the series line has to be drawn as a path.
				if(result instanceof StandardXYItemRenderer)
					((StandardXYItemRenderer)result).setDrawSeriesLineAsPath(true);					
				else if (result instanceof XYLine3DRenderer 
						|| result instanceof IgnitionStepRenderer)
					((XYLineAndShapeRenderer)result).setDrawSeriesLineAsPath(true);
			}else{
				stroke = new BasicStroke(weight);
			}
			((AbstractRenderer)result).setSeriesStroke(i, stroke);
			
			//Set up shape
			int shape = opt.getSeriesShape(i);
			// Out-of-range shape indexes are clamped to the ends of SHAPE_LIST rather than
			// throwing.
			if(shape < 0){
				shape = 0;
			}else if(shape >= SHAPE_LIST.length){
				shape = SHAPE_LIST.length - 1;
			}
			((AbstractRenderer)result).setSeriesShape(i, SHAPE_LIST[shape]);
			
			// The rest is renderer dependant stuff. 
			// It is checked by instance, not style number.
						
			//Dot Renderer: Set the dot height/width from the line weight			
			if(result instanceof XYDotRenderer){
				((XYDotRenderer)result).setDotHeight(Math.round(weight));
				((XYDotRenderer)result).setDotWidth(Math.round(weight));
			}
			
			//Bar Chart: Enable series labels.
			boolean showLabels =  opt.isSeriesBarLabelsVisible(i);
			// The label generator and visibility are set on the renderer as a whole, so once any
			// series turns labels on the whole renderer shows them.
			if(result instanceof XYBarRenderer && showLabels){
				((XYBarRenderer)result).setBaseItemLabelGenerator(
					new StandardXYItemLabelGenerator());
				
				((AbstractRenderer)result).setSeriesPositiveItemLabelPosition(i, 
					new ItemLabelPosition(
						ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER));
				
				((AbstractRenderer)result).setBaseItemLabelsVisible(true);
			}
			
			//StandardXYItemRenderer: Fill the shapes				
			if(sr != null){
				// Filling shapes applies only to StandardXYItemRenderer cases, tracked through sr.
				sr.setSeriesShapesFilled(i, opt.isSeriesFillShape(i));
			}
		}
		return result;
	}
	
	
	//Taking care of customizable dash patterns
	/**
	 * Attempt to parse a dash pattern string into an array of floating 
	 * point values, suitable for use with a BasicStroke. Values should be separated with spaces, commas,
	 * or dashes. 
	 * @param pattern - The dash pattern string.
	 * @return - An array of floats containing the dash pattern (in PostScript style). Null if fewer than two values were found. 
	 * @throws NumberFormatException if any substring of it cannot be parsed into a number. 
	 */
	public static float[] parseDashPattern(String pattern)throws NumberFormatException{
		// Spaces, commas and dashes all split values, so "5-3", "5,3" and "5 3" all give {5, 3}; a
		// minus sign can never mark a negative number.
		StringTokenizer tok = new StringTokenizer(pattern, ", -", false);
		ArrayList<Float> list = new ArrayList<Float>(5);
		
		while(tok.hasMoreTokens()){
			String nextNum = tok.nextToken();
			// A token that is not a number throws NumberFormatException out of this method.
			Float nextVal = Float.valueOf(nextNum);
			list.add(nextVal);
		}
		// One value alone is not a usable dash pattern, so null is returned unless at least two
		// values were read.
		if(list.size() > 1){
			float[] vals = new float[list.size()];
			for(int i=0; i< list.size(); i+=1)
				vals[i] = list.get(i).floatValue();
			return vals;
		}
		return null;	//pattern was empty or only had one element
	}

	/**
	 * Defaults used unless a caller sets them before createRenderer; the renderer reads them once
	 * when built.
	 */
	double gapThreshold = 3.0d,				//Gap Threshold
			   xOffset3D = 6.0d,       			//3D Line X Offset
			   yOffset3D = 4.0d,		   		//3D Line Y Offset
			   barMargin = 0.1d;				//Bar Margins 

	public RenderOptions(int style){
		this.style = style;
	}
	
	
	protected abstract int getSeriesCount();
	protected abstract Color getSeriesColor(int seriesIndex);
	protected abstract String getSeriesDashString(int seriesIndex);
	protected abstract float getSeriesLineWeight(int seriesIndex);
	protected abstract int getSeriesShape(int seriesIndex);
	protected abstract boolean isSeriesBarLabelsVisible(int seriesIndex);
	protected abstract boolean isSeriesFillShape(int seriesIndex);
	
	public int getStyle() {
		return style;
	}
	public double getGapThreshold() {
		return gapThreshold;
	}
	public void setGapThreshold(double gapThreshold) {
		this.gapThreshold = gapThreshold;
	}
	public double getxOffset3D() {
		return xOffset3D;
	}
	public void setxOffset3D(double xOffset3D) {
		this.xOffset3D = xOffset3D;
	}
	public double getyOffset3D() {
		return yOffset3D;
	}
	public void setyOffset3D(double yOffset3D) {
		this.yOffset3D = yOffset3D;
	}
	public double getBarMargin() {
		return barMargin;
	}
	public void setBarMargin(double barMargin) {
		this.barMargin = barMargin;
	}
}
