/*
 * Maps one row of the IDP_ADAPTER_USER_HISTORY table, which records that an IdP adapter has seen a
 * given value for a given user attribute. All three columns carry the SPRIMARY_KEY flag, so a row
 * is keyed by the whole adapter-name, attribute and value triple, not by any one column. Each
 * setter returns the record itself, so a row can be built in one chain such as
 * setName(...).setAttributeName(...).setAttributeValue(...).
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import javax.annotation.Nonnull;

import fenmevik.dataset.SFieldFlags;

/**
 * The database record mapping for {@link IdpAdapterUserHistoryService}.
 */
public class IdpAdapterUserHistoryRecord extends PersistentRecord {
    public static final RecordMeta<IdpAdapterUserHistoryRecord> META
        = new RecordMeta<>(IdpAdapterUserHistoryRecord.class, "IDP_ADAPTER_USER_HISTORY");

    public static final StringField IDP_ADAPTER_NAME =
        new StringField(META, "IDP_ADAPTER_NAME", SFieldFlags.SPRIMARY_KEY);

    /**
     * The EnumField is built raw and then cast to its typed form; setDefault makes
     * UserAttribute.id the column's value when no attribute is set.
     */
    public static final EnumField<UserAttribute> ATTRIBUTE_NAME =
        (EnumField<UserAttribute>) new EnumField(META, "ATTRIBUTE_NAME", UserAttribute.class, SFieldFlags.SPRIMARY_KEY)
            .setDefault(UserAttribute.id);

    public static final StringField ATTRIBUTE_VALUE =
        new StringField(META, "ATTRIBUTE_VALUE", SFieldFlags.SPRIMARY_KEY);

    @Nonnull
    @Override
    public RecordMeta<?> getMeta() {
        // Returns the shared static META rather than a per-instance value, so every record of this
        // class reports the same table mapping.
        return META;
    }

    @Nonnull
    public String getName() {
        return getString(IDP_ADAPTER_NAME);
    }

    @Nonnull
    public IdpAdapterUserHistoryRecord setName(@Nonnull String name) {
        setString(IDP_ADAPTER_NAME, name);
        return this;
    }

    @Nonnull
    public UserAttribute getAttributeName() {
        // Reads the stored enum back as a UserAttribute, which falls back to UserAttribute.id when
        // the field was never set.
        return getEnum(ATTRIBUTE_NAME);
    }

    @Nonnull
    public IdpAdapterUserHistoryRecord setAttributeName(@Nonnull UserAttribute attributeName) {
        setEnum(ATTRIBUTE_NAME, attributeName);
        return this;
    }

    @Nonnull
    public String getAttributeValue() {
        return getString(ATTRIBUTE_VALUE);
    }

    @Nonnull
    public IdpAdapterUserHistoryRecord setAttributeValue(@Nonnull String attributeValue) {
        setString(ATTRIBUTE_VALUE, attributeValue);
        return this;
    }
}
