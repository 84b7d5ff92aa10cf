/*
 * Swing button that paints its own flat background in one of three colours and swaps that colour
 * as the mouse enters, presses, releases and leaves. The four-colour constructor turns off the
 * look and feel's content fill and registers the button as its own mouse listener. paintComponent
 * then fills the whole bounds with the current background before the superclass draws text and
 * icon, so the mouse handlers only need to call setBackground.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class AntialiasButton extends JButton implements MouseListener {

    private Color defaultBackground = TypeUtilities.toColor("#47A9E6");
    private Color hoverBackground = TypeUtilities.toColor("#2E93D1");
    private Color activeBackground = TypeUtilities.toColor("#2B87C0");
       
    public AntialiasButton() {
        super();
    }

    public AntialiasButton(Action a) {
        super(a);
    }

    public AntialiasButton(Icon icon) {
        super(icon);
    }

    public AntialiasButton(String text, Icon icon) {
        super(text, icon);
    }

    public AntialiasButton(String text) {
        super(text);
    }

    /**
     * Only this constructor installs the colour swapping; buttons built with the other
     * constructors keep normal look and feel painting and never change colour on hover.
     */
    public AntialiasButton(String text, Color defaultBackground, Color hoverBackground, Color activeBackground) {
        super(text);

        this.defaultBackground = defaultBackground;
        this.activeBackground = activeBackground;
        this.hoverBackground = hoverBackground;


        this.setBackground(defaultBackground);
        this.setOpaque(false);
        this.setContentAreaFilled(false);
        this.setBorderPainted(true);
        this.addMouseListener(this);
    }

    /**
     * Antialiasing is set on the shared Graphics before both the background fill and the
     * superclass paint.
     */
    protected void paintComponent (Graphics g) {

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // With content fill off, the look and feel paints no background, so the current colour is
        // filled here.
        if (!isContentAreaFilled()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent (g);
    }


    public void mouseEntered(MouseEvent evt) {
        setBackground(hoverBackground);
    }

    public void mouseExited(MouseEvent evt) {
        setBackground(defaultBackground);
    }

    public void mouseClicked(MouseEvent evt) {
        setBackground(activeBackground);
    }

    /**
     * Pressing shows the active colour and releasing returns to the default one, even while the
     * pointer is still over the button.
     */
    public void mousePressed(MouseEvent evt) {
        setBackground(activeBackground);
    }

    public void mouseReleased(MouseEvent evt) {
        setBackground(defaultBackground);
    }

    public Color getDefaultBackground() {
        return defaultBackground;
    }

    /**
     * Unlike the hover and active setters, this one applies the new colour at once; the other two
     * only show on the next matching mouse event.
     */
    public void setDefaultBackground(Color defaultBackground) {
        this.defaultBackground = defaultBackground;
        setBackground(defaultBackground);
    }

    public Color getHoverBackground() {
        return hoverBackground;
    }

    public void setHoverBackground(Color hoverBackground) {
        this.hoverBackground = hoverBackground;
    }

    public Color getActiveBackground() {
        return activeBackground;
    }

    public void setActiveBackground(Color activeBackground) {
        this.activeBackground = activeBackground;
    }
}
