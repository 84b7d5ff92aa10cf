/*
 * A text-run view that, after normal text painting, passes the run's attributes and allocated
 * shape to each painter in list order, so painters draw over the text. The graphics object is cast
 * to Graphics2D for them.
 */
package com.garvozo.ignition.designer.gui.attributetextpane;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.List;

import javax.swing.text.Element;
import javax.swing.text.LabelView;

public class AttributeTextPaneLabelView extends LabelView {

    private final List<AttributeTextPanePainter> painters;

    public AttributeTextPaneLabelView(Element element, List<AttributeTextPanePainter> painters) {
        super(element);
        this.painters = painters;
    }

    @Override
    public void paint(Graphics g, Shape s) {
        super.paint(g, s);
        Graphics2D g2 = (Graphics2D)g;
        var attrs = getAttributes();

        for (AttributeTextPanePainter painter : painters) {
            painter.paint(this, attrs, g2, s);
        }
    }
}
