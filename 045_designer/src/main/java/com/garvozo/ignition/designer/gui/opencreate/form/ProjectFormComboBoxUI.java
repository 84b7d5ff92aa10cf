/*
 * Styles a combo box with a carat-down arrow button, optionally padded 5px on its right, and a 5px
 * left inset before the displayed value.
 */
package com.garvozo.ignition.designer.gui.opencreate.form;

import com.garvozo.ignition.client.icons.VectorIcons;

import de.javasoft.syntheticaaddons.ui.SyntheticaComboBoxUI;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

public class ProjectFormComboBoxUI extends SyntheticaComboBoxUI {
    private JButton arrow;
    private Insets padLeft;

    /**
     * The arrow button is built once here and handed out by createArrowButton, so each call
     * returns the same button instance.
     */
    public ProjectFormComboBoxUI(boolean padArrow) {
        Icon arrowIcon = VectorIcons.get("carat-down");

        arrow = new JButton(arrowIcon);
        arrow.setOpaque(false);

        padLeft = new Insets(0, 5, 0, 0);

        if (padArrow) {
            arrow.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        } else {
            arrow.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    @Override
    protected JButton createArrowButton() {
        return arrow;
    }

    @Override
    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
        // padding is the inset field BasicComboBoxUI applies when painting the current value; it
        // is reset on every paint before delegating.
        padding = padLeft;
        super.paintCurrentValue(g, bounds, hasFocus);
    }
}
