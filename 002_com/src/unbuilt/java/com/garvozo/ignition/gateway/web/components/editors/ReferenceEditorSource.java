/*
 * Factory for ReferenceEditor panels that only forwards its includeNullOption flag. Two shared
 * instances cover both cases, one adding a null choice to the dropdown and one without it, and the
 * public constructor allows more instances.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

public class ReferenceEditorSource implements IEditorSource {
	private static final ReferenceEditorSource _nullAllowingInstance = new ReferenceEditorSource(true);
	private static final ReferenceEditorSource _instance = new ReferenceEditorSource(false);

	public static ReferenceEditorSource getNullOptionInstance() {
		return _nullAllowingInstance;
	}

	public static ReferenceEditorSource getSharedInstance() {
		return _instance;
	}

	/**
	 * Fixed at construction and handed unchanged to every editor created.
	 */
	boolean includeNullOption = false;

	public ReferenceEditorSource(boolean includeNullOption) {
		this.includeNullOption = includeNullOption;
	}

	@SuppressWarnings("unchecked")
	public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
		return new ReferenceEditor(id, formMeta, editMode, record, includeNullOption);
	}
}
