/*
 * Wraps a single-line JTextField in a JIDE overlay that shows a grey hint label at the left edge
 * while the field is empty. Inserting text hides the hint, and deleting back to empty shows it
 * again. Gaining focus hides the hint, and losing focus shows it only if no text remains.
 */
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.swing.DefaultOverlayable;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A JTextField overlaid with a placeholder hint shown while it is empty.
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
public class PlaceholderTextField extends DefaultOverlayable {

    // The wrapped field; the text accessors and setEnabled pass through to it.
    JTextField textField;

    public PlaceholderTextField(int columns, String placeholder) {
        this(new JTextField(columns), placeholder);
    }

    public PlaceholderTextField(JTextField field, String placeholder) {
        super(field);

        textField = field;

        // if user types in to text field, hide the placeholder hint-
        // if there's no text, show the placeholder hint
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                // Runs even while the field is focused, so clearing the text brings the hint back
                // at once.
                if (textField.getDocument().getLength() == 0) {
                    setOverlayVisible(true);
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (textField.getDocument().getLength() > 0) {
                    setOverlayVisible(false);
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });

        field.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                setOverlayVisible(false);
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Decided from the current length, whatever state the document listener last left
                // the hint in.
                setOverlayVisible(textField.getDocument().getLength() == 0);
            }
        });

        // A local here rather than a field, so the hint text is fixed once the constructor
        // returns.
        JLabel hint = new JLabel(placeholder);
        hint.setBorder(new EmptyBorder(0, 4, 0, 0));
        hint.setForeground(Color.GRAY);

        addOverlayComponent(hint, SwingConstants.WEST);
    }

    public JTextField getTextField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Null until the constructor assigns it, so a setEnabled arriving before then reaches only
        // the overlay.
        if (textField != null) {
            textField.setEnabled(enabled);
        }
    }
}
