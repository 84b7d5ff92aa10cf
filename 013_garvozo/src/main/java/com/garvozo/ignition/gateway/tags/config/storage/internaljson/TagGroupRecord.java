/*
 * Maps one row of the taggroups table: provider id, uuid key, group name and JSON configuration.
 * fromConfig writes only name and JSON, leaving provider id and uuid for the caller to set.
 * toConfig rebuilds a TagGroupConfiguration from the JSON and the name column.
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

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SFieldFlags;

public class TagGroupRecord extends PersistentRecord {
    public static final RecordMeta<TagGroupRecord> META = new RecordMeta<>(TagGroupRecord.class, "taggroups");
    public static final LongField ProviderId = new LongField(META, "ProviderId");
    public static final StringField Uuid = new StringField(META, "uuid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    public static final StringField Name = new StringField(META, "name");
    public static final StringField Config = new StringField(META, "cfg", 1 << 20);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Null is stored as SQL null, which getProviderId reads back as null.
     */
    public void setProviderId(Long value) {
        if (value == null) {
            setNull(ProviderId);
        } else {
            setLong(ProviderId, value);
        }
    }

    @Nullable
    public Long getProviderId() {
        // Checked first so a null column returns null rather than relying on what getLong gives
        // for it.
        if (isNull(ProviderId)) return null;
        return getLong(ProviderId);
    }

    public void fromConfig(TagGroupConfiguration conf) {
        setString(Name, conf.getName());
        // Serialized with no property resolver; the resolver passed to toConfig is used only when
        // reading.
        setString(Config, TagGson.createTagGroup(null).toJson(conf.getConfig()));
    }

    @Nullable
    public TagGroupConfiguration toConfig(PropertyResolver propResolver) {
        String json = getString(Config);
        // Blank or missing JSON means no stored configuration, so null is returned.
        if (StringUtils.isBlank(json))
            return null;

        else {
            PropertySet config = TagGson.createTagGroup(propResolver).fromJson(json, BasicPropertySet.class);

            //ensure all properties included in return value
            PropertySet fullConfig = new BasicPropertySet();
            // Copying into a fresh set and then setting Name makes the name column win over any
            // name inside the JSON.
            fullConfig.merge(config);
            fullConfig.set(CommonTagGroupProperties.Name, getString(Name));
            return new TagGroupConfiguration(fullConfig);
        }
    }
}
