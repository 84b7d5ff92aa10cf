/*
 * Persists a tag's core definition as one row with a generated Id: its name, parent path,
 * provider, owner, enabled flag, tag type, data type, access rights and scan class. Property,
 * alarm and event-script rows point at this row through their Tag reference fields. fromTag fills
 * the definition columns from a Tag, fromDiff copies only the fields a TagDiff marks as changed,
 * and getTag rebuilds a TagDefinition from the stored columns. getTagPath combines the stored
 * parent path with the name under a given provider name.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.io.IOException;

import fenmevik.dataset.SFieldFlags;

public class TagRecord extends PersistentRecord {

	public static final RecordMeta<TagRecord> META = new RecordMeta<TagRecord>(TagRecord.class, "SQLTag");

	public static final IdentityField Id = new IdentityField(META);
	public static final LongField ProviderId = new LongField(META, "ProviderId");
	/**
	 * Defaults to 0 and is indexed.
	 */
	public static final LongField OwnerId = new LongField(META, "OwnerId").setDefault(0L).setIndexed(true);
	public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY);
	public static final StringField Path = new StringField(META, "Path");
	public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);
	public static final EnumField<TagType> TypeOfTag = new EnumField<TagType>(META, "TagType", TagType.class);
	public static final EnumField<DataType> DataType = new EnumField<DataType>(META, "DataType", DataType.class);
	public static final EnumField<AccessRightsType> AccessRights = new EnumField<AccessRightsType>(META, "AccessRights",
			AccessRightsType.class);

	public static final StringField Scanclass = new StringField(META, "Scanclass");

	// conversion
	public static final IntField CONVERSION_STATUS = new IntField(META, "ConversionStatus").setDefault(0);
	public static final StringField CONVERSION_MSG = new StringField(META, "Conversion_ErrMsg");

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public Long getId() {
		return getLong(Id);
	}

	public Long getProviderId() {
		return getLong(ProviderId);
	}

	public void setProviderId(Long value) {
		setLong(ProviderId, value);
	}

	public Long getOwnerId() {
		return getLong(OwnerId);
	}

	public void setOwnerId(Long value) {
		setLong(OwnerId, value);
	}

	public String getParentTagPath() {
		return getString(Path);
	}

	public void setParentTagPath(String value) {
		setString(Path, value);
	}

	/**
	 * A separator is appended when missing so that parse sees a folder path. If the separator were
	 * "/", a stored parent "Folder" would become "Folder/" and the child Name would be added below
	 * it, while a null parent parses as "". If parse throws IOException, the result falls back to
	 * a path built from "", which drops both the provider and the parent.
	 */
	public TagPath getTagPath(String providerName) {
		try {
			String p = getParentTagPath();
			if (p != null && !p.endsWith(TagPathParser.PATH_SEPARATOR))
				p += TagPathParser.PATH_SEPARATOR;

			return TagPathParser.parse(providerName, p == null ? "" : p).getChildPath(getString(Name));
		} catch (IOException e) {
			return new BasicTagPath("").getChildPath(getString(Name));
		}
	}

	public TagDefinition getTag() {

		TagType type = getEnum(TypeOfTag);
		// Only the name, type, enabled flag, data type, access rights and scan class go onto the
		// definition; Id, ProviderId, OwnerId and the parent path are not set.
		TagDefinition t = new TagDefinition(getString(Name), type);

		t.setEnabled(getBoolean(Enabled));

		t.setDataType(getEnum(DataType));
		t.setAccessRights(getEnum(AccessRights));

		String sc = getString(Scanclass);
		// A non-null scan class is interned, and a null one is still set as a qualified value that
		// holds null.
		t.setAttribute(TagProp.ScanClass, new BasicQualifiedValue(sc == null ? null : sc.intern()));

		return t;
	}

	public void fromTag(TagPath parentPath, Tag tag, Long providerId) {
		setProviderId(providerId);
		setString(Name, tag.getName());
		// A null parent is treated as the root, so the stored Path is toStringPartial of an empty
		// path.
		if (parentPath == null)
			parentPath = new BasicTagPath("");
		setString(Path, parentPath.toStringPartial());
		setBoolean(Enabled, tag.isEnabled());
		setEnum(TypeOfTag, tag.getType());
		setEnum(DataType, tag.getDataType());
		setEnum(AccessRights, tag.getAccessRights());

		// The cast requires the ScanClass attribute's value to be a String or null; any other type
		// throws ClassCastException.
		setString(Scanclass, (String) tag.getAttribute(TagProp.ScanClass).getValue());
	}

	/**
	 * Fields the diff does not mark as changed keep their stored values, and ProviderId, OwnerId
	 * and Path are never touched here.
	 */
	public void fromDiff(TagDiff diff) {

		if (diff.isNameChanged())
			setString(Name, diff.getName());

		if (diff.isDataTypeChanged())
			setEnum(DataType, diff.getDataType());

		if (diff.isEnabledChanged()) {
			setBoolean(Enabled, diff.isEnabled());
		}

		if (diff.isScanClassChanged())
			setString(Scanclass, (String) diff.getAttribute(TagProp.ScanClass).getValue());

		if (diff.isAccessRightsChanged()) {
			setEnum(AccessRights, diff.getAccessRights());
		}

		if (diff.isTypeChanged()) {
			setEnum(TypeOfTag, diff.getType());
		}

	}


	public DataType getDataType() {
		return getEnum(DataType);
	}

}
