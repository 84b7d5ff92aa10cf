/*
 * Adds three optional extras to a descriptive property: a list of choices, a custom editor
 * descriptor and a base key for value display text. Each extra is exposed as an Optional that
 * stays empty while its field is null. The copy constructor carries over options and the editor
 * only when the source is of this same class.
 */
package com.garvozo.ignition.common.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class BasicConfigurationProperty<T> extends BasicDescriptiveProperty<T> implements ConfigurationProperty<T>, Serializable {

	private static final long serialVersionUID = -4802169191465775272L;

	/**
	 * A null value means the extra was never set, and the getters turn this into an empty
	 * Optional.
	 */
	List<Option<T>> options = null;
	CustomEditorDescriptor editor = null;
	String baseKey = null;

	@SuppressWarnings("unused")
	public BasicConfigurationProperty() {
	}

	public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, Class<? extends T> cls) {
		this(name, displayNameKey, categoryKey, cls, null);
	}

	public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, Class<? extends T> cls, T defaultValue) {
		super(name, displayNameKey, categoryKey, cls, defaultValue);
	}

	public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, String descriptionKey, Class<? extends T> cls, T defaultValue) {
		super(name, displayNameKey, categoryKey, descriptionKey, cls, defaultValue);
	}

	public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, String descriptionKey, String baseKey, Class<? extends T> cls, T defaultValue) {
		super(name, displayNameKey, categoryKey, descriptionKey, cls, defaultValue);
		this.baseKey = baseKey;
	}

	public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, String descriptionKey, Class<? extends T> cls, T defaultValue, String editorClass) {
		super(name, displayNameKey, categoryKey, descriptionKey, cls, defaultValue);
		// The editor class name is wrapped in a descriptor so that getCustomEditor returns it like
		// any other editor.
		setCustomEditor(new CustomEditorDescriptor(editorClass));
	}

	public BasicConfigurationProperty(Property<T> copy) {
		super(copy);
		if (copy instanceof BasicConfigurationProperty) {
			BasicConfigurationProperty<T> bcp = (BasicConfigurationProperty<T>) copy;
			// A new list is made so that addOption on the copy leaves the source's list unchanged.
			// The option elements and the editor are shared.
			options = bcp.options != null ? new ArrayList<>(bcp.options) : null;
			editor = bcp.editor;
		}
	}

	@Override
	public Optional<List<Option<T>>> getOptions() {
		return Optional.ofNullable(options);
	}

	/**
	 * The given list is stored as is, so a later addOption appends to the caller's own list.
	 */
	public void setOptions(List<Option<T>> options) {
		this.options = options;
	}

	/**
	 * The cast is unchecked, so an option of the wrong value type is accepted here and fails only
	 * when its value is later used as T. The list is created on the first add.
	 */
	@SuppressWarnings("unchecked")
	public void addOption(Option<?> option) {
		if (options == null) {
			options = new ArrayList<>();
		}

		options.add( (Option<T>)option);
	}

	@Override
	public Optional<CustomEditorDescriptor> getCustomEditor() {
		return Optional.ofNullable(editor);
	}

	public void setCustomEditor(CustomEditorDescriptor desc) {
		this.editor = desc;
	}

	@Override
	public Optional<String> getValueDisplayBaseKey() {
		return Optional.ofNullable(baseKey);
	}
}
