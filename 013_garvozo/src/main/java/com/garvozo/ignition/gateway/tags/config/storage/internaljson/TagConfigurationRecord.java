/*
 * Maps one row of the tagconfig table, which holds one tag or folder configuration, and converts
 * it to and from a TagConfigDefinition. fromDefinition writes the provider id, node id, rank,
 * folder id, configuration JSON and name column. toDefinition reads id, folder, JSON and rank
 * back, rejects any name over 255 characters and builds a UDT definition for non-member UDT types
 * and instances. Both ids pass through getNodeId, which treats _types_ specially.
 */
package com.garvozo.ignition.gateway.tags.config.storage.internaljson;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.Gson;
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

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

public class TagConfigurationRecord extends PersistentRecord {

    public static final RecordMeta<TagConfigurationRecord> META = new RecordMeta<>(TagConfigurationRecord.class, "tagconfig");

    // UUID of the tag
    public static final StringField Id = new StringField(META, "id", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    // provider id of this tag configuration
    public static final LongField ProviderId = new LongField(META, "ProviderId").setIndexed(true);
    // UUID of the folder
    public static final StringField FolderId = new StringField(META, "folderId").setIndexed(true);
    // configuration properties
    public static final StringField Config = new StringField(META, "cfg", 268435455);
    // rank within the configuration folder
    public static final IntField Rank = new IntField(META, "rank").setDefault(0);

    /** the name of the tag **/
    public static final StringField Name = new StringField(META, "name");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getId() {
        return getString(Id);
    }

    /**
     * Provider id of this tag configuration
     */
    public Long getProviderId() {
        return getLong(ProviderId);
    }

    /**
     * Sets the provider id of this tag configuration
     */
    public void setProviderId(Long value) {
        setLong(ProviderId, value);
    }

    /**
     * A case-insensitive match on _types_ gives the chain id for that name, so _TYPES_ and _types_
     * map alike; any other string is parsed by the UUID factory.
     */
    public static NodeId getNodeId(String id) {
        NodeId ret = null;
        if ("_types_".equalsIgnoreCase(id)) {
            ret = NodeId.forChain("_types_");
        } else {
            ret = NodeId.UUID_FACTORY.fromString(id);
        }
        return ret;
    }

    public TagConfigDefinition toDefinition(Gson gson) {
        String idString = getString(Id);
        NodeId id = getNodeId(idString);
        String folderStr = getString(FolderId);
        NodeId folder = null;
        // A null folder column leaves folder null, so the definition has no parent folder.
        if (folderStr != null) {
            folder = getNodeId(folderStr);
        }

        // When parsing yields null, an empty set is used, so the TagType lookup below still has a
        // set to read.
        BoundPropertySet config = gson.fromJson(getString(Config), BoundPropertySet.class);
        if (config == null) {
            config = new BasicBoundPropertySet();
        } else {
            // Only the name property is checked: a 256-character name throws, exactly 255 passes,
            // and the exception aborts the whole conversion.
            config.getValues().forEach(propertyValue -> {
                String propertyName = propertyValue.getProperty().getName();
                Object value = propertyValue.getValue();
                if (propertyName.equals("name") && value != null && value.toString().length() > 255) {
                    // Throw an exception with a debug message for debugging/logging when needed
                    throw new IllegalArgumentException(String.format(
                        "Invalid tag name over 255 characters. No child tags will be migrated. name=%s",
                        value
                    ));
                }
            });
        }

        // A missing TagType falls back to the property's default value.
        TagObjectType type = config.getOrDefault(WellKnownTagProps.TagType);
        // Member nodes never become UDT definitions; e.g. a non-member UdtInstance gives a
        // UdtConfigDefinition, but a member one gives a plain TagConfigDefinition.
        if (!id.isMember() && (type == TagObjectType.UdtType || type == TagObjectType.UdtInstance))
            return new UdtConfigDefinition(id, folder, config, getInt(Rank));
        else
            return new TagConfigDefinition(id, folder, config, getInt(Rank));
    }

    /**
     * Writes every mapped column, nulling absent values, so a reused record keeps no stale folder,
     * config or name.
     */
    public void fromDefinition(Long providerId, TagConfigDefinition conf) {
        setProviderId(providerId);
        setString(Id, conf.getId().toString());
        setInt(Rank, conf.getRank());
        if (conf.getFolder() != null) {
            setString(FolderId, conf.getFolder().toString());
        } else {
            setNull(FolderId);
        }

        PropertySet c = conf.getConfig();
        String json = null;
        // A null or empty property set stores null rather than an empty JSON object.
        if (c != null && c.getCount() > 0) {
            json = TagGson.create().toJson(c);
        }
        if (!StringUtils.isBlank(json))
            setString(Config, json);
        else
            setNull(Config);
        // The name is copied into its own column; a blank or absent name stores null.
        String name = c == null ? null : c.get(WellKnownTagProps.Name);
        if (!StringUtils.isBlank(name))
            setString(this.Name, name);
        else
            setNull(this.Name);
    }
}
