/*
 * Copies an LDAP base-entry setting from a persistent record into a JSON payload, working as a
 * BiConsumer that fills the JSON in place. The stored pattern is parsed into entries, and each
 * entry must parse as a distinguished name or the upgrade stops with an IllegalStateException. The
 * raw string is then written either on the given object or on its nested "ldap" object, depending
 * on pureAd.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.function.BiConsumer;

record ADBaseEntryFieldEncoder(
    StringField field,
    String jsonPropertyName,
    boolean pureAd
) implements BiConsumer<PersistentRecord, JsonObject> {
    @Override
    public void accept(PersistentRecord persistentRecord, JsonObject jsonObject) {
        String value = persistentRecord.getString(field);
        String[] baseEntries;
        try {
            // Any parse failure is rethrown with the raw value and the field name, so the message
            // points at the exact setting to correct.
            baseEntries = LDAPHelper.parseBasePatternString(value);
        } catch (Exception e) {
            throw new IllegalStateException(
                "The base entry '%s' is invalid. Fix the invalid base entry in field '%s' and upgrade again or contact Support."
                    .formatted(
                        value,
                        field.getFieldName()
                    ),
                e
            );
        }
        var ldapJson = pureAd ?
            jsonObject :
            jsonObject.get("ldap").getAsJsonObject();
        // A null parse result writes no base-entry property, but legacyNamingEnabled is still set
        // below.
        if (baseEntries != null) {
            int i = 0;
            while (i < baseEntries.length) {
                String baseEntry = baseEntries[i];
                try {
                    LDAPHelper.parseName(baseEntry, true);
                } catch (Exception e) {
                    // The position is zero-based. If the second of two entries is invalid, the
                    // message reports position 1.
                    throw new IllegalStateException(
                        "The base entry '%s' at position %d is not a valid distinguished name. Fix the invalid base entry in field '%s' and upgrade again or contact Support."
                            .formatted(
                                baseEntry,
                                i,
                                field.getFieldName()
                            ),
                        e
                    );
                }
                i++;
            }
            // The original string is stored, not the parsed entries.
            ldapJson.addProperty(jsonPropertyName, value);
        }
        ldapJson.addProperty("legacyNamingEnabled", true);
    }
}
