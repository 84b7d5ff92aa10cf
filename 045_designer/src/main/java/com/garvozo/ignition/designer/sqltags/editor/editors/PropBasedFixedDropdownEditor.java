package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;

import javax.annotation.Nullable;

/**
 * Base class for fixed dropdown editors whose options are converted to and from
 * the value stored in the tag property.
 */
public abstract class PropBasedFixedDropdownEditor<T> extends FixedDropdownEditor<T> {

	public PropBasedFixedDropdownEditor(TagProp prop, T[] options) {
		this("SQLTag.Prop." + prop.name(), prop, options);
	}

	public PropBasedFixedDropdownEditor(String titleKey, TagProp prop, T[] options) {
		super(titleKey, options, prop);
	}

	/**
	 * Runs inside FixedDropdownEditor.init, so the converted option is what gets selected and kept
	 * as the initial selection.
	 */
	@Nullable
	protected Object pullValue(TagEditController tag) {
		return attributeToOption(tag.getOrDefault(prop));
	}

	/**
	 * Converts the stored attribute value into a dropdown option.
	 */
	protected abstract T attributeToOption(Object attribute);
	
	protected abstract Object optionToAttribute(T option);
	
	/**
	 * Converts the option back before storing, the reverse of pullValue.
	 */
	@Override
	public void commit() {
		Object attr = optionToAttribute(getValue());
		getTagController().set(prop, attr);
		reset();
	}
	
	/**
	 * Reset the initial value to the current value after a commit.
	 */
	@Override
	protected void reset() {
		// Keeps the current value as the new baseline, so isValueModified reports false right
		// after a commit.
		initialSelection = getValue();
		fireStateChanged();
	}
}
