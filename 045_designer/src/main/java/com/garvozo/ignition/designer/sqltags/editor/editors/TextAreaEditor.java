/*
 * Edits one string tag property in a wrapping multi-line text area inside a scroll pane. init
 * loads the property, shown as empty text when null, and records it as baseline. Each document
 * change fires a state change, commit writes the text back and resets the baseline, and
 * isValueModified compares the text against it.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class TextAreaEditor extends AbstractDirectTagPropEditor {

	int rows;
	int cols;
	JTextArea field;
	String initialValue;
	
	/**
	 * Uses null label and border keys.
	 */
	public TextAreaEditor(TagProp prop, int rows, int cols) {
		this(null, null, prop, rows, cols);
	}
	
	public TextAreaEditor(String labelKey, String borderKey, TagProp prop, int rows, int cols) {
		super(labelKey, prop);
		this.rows = rows;
		this.cols = cols;
		
		initComponents();
		setBorderText(borderKey);
		setFill(true);
	}

    @Override
    protected JComponent initMainComponent() {
		field = new JTextArea(rows, cols);
		field.setLineWrap(true);
		field.setWrapStyleWord(true);
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				fireStateChanged();				
			}

			public void insertUpdate(DocumentEvent e) {
				fireStateChanged();				
			}

			public void removeUpdate(DocumentEvent e) {
				fireStateChanged();				
			}
		});
		
		// The scroll pane is what gets added, so callers reach the text area through
		// getTextComponent or getExpandablesTarget.
		return new JScrollPane(field);
	}
	
	public void init(TagEditController tag) {
        super.init(tag);
        initialValue = (String) tag.getOrDefault(prop);
		field.setText(initialValue == null ? "" : initialValue);
		fireStateChanged();
	}
    @Override
    protected JTextComponent getExpandablesTarget() {
        return field;
    }
	public void commit() {
		getTagController().set(prop, getValue());
		initialValue = getValue();
		fireStateChanged();
	}
	
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		field.setEnabled(en);
	}
	
	public boolean isValidEdit() {
		return true;
	}
	
	public boolean isValueModified() {
		// A null baseline counts as empty text, so a property with no value and an empty area is
		// not modified.
		if (initialValue == null) return !field.getText().equals("");
		return !field.getText().equals(initialValue);
	}
	
	public String getValue() {
		return field.getText();
	}
	
	public JTextArea getTextComponent() {
		return field;
	}	
}
