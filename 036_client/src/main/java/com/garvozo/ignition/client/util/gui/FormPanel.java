/*
 * Lays out labels and fields as rows of two columns using SpringLayout. Each addPair call appends
 * one row and counts it. createForm must run after the last row is added, because it builds the
 * grid from that row count and the padding given to the constructor.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * A two-column layout JPanel.
 */
public class FormPanel extends JPanel {

    int padX;
    int padY;
    int initX;
    int initY;
    int rows = 0;
    int maxHeight = -1;
    int maxWidth = -1;
    SpringLayout layout;

    public FormPanel() {
        this(5, 5, 5, 5);
    }

    public FormPanel(int initX, int initY, int padX, int padY) {
        this.initX = initX;
        this.initY = initY;
        this.padX = padX;
        this.padY = padY;
        layout = new SpringLayout();
        setLayout(layout);
    }

    /**
     * For text labels, an EnableListener is also attached, so the label greys out whenever its
     * field is disabled.
     */
    public JLabel addPair(String name, JComponent comp) {
        JLabel label = new JLabel(name, SwingConstants.TRAILING);
        addPair(label, comp);
        new EnableListener(label, comp);
        return label;
    }

    /**
     * The maxHeight and maxWidth caps only touch the component's maximum size, and only for pairs
     * added after they were set. Each cap keeps the other dimension, so both can apply. A value of
     * zero or less leaves the maximum size unchanged.
     */
    public void addPair(JComponent label, JComponent comp) {
        if (label instanceof JLabel)
            ((JLabel) label).setLabelFor(comp);
        if (maxHeight > 0)
            comp.setMaximumSize(new Dimension(comp.getMaximumSize().width, maxHeight));
        if (maxWidth > 0)
            comp.setMaximumSize(new Dimension(maxWidth, comp.getMaximumSize().height));
        add(label);
        add(comp);
        rows++;
    }

    /**
     * Passes the row count, two columns, the initial offsets and the padding to
     * SpringUtilities.makeCompactGrid. Calling it before the rows are added would lay out fewer
     * rows than exist.
     */
    public void createForm() {
        SpringUtilities.makeCompactGrid(this, rows, 2, initX, initY, padX, padY);
    }

    /**
     * The listener is not kept in a field; the field's own listener list holds it. It copies the
     * field's current enabled state to the label on every "enabled" change.
     */
    private class EnableListener implements PropertyChangeListener {
        private JComponent label;
        private JComponent source;

        public EnableListener(JComponent label, JComponent source) {
            source.addPropertyChangeListener("enabled", this);
            this.label = label;
            this.source = source;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            label.setEnabled(source.isEnabled());
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int height) {
        this.maxHeight = height;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int width) {
        this.maxWidth = width;
    }
}
