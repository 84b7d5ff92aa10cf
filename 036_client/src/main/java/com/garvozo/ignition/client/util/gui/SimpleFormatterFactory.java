/*
 * A formatter factory that returns the one formatter given at construction to every
 * JFormattedTextField that asks, whatever field is passed in.
 */
package com.garvozo.ignition.client.util.gui;

import javax.swing.JFormattedTextField;

/**
 * Factory for single formatters.
 *
 */
public class SimpleFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {

    JFormattedTextField.AbstractFormatter formatter;

    public SimpleFormatterFactory(JFormattedTextField.AbstractFormatter formatter){
        this.formatter = formatter;
    }

    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
        return formatter;
    }
}
