/*
 * Panel that shows tip text with a lightbulb icon and a close button inside a rounded balloon
 * whose pointer sits on its top or bottom edge. The constructor reserves ten extra pixels on the
 * pointer's side through the layout insets. paintComponent rebuilds the outline from the panel's
 * inner area on each paint and draws the pointer into that reserved strip. Pressing the close
 * button only hides the panel.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class BalloonTipLabel extends JPanel {
	
    Stroke stroke = new BasicStroke(1f);
    JLabel tipLabel;
    int position = SwingConstants.BOTTOM;
    /**
     * Reused by every paint as the target of the inner-area calculation, so no new rectangle is
     * made after the first.
     */
    Rectangle r;
    private int topReveal, bottomReveal;
    
    public BalloonTipLabel(String tip){
    	this(tip, SwingConstants.TOP);
    }

    public BalloonTipLabel(String tip, int position) {

        this.position = position;
        
        // A position that is neither TOP nor BOTTOM leaves both reveals at zero, so no space is
        // reserved and no pointer is drawn.
        topReveal = (position == SwingConstants.TOP ? 10 : 0);
        bottomReveal = (position == SwingConstants.BOTTOM ? 10 : 0);
        
        // For TOP this gives insets of 12, 2, 2 and 2 pixels (top, left, bottom, right), keeping
        // the label and button below the pointer strip.
        setLayout(new MigLayout("ins 2+"+topReveal+" 2 2+"+bottomReveal+" 2", "[grow][]", "[pref]"));
        
        tipLabel = new JLabel(tip, new ImageIcon(getClass().getResource("lightbulb_on.png")), SwingConstants.CENTER);
        tipLabel.setVerticalTextPosition(SwingUtilities.TOP);
        
        // Not opaque, so what lies behind shows around the balloon; the background colour is only
        // used to fill the balloon shape.
        setOpaque(false);
        setBackground(TypeUtilities.toColor("Ivory"));
        
        JButton closeButton = new JButton();
        closeButton.setMargin(new Insets(1,1,1,1));
        closeButton.setIcon(new ImageIcon(getClass().getResource("close_x_empty.png")));
        closeButton.setRolloverIcon(new ImageIcon(getClass().getResource("close_x_full.png")));
        closeButton.setOpaque(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorderPainted(false);
        closeButton.setFocusable(false);
        closeButton.setToolTipText(BundleUtil.get().getString("BaloonTipLabel.CloseTooltip"));
        
        closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides rather than removes the panel, so a caller can show it again with
				// setVisible(true).
				setVisible(false);
			}
		});
        
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        
        add(tipLabel, "cell 0 0,growx,gapx 5 5,gapy 5 5");
        add(closeButton, "cell 1 0,aligny top");

    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        
        r = SwingUtilities.calculateInnerArea(this, r);
        
        int rad = 4;
        // The pointer starts a fifth of the way along; for an inner width of 200, s is 40, and a
        // top pointer runs from x + 40 up to its tip at x + 60 and back down at x + 55.
        int s = Math.round(0.2f * r.width);
        GeneralPath baloon = new GeneralPath();
        baloon.moveTo(r.x + rad, r.y+topReveal);
        if (position == SwingConstants.TOP) {
            baloon.lineTo(r.x + s, r.y+topReveal);
            baloon.lineTo(r.x + s + 20, r.y);
            baloon.lineTo(r.x + s + 15, r.y+topReveal);
        }       
        baloon.lineTo(r.x + r.width - rad, r.y+topReveal);
        baloon.quadTo(r.x + r.width, r.y+topReveal, r.x + r.width, r.y + rad+topReveal);        
        baloon.lineTo(r.x + r.width, r.y + r.height - bottomReveal - rad);
        baloon.quadTo(r.x + r.width, r.y + r.height - bottomReveal, r.x + r.width - rad, r.y + r.height - bottomReveal);        
        // The bottom pointer leans the other way: it leaves the body at x + s + 15, reaches its
        // tip at x + s - 5 and rejoins at x + s.
        if (position == SwingConstants.BOTTOM) {
            baloon.lineTo(r.x + s + 15, r.y + r.height-10);
            baloon.lineTo(r.x + s - 5, r.y + r.height);
            baloon.lineTo(r.x + s, r.y + r.height-10);
        }       
        baloon.lineTo(r.x + rad, r.y + r.height-bottomReveal);
        baloon.quadTo(r.x, r.y + r.height-bottomReveal, r.x, r.y + r.height - bottomReveal-rad);        
        baloon.lineTo(r.x, r.y + rad+topReveal);
        baloon.quadTo(r.x, r.y+topReveal, r.x + rad, r.y+topReveal);
        baloon.closePath();
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        
        // The body is filled before the one-pixel dark grey outline is drawn, so the outline stays
        // visible.
        g.setColor(getBackground());
        g.fill(baloon);
        g.setStroke(stroke);
        g.setColor(Color.DARK_GRAY);
        g.draw(baloon);     
        
    }
    
    public String getText() {
    	return tipLabel.getText();
    }
    
    public void setText(String text) {
    	tipLabel.setText(text);
    }
    
}
