// Stand-in for com.jidesoft.margin.MarginArea (JIDE, commercial, no registry serves it): the margins beside a text, side by side.
package com.jidesoft.margin;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Component;
import java.awt.Dimension;

/**
 * Holds the {@link Margin}s of a text side by side, as tall as the text they describe.
 */
public class MarginArea extends JPanel {

    private final JComponent text;

    /**
     * @param text the component whose rows the margins describe
     */
    public MarginArea(JComponent text) {
        this.text = text;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);
    }

    public void addMarginComponent(Margin margin) {
        add((Component) margin);
        revalidate();
    }

    public void addMarginComponent(int index, Margin margin) {
        add((Component) margin, index);
        revalidate();
    }

    public void removeMarginComponent(Margin margin) {
        remove((Component) margin);
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(d.width, text.getPreferredSize().height);
    }
}
