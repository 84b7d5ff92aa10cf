/*
 * Persistent record for a keyboard layout in the "KeyboardLayouts" table. It is keyed by a
 * mandatory, unique string id and holds the layout as a JSON string. The getters parse these
 * stored strings back into a UUID and a KeyboardLayout.
 */
package com.garvozo.ignition.gateway.i18n;

import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.UUID;

import fenmevik.dataset.SFieldFlags;

public class KeyboardLayoutRecord extends PersistentRecord {

	public static final RecordMeta<KeyboardLayoutRecord> META = new RecordMeta<>(
			KeyboardLayoutRecord.class,
			"KeyboardLayouts"
	);

	public static final StringField Id = new StringField(META, "id", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY)
			.setUnique(true);
	public static final StringField Layout = new StringField(META, "layout", SFieldFlags.SMANDATORY);

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public UUID getId() {
		// UUID.fromString throws IllegalArgumentException when the stored id is not UUID text.
		return UUID.fromString(getString(Id));
	}

	public KeyboardLayout getLayout() {
		// Parsed with the KeyboardLayout's own GSON instance on every call, so each call returns a
		// new object.
		return KeyboardLayout.GSON.fromJson(getString(Layout), KeyboardLayout.class);
	}
}
