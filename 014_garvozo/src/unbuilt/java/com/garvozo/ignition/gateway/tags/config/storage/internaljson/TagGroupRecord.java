/*
 * Persists a tag group as a row in the taggroups table, identified by a uuid string, with an
 * optional provider id, the group name and its properties as JSON. fromConfig writes the name and
 * the JSON; toConfig reverses this, parsing with a property resolver and putting the name column
 * back into the property set.
 */
package com.garvozo.ignition.gateway.tags.config.storage.internaljson;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;

public class TagGroupRecord extends PersistentRecord {
    public static final RecordMeta<TagGroupRecord> META = new RecordMeta<>(TagGroupRecord.class, "taggroups");

    public static final LongField ProviderId = new LongField(META, "ProviderId");
    public static final StringField Uuid = new StringField(META, "uuid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    public static final StringField Name = new StringField(META, "name");
    public static final StringField Config = new StringField(META, "cfg", 1024 * 1024);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public void setProviderId(Long value) {
        if (value == null) {
            setNull(ProviderId);
        } else {
            setLong(ProviderId, value);
        }
    }

    @Nullable
    public Long getProviderId() {
        // The null check comes first so that an unset column is reported as null, as the @Nullable
        // annotation allows.
        if (isNull(ProviderId)) {
            return null;
        }
        return getLong(ProviderId);
    }

    public void fromConfig(TagGroupConfiguration config) {
        setString(Name, config.getName());
        // The serializer is built without a resolver here; only toConfig supplies one. The uuid
        // and provider id are left for the caller to set.
        setString(Config, TagGson.createTagGroup(null).toJson(config.getConfig()));
    }

    public TagGroupConfiguration toConfig(PropertyResolver propResolver) {
        String json = getString(Config);
        // A null or blank cfg yields null instead of a configuration.
        if (StringUtils.isBlank(json)) {
            return null;
        }

        PropertySet config = TagGson
                .createTagGroup(propResolver)
                .fromJson(json, BasicPropertySet.class);

        // The parsed properties go into a fresh set before Name is set from the name column, so
        // the column overrides any name held in the JSON.
        PropertySet fullConfig = new BasicPropertySet();
        fullConfig.merge(config);
        fullConfig.set(CommonTagGroupProperties.Name, getString(Name));

        return new TagGroupConfiguration(fullConfig);
    }

}
