/*
 * Wraps a JTextArea in a JIDE overlay that shows a grey hint label at the left edge while the area
 * is empty. A document listener hides the hint once text is inserted and shows it again when
 * deletions leave the area empty. A focus listener hides the hint on focus and restores it on
 * focus loss only if the area is still empty. setPlaceholderText can change the hint later.
 */
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.swing.DefaultOverlayable;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A JTextArea overlaid with a placeholder hint shown while it is empty.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class PlaceholderTextArea extends DefaultOverlayable {

    /**
     * The wrapped area; the text accessors and setEnabled delegate to it.
     */
    JTextArea textArea;

    JLabel hint;

    public PlaceholderTextArea(int rows, int columns, String placeholder) {
        this(new JTextArea(rows, columns), placeholder);
    }

    public PlaceholderTextArea(JTextArea field, String placeholder) {
        super(field);

        textArea = field;

        // if user types in to text area, hide the placeholder hint-
        // if there's no text, show the placeholder hint
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                // This fires even while the area has focus, so deleting all text brings the hint
                // back before focus is lost.
                if (textArea.getDocument().getLength() == 0) {
                    setOverlayVisible(true);
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (textArea.getDocument().getLength() > 0) {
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
                // Recomputed from the current length, because the document listener may have left
                // the hint in either state.
                setOverlayVisible(textArea.getDocument().getLength() == 0);
            }
        });

        // Kept as a field so that setPlaceholderText can change its text after construction.
        hint = new JLabel(placeholder);
        hint.setBorder(new EmptyBorder(0, 4, 0, 0));
        hint.setForeground(Color.GRAY);

        addOverlayComponent(hint, SwingConstants.WEST);
    }

    public void setPlaceholderText(String text) {
        hint.setText(text);
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // textArea is still null until the constructor assigns it, so a setEnabled arriving before
        // then reaches only the overlay.
        if (textArea != null) {
            textArea.setEnabled(enabled);
        }
    }
}
