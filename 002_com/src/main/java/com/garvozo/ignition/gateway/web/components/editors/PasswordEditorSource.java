/*
 * Chooses which password editor to build for a field and passes along whether entered passwords
 * should be MD5-hashed. In EDIT mode it returns a PasswordChangeEditor, and in any other mode a
 * two-input PasswordEditor. Two shared instances exist: one with hashing off and one with hashing
 * on.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

/**
 * Spawns two editors for editing a persistant field.
 */
public class PasswordEditorSource implements IEditorSource {
	static PasswordEditorSource _instance = new PasswordEditorSource();


	public static PasswordEditorSource getSharedInstance() {
		return _instance;
	}

	static PasswordEditorSource _md5Instance = new PasswordEditorSource(true);
	/**
	 * Set only by the constructor and copied into each editor built, so every editor made by the
	 * MD5 shared instance hashes its input.
	 */
	boolean md5 = false;

	public static PasswordEditorSource getSharedMD5Instance() {
		return _md5Instance;
	}

	private PasswordEditorSource() {
		this(false);
	}

	
	private PasswordEditorSource(boolean md5) {
		this.md5 = md5;
	}

	public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
		if (editMode == RecordEditMode.EDIT)
		{
			return new PasswordChangeEditor(id, formMeta, editMode, record, md5);
		}
		else
		{
			return new PasswordEditor(id, formMeta, editMode, record, md5);
		}

	}
}
