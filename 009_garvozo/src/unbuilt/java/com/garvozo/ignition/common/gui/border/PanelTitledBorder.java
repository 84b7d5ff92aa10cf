/*
 * Paints a titled panel frame: a title bar filled with a gradient or plain mainColor, a one-pixel
 * outline, and a fading shadow along the right and bottom edges. The title text is drawn by an
 * internal JLabel that is never added to any component and serves only as a renderer. Every title
 * setter goes through updateLabel, which copies the title state into the label and recomputes the
 * shared insets from the label's preferred height. setMainColor and setShadowSize rebuild the
 * derived gradient and shadow colours.
 */
package com.garvozo.ignition.common.gui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * A shaded titled border with a gradient title bar and a drop shadow.
 */
public class PanelTitledBorder extends TitledBorder {

	/**
	 * The title gradient goes from the bottom of the title area in the color
	 * mainColor to the top of the title area in a translucent mainColor
	 */
	public static final int STYLE_SN = 0;
	/**
	 * The title gradient goes from the left edge of the component to the right
	 * edge of the component
	 */
	public static final int STYLE_WE = 1;
	/**
	 * The title gradient goes from the top of the title area in the color 
	 * mainColor to the bottom of the title area in a translucent mainColor
	 */
	public static final int STYLE_NS = 2;
	/**
	 * The title gradient goes from the right edge of the component to the left
	 * edge of the component
	 */
	public static final int STYLE_EW = 3;
	/**
	 * This is a style where the whole title bar is just the mainColor. 
	 */
	public static final int STYLE_PLAIN = 4;
	
	/**
	 * The vertical gap is added above and below the label, so it counts twice toward the top
	 * inset.
	 */
	private int vGap = 2;
	private int hGap = 4;
	/**
	 * This is the width in pixels of the right and bottom shadow strips, and also the number of
	 * shadow colours.
	 */
	private int shadowSize = 3;
	private Color mainColor;
	/**
	 * Always mainColor at alpha 102, which is 40% opacity, set by setMainColor.
	 */
	private Color gradientColor;
	private Color background;
	private JLabel label;
	/**
	 * getBorderInsets(Component) returns this one mutable instance itself, not a copy.
	 */
	private Insets insets;
	/**
	 * Values outside STYLE_SN to STYLE_EW paint a plain mainColor bar.
	 */
	private int style = STYLE_SN;
	private Color[] shadowColors;
	
	public PanelTitledBorder() {
		this(new Color(0x727D82), new Color(0xeeece8), "Title");
	}
	
	public PanelTitledBorder(Color mainColor, Color background, String title) {
		super(title);
		this.background = background;
		// The label is still null at this point, so these setters' updateLabel calls do nothing,
		// and the label is configured by hand below.
		setTitleColor(Color.white);
		Font f = getTitleFont();
		if(f != null) {
			f = f.deriveFont(Font.BOLD);
			setTitleFont(f);
		}
		label = new JLabel(title);
		label.setFont(getTitleFont());
		label.setForeground(getTitleColor());
		label.setHorizontalAlignment(getLabelifiedJustification());
		// This also derives gradientColor and the shadow colours from the new main colour.
		setMainColor(mainColor);
		
		insets = new Insets(25, 1, shadowSize + 1, shadowSize + 1);
		// The placeholder top of 25 is replaced by the label height plus both vertical gaps.
		insets.top = label.getPreferredSize().height + vGap*2;
		
		updateShadowColors();
	}
	
	/**
	 * Keeps the RGB bits and replaces the alpha byte with i; for example, i = 102 yields 40%
	 * opacity.
	 */
	static Color alpha(Color c, int i) {
		return new Color((i << 24) | (0xffffff & c.getRGB()), true);
	}

	public boolean isBorderOpaque() {
		// The border reports itself opaque only when the background colour has full alpha.
		return background.getAlpha() == 255;
	}
	
	/**
	 * Converts TitledBorder justification constants to the SwingConstants alignment the JLabel
	 * expects. Any other value, including the default justification, becomes LEADING.
	 */
	private int getLabelifiedJustification() {
		switch(getTitleJustification()) {
			case CENTER: return SwingConstants.CENTER;
			case LEADING: return SwingConstants.LEADING;
			case LEFT: return SwingConstants.LEFT;
			case RIGHT: return SwingConstants.RIGHT;
			case TRAILING: return SwingConstants.TRAILING;
			default: return SwingConstants.LEADING;
		}
	}
	
	public String toString() {
		return "PanelTitledBorder";
	}
	
	public void setTitle(String title) {
		super.setTitle(title);
		updateLabel();
	}
	
	public void setTitleColor(Color titleColor) {
		super.setTitleColor(titleColor);
		updateLabel();
	}
	
	public void setTitleFont(Font titleFont) {
		super.setTitleFont(titleFont);
		updateLabel();
	}
	
	public void setTitleJustification(int titleJustification) {
		super.setTitleJustification(titleJustification);
		updateLabel();
	}
	
	public Insets getBorderInsets(Component c) {
		return insets;
	}

	/**
	 * Fills in the caller's Insets object instead of handing out the shared one.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		 insets.bottom = this.insets.bottom;
		 insets.left = this.insets.left;
		 insets.right = this.insets.right;
		 insets.top = this.insets.top;
		 return insets;
	}

	public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
		Graphics2D g = (Graphics2D)graphics;

		// N and W are the same top-left corner. S lies on the last row of the title bar, and E
		// lies at the right edge just inside the shadow strip.
		Point2D N = new Point2D.Float(x, y);
		Point2D S = new Point2D.Float(x, y + insets.top - 1);
		Point2D W = N; 
		Point2D E = new Point2D.Float(x + width - shadowSize - 1, y);

		Paint paint = null;
		switch(style) {
			case STYLE_SN: paint = new GradientPaint(S, mainColor, N, gradientColor); break;
			case STYLE_WE: paint = new GradientPaint(W, mainColor, E, gradientColor); break;
			case STYLE_NS: paint = new GradientPaint(N, mainColor, S, gradientColor); break;
			case STYLE_EW: paint = new GradientPaint(E, mainColor, W, gradientColor); break;
			default: 
		}
		
		// Covers STYLE_PLAIN and any unknown style.
		if(paint == null)
			paint = mainColor;
		
		// Filling with the background first means a translucent gradient blends over the
		// background rather than over whatever lies beneath.
		g.setPaint(background);
		g.fillRect(x, y, width - 1 - shadowSize, insets.top);
		
		g.setPaint(paint);
		g.fillRect(x, y, width - 1 - shadowSize, insets.top);
		
		// Drawing the outline and divider in the background colour first lets a translucent
		// mainColor composite over the background.
		g.setColor(background);
		g.drawRect(x, y, width - 1 - shadowSize, height - 1 - shadowSize);
		g.drawLine(x, (y + insets.top - 1), x + width - 1 - shadowSize, (y + insets.top - 1));
		
		g.setColor(mainColor);
		g.drawRect(x, y, width - 1 - shadowSize, height - 1 - shadowSize);
		g.drawLine(x, (y + insets.top - 1), x + width - 1 - shadowSize, (y + insets.top - 1));
		
		// Clears the shadow strips to the background before the translucent shadow lines are
		// layered on top.
		g.setColor(background);
		g.fillRect(x, y + height - shadowSize, width - 1, shadowSize);
		g.fillRect(x + width - shadowSize, y, shadowSize, height - 1);
		
		// Line i is offset i pixels outward and uses shadowColors[i]. With a shadowSize of 3, the
		// alphas are 191, 128 and 64, so the shadow fades away from the panel.
		for(int i = 0; i < shadowColors.length; i++) {
			g.setColor(shadowColors[i]);
			g.drawLine(x + i + 1, y + height - shadowSize + i, x + width - shadowSize + i, y + height - shadowSize + i);
			g.drawLine(x + width - shadowSize + i, y + i+1, x + width - shadowSize + i, y + height - shadowSize + i - 1);
		}
		
		
		// Moves the origin so the label paints at its own (0, 0). The matching translate
		// afterwards restores the shared Graphics for later painting.
		g.translate(x + hGap, y + vGap);
		// The label width excludes the horizontal gaps on both sides and the shadow strip.
		label.setBounds(0, 0, width - hGap*2 - shadowSize, insets.top - vGap*2);
		label.paint(g);
		g.translate(-(hGap + x), -(vGap + y));
	}
	
	private void updateLabel() {
		// This is null the first time updateLabel is called
		if(label != null) {
			label.setText(getTitle());
			label.setFont(getTitleFont());
			label.setForeground(getTitleColor());
			label.setHorizontalAlignment(getLabelifiedJustification());
			
			updateInsets();
		}
	}
	
	/**
	 * The top inset follows the label's preferred height. Left, bottom and right are fixed at one
	 * pixel plus the shadow size where it applies.
	 */
	private void updateInsets() {
		insets.left = 1;
		insets.bottom = shadowSize + 1;
		insets.right = shadowSize + 1;
		insets.top = label.getPreferredSize().height + vGap*2;
	}
	
	/**
	 * Alpha falls linearly as (shadowSize - i) / (shadowSize + 1) of 255, so even the innermost
	 * line is not fully opaque.
	 */
	private void updateShadowColors() {
		shadowColors = new Color[shadowSize];
		
		float total = shadowSize + 1;
		for(int i = 0; i < shadowSize; i++) {
			float pct = (float)(shadowSize - i)/total;
			shadowColors[i] = alpha(mainColor, Math.round(pct*255));
		}
	}
	
	/**
	 * Falls back to the look-and-feel TitledBorder font when no font has been set.
	 */
	public Font getTitleFont() {
		Font f = titleFont;
		if(f == null)
			f = UIManager.getFont("TitledBorder.font");
		return f;
	}

	public int getHGap() {
		return hGap;
	}

	public void setHGap(int gap) {
		hGap = gap;
	}

	public Color getMainColor() {
		return mainColor;
	}

	public void setMainColor(Color mainColor) {
		this.mainColor = mainColor;
		gradientColor = alpha(mainColor, 102);
		updateShadowColors();
	}

	public int getShadowSize() {
		return shadowSize;
	}

	public void setShadowSize(int shadowSize) {
		this.shadowSize = shadowSize;
		updateShadowColors();
	}

	public int getVGap() {
		return vGap;
	}

	/**
	 * Recomputes the insets, because the gap changes the height of the title bar.
	 */
	public void setVGap(int gap) {
		vGap = gap;
		updateInsets();
	}
	
	public int getStyle() {
		return style;
	}

	/**
	 * The style is not validated; unknown values paint the plain bar.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	public Color getBackground() {
		return background;
	}

	/**
	 * The background is also used for the clear, outline and shadow underlay passes in
	 * paintBorder, and it decides isBorderOpaque.
	 */
	public void setBackground(Color background) {
		this.background = background;
	}
}
