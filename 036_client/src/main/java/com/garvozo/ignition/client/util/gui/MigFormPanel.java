/*
 * Lays out label and component pairs in a two-column MigLayout with zero insets, wrapping after
 * every second cell so each append fills one row; the second column fills and grows to take extra
 * width.
 */
package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MigFormPanel extends JPanel {

    protected String defaultLabelMig = "";
    protected String defaultComponentMig = "";


    public MigFormPanel() {
        super(new MigLayout("ins 0, wrap 2, fillx", "[][fill, grow]"));
    }

    public void append(String label, JComponent component) {
        add(new JLabel(label), defaultLabelMig);
        add(component, defaultComponentMig);
    }

    public void append(String label, JComponent component, String migConstraints) {
        add(new JLabel(label));
        add(component, migConstraints);
    }


}
