package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class StringPropEditor extends AbstractDirectTagPropEditor {

	JTextField field;
	String initialValue;
	
	
	/**
	 * Initialize a StringPropEditor with a default border text derived from
	 * a "SQLTag.Prop." constant in the language bundle.
	 * @param prop the tag property that this editor wraps.
	 */
	public StringPropEditor(TagProp prop) {
		this("SQLTag.Prop." + prop.name(), prop);
	}
	
	/**
	 * Initialize a new StringPropEditor that will store its value in the tag property,
	 * with a border using text from a particular literal key
	 * @param borderText a language string key to use as the border title
	 */
	public StringPropEditor(String borderText, TagProp prop) {
		super(prop);
		setBorder(new EditorBorder(borderText, this));
		initComponents();
	}
	
	@Override
	protected JComponent initMainComponent() {
		field = new JTextField(20);
		
		field.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				onTextValueEdited();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				onTextValueEdited();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				onTextValueEdited();
			}
		});
		
		return field;
	}

	@Override
	protected JTextComponent getExpandablesTarget() {
		return field;
	}
	
	protected void onTextValueEdited() {
		if(editEnabled) {
			fireStateChanged();
		}
	}
	
	
	/** prevents firing event on all text field updates during init */
	protected boolean editEnabled = true;
	
	@Override
	public void init(TagEditController tag) {
		super.init(tag);
        // Suppresses a state change for every document event that setText produces; one event
        // fires after the text is loaded.
        editEnabled = false;

		// Assumes the property holds a String or null; other types throw ClassCastException.
		initialValue = (String)tag.getOrDefault(prop);
		field.setText(initialValue == null ? "" : initialValue);

        editEnabled = true;
		fireStateChanged();
	}


	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		field.setEnabled(en);
	}
	
	@Override
	public void commit() {
		getTagController().set(prop, getValue());
		initialValue = getValue();
		fireStateChanged();
	}
	
	@Override
	public boolean isValueModified() {
		// A null initial value and empty text count as unchanged.
		if (initialValue == null) // if no value exists then if the text is empty it will be false
			return !field.getText().equals("");
		else // else if check if the field is the same as the initial value
			return !field.getText().equals(initialValue);
	}

	public void setValue(String text) {
		field.setText(text);
		fireStateChanged();
	}

	public String getValue() {
		return field.getText();
	}
}
