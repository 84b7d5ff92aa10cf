package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides an editable dropdown prepopulated with suggested string values, while still
 * letting the user enter their own custom string value.
 */
public class SuggestedStringEditor extends AbstractDirectTagPropEditor {
	
	String[] options;
	JComboBox<String> combo;
	String initialSelection;
	
	/**
	 * Creates the editor titled by the "SQLTag.Prop." language key of the property.
	 */
	public SuggestedStringEditor(TagProp prop, String[] options) {
		this("SQLTag.Prop." + prop.name(), prop, options);
	}

	/**
	 * Creates the editor titled by the given titleKey language key.
	 */
	public SuggestedStringEditor(String titleKey, TagProp prop, String[] options) {
		super(prop);
		this.options = options;
		this.prop = prop;
		setBorder(new EditorBorder(titleKey, this));
		initComponents();
	}

	@Override
	protected JComponent initMainComponent() {
		combo = new JComboBox<>(options);
		combo.setEditable(true);

		combo.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				fireStateChanged();
			}
		});
		
		return combo;
	}
	

	@Override
	public void init(TagEditController tag) {
		super.init(tag);
		// Null becomes "", so initialSelection is never null after init and an empty field matches
		// a missing value.
		initialSelection = StringUtils.defaultString((String)tag.getOrDefault(prop));
		combo.setSelectedItem(initialSelection);
		fireStateChanged();
	}

	@Override
	public void commit() {
		getTagController().set(prop, getValue());
		// The committed text becomes the new baseline for isValueModified.
		initialSelection = getValue();
		fireStateChanged();
	}

	public String getValue() {
		return (String)combo.getSelectedItem();
	}

	@Override
	public boolean isValueModified() {
		// The first branch is reached only before init runs; it calls equals on the selected item,
		// which is null when nothing is selected.
		if (initialSelection == null && combo.getSelectedItem().equals("")) // if there was no initial value and the selection is empty, return false
			return false;
		else if (initialSelection != null) // if there is an initial selection, compare it to the current selection
			return !initialSelection.equals(combo.getSelectedItem()); 
		else // default to true
			return true;
	}
}
