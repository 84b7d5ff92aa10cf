/*
 * A checkbox whose label is one of two strings, picked by its selected state. An item listener
 * recomputes the label through text() on every state change.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * A checkbox that changes its text based on the checked status. Defaults to "true" and "false".
 *
 */
public class SelfDescribingCheckBox extends JCheckBox {
    String trueText;
    String falseText;

    public SelfDescribingCheckBox(boolean selected) {
        this(selected, Boolean.toString(true), Boolean.toString(false));
    }

    public SelfDescribingCheckBox(boolean selected, String trueText, String falseText){
        // Starts with empty text, and the real label is set only after both strings are stored,
        // because text() reads them.
        super("",selected);
        this.trueText = trueText;
        this.falseText = falseText;
        setText(text());
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setText(text());
            }
        });
    }

    private String text(){
        return (isSelected() ? trueText : falseText);
    }

    /**
     * Replaces both strings and refreshes the label at once. A plain inherited setText(String)
     * would be overwritten at the next toggle.
     */
    public void setText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        setText(text());
    }
}
