/*
 * Maps tag definitions to and from rows of the tagconfig table, with columns for the id, folder
 * id, rank, name, an indexed provider id and the property set as JSON. fromDefinition flattens a
 * definition into those fields and writes null for an absent folder, an empty config or a blank
 * name. toDefinition rebuilds the definition: it parses ids back into NodeIds, restores the
 * property set, and chooses the UDT subclass from the stored tag type.
 */
package com.garvozo.ignition.gateway.tags.config.storage.internaljson;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

public class TagConfigurationRecord extends PersistentRecord {
    public static final RecordMeta<TagConfigurationRecord> META =
        new RecordMeta<>(TagConfigurationRecord.class, "tagconfig");

    public static final StringField Id = new StringField(META, "id", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    public static final LongField ProviderId = new LongField(META, "ProviderId").setIndexed(true);
    public static final StringField FolderId = new StringField(META, "folderId");
    public static final StringField Config = new StringField(META, "cfg", 268435455);
    public static final IntField Rank = new IntField(META, "rank")
        .setDefault(0);
    public static final StringField Name = new StringField(META, "name");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getId() {
        return getString(Id);
    }

    public Long getProviderId() {
        return getLong(ProviderId);
    }

    public void setProviderId(Long value) {
        setLong(ProviderId, value);
    }

    protected NodeId getNodeId(String id) throws IOException {
        NodeId ret = null;
        // The "_types_" id, matched ignoring case, is built as a one-element chain instead of
        // being parsed by NodeId.fromString, so any stored casing maps to the same node id.
        if ("_types_".equalsIgnoreCase(id)) {
            ret = NodeId.forChain(new Serializable[]{"_types_"});
        } else {
            ret = NodeId.fromString(id);
        }

        return ret;
    }

    public TagConfigDefinition toDefinition() throws IOException {
        NodeId id = getNodeId(getString(Id));
        String folderStr = getString(FolderId);
        NodeId folder = null;
        if (folderStr != null) {
            folder = getNodeId(folderStr);
        }

        // Gson returns null for the null cfg that fromDefinition writes when the config is empty;
        // an empty property set replaces it so the tag type lookup below has a set to read.
        BoundPropertySet config = TagGson.create().fromJson(getString(Config), BoundPropertySet.class);
        if (config == null) {
            config = new BasicBoundPropertySet();
        }

        TagObjectType type = (TagObjectType) config.getOrDefault(WellKnownTagProps.TagType);
        // Only a non-member node whose type is UdtType or UdtInstance becomes a
        // UdtConfigDefinition; member nodes of those types, and every other type, get the plain
        // definition.
        if (!id.isMember() && (type == TagObjectType.UdtType || type == TagObjectType.UdtInstance)) {
            return new UdtConfigDefinition(id, folder, config, getInt(Rank));
        } else {
            return new TagConfigDefinition(id, folder, config, getInt(Rank));
        }
    }

    public void fromDefinition(Long providerId, TagConfigDefinition definition) {
        setProviderId(providerId);

        setString(Id, definition.getId().toString());
        setInt(Rank, definition.getRank());

        if (definition.getFolder() != null) {
            setString(FolderId, definition.getFolder().toString());
        } else {
            setNull(FolderId);
        }

        PropertySet c = definition.getConfig();

        String json = null;
        // JSON is produced only for a non-empty set; a null or empty config, or JSON that comes
        // out blank, stores null in cfg.
        if (c != null && c.getCount() > 0)
            json = TagGson.create().toJson(c);
        if (!StringUtils.isBlank(json))
            setString(Config, json);
        else
            setNull(Config);

        // The Name property is copied into its own column, and a null config or blank name nulls
        // that column. The cast expects the property to hold a String.
        String name = (c == null ? null : (String) c.get(WellKnownTagProps.Name));
        if (!StringUtils.isBlank(name)) {
            setString(Name, name);
        } else {
            setNull(Name);
        }
    }
}
