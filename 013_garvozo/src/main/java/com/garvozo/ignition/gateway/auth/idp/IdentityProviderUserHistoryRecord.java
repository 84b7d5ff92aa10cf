/*
 * Maps rows of the IDP_ADAPTER_USER_HISTORY table, each pairing an IdP adapter name with one user
 * attribute and that attribute's value. All three fields carry the SPRIMARY_KEY flag, so the name,
 * attribute and value together identify a row.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(forRemoval = true, since = "8.3.0")
public class IdentityProviderUserHistoryRecord extends PersistentRecord {

    /**
     * Table metadata that each field definition below registers with, and that getMeta() returns.
     */
    public static final RecordMeta<IdentityProviderUserHistoryRecord> META =
        new RecordMeta<>(IdentityProviderUserHistoryRecord.class, "IDP_ADAPTER_USER_HISTORY");

    public static final StringField IDP_NAME = new StringField(
        META,
        "IDP_ADAPTER_NAME",
        SFieldFlags.SPRIMARY_KEY);

    /**
     * If no attribute is set, this column defaults to UserAttribute.id.
     */
    public static final EnumField<UserAttribute> ATTRIBUTE_NAME = new EnumField<>(
        META,
        "ATTRIBUTE_NAME",
        UserAttribute.class,
        SFieldFlags.SPRIMARY_KEY)
        .setDefault(UserAttribute.id);

    public static final StringField ATTRIBUTE_VALUE = new StringField(
        META,
        "ATTRIBUTE_VALUE",
        SFieldFlags.SPRIMARY_KEY);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
