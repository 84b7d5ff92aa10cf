package com.garvozo.ignition.designer.db.namedquery.components;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * A panel to display the description of the currently selected query. This panel's visibility state
 * will be toggled depending on whether or not the description is empty.
 */
public class NamedQueryDescriptionPanel extends JPanel {
    private JTextArea descriptionArea;

    public NamedQueryDescriptionPanel() {
        super(new MigLayout("ins 0"));

        descriptionArea = new JTextArea();
        descriptionArea.setEditable(false);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);

        JScrollPane pane = new JScrollPane(descriptionArea);

        add(HeaderLabel.forKey("NamedQuery.Description"), "wrap");
        // The height stays between 25 and 100 pixels, and longer descriptions scroll.
        add(pane, "gapleft 2px, hmin 25px, hmax 100px, push, grow");
    }

    public void updateDisplay(NamedQuery query) {
        // A null query is treated the same as an empty description, so the panel hides instead of
        // failing.
        String desc = (query == null) ? "" : query.getDescription();
        if (StringUtils.isEmpty(desc)) {
            setVisible(false);
        } else {
            setVisible(true);
            descriptionArea.setText(desc);
        }
    }
}
