/*
 * Builds a panel that centres a 16 pt message, with an optional 10 pt centre-aligned description
 * on a second row 12 px below.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Utility class which provides a simple centered message panel with optional description text.
 */
public class MessagePanel extends JPanel {

    public MessagePanel(String messageText, String descriptionText) {
        setLayout(new MigLayout("ins 0, al 50% 50%", "", "[]12[]"));

        JLabel message = new JLabel(messageText);
        message.setFont(message.getFont().deriveFont(16f));
        message.setForeground(IgnitionLookAndFeel.Colors.Base800);

        JLabel description = new JLabel("<html><p style='text-align:center;'>%s</p>".formatted(descriptionText));
        description.setFont(description.getFont().deriveFont(10f));
        description.setForeground(IgnitionLookAndFeel.Colors.Base800);

        add(message, "wrap");
        // The description label is always built but only added when its text is non-empty, so a
        // null or empty description leaves just the message.
        if (descriptionText != null && !descriptionText.isEmpty()) {
            add(description, "ax 50%");
        }
    }


}
