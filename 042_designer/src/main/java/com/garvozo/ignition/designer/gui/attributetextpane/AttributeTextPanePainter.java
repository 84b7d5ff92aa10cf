/*
 * A callback that draws extra decoration for one text run, given its view and attributes.
 */
package com.garvozo.ignition.designer.gui.attributetextpane;

import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.text.AttributeSet;

public interface AttributeTextPanePainter {
    void paint(AttributeTextPaneLabelView view, AttributeSet attributes, Graphics2D g2, Shape s);
}
