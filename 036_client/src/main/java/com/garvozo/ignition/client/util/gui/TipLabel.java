/*
 * Panel wrapping a single centered JLabel that shows tip text above a lightbulb icon loaded from a
 * resource next to this class, on an opaque white background inside a light gray line border with
 * a one-pixel inset. getText and setText pass straight through to that inner label, so the panel
 * holds no text of its own.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A chunky-looking label with an embedded idea lightbulb.
 */
@Deprecated
public class TipLabel extends JPanel {

    JLabel tipLabel;

    public TipLabel(String tip) {
        super(new FlowLayout(FlowLayout.CENTER));
        tipLabel = new JLabel(tip, new ImageIcon(getClass().getResource("lightbulb_on.png")), JLabel.CENTER);
        tipLabel.setVerticalTextPosition(JLabel.TOP);
        tipLabel.setOpaque(true);
        tipLabel.setBackground(Color.white);
        tipLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        add(tipLabel);
    }

    public String getText() {
        return tipLabel.getText();
    }

    public void setText(String text) {
        tipLabel.setText(text);
    }
}
