package com.garvozo.ignition.designer.concurrency.ui.animation;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 *  A container that paints the background of its inner component itself, so the
 *  rendering of that background can be controlled precisely.
 */
public class FadeContainer extends JPanel {

    private JComponent innerComponent;

    public FadeContainer(JComponent component) {

        setLayout(new MigLayout("ins 0, hidemode 3"));
        setOpaque(false);

        component.setOpaque(false);
        innerComponent = component;
        add(innerComponent);
    }

    /**
     * Fills only the inner component's bounds with its background color; the inner component is
     * made non-opaque so this fill is the only background drawn, and a partly transparent color
     * blends with what lies behind.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
       g.setColor(innerComponent.getBackground());
       Rectangle rect = innerComponent.getBounds();
       g.fillRect(rect.x, rect.y, rect.width , rect.height);
    }
}
