/*
 * Text field that selects all text on focus and fires a "text" property change on every document
 * insert, removal or attribute change.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextField extends JTextField {

    public TextField() {
        addFocusListener(new SelectAllOnFocusListener());

        getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                // The null old value keeps the event from being suppressed as an unchanged value.
                firePropertyChange("text", null, getText());
            }

            public void insertUpdate(DocumentEvent e) {
                firePropertyChange("text", null, getText());
            }

            public void removeUpdate(DocumentEvent e) {
                firePropertyChange("text", null, getText());
            }
        });
    }


}
