/*
 * Holds remembered subjects as a two-level table keyed first by IdP name and then by subject ID,
 * and converts that table to and from JSON. The nested GsonAdapter writes a JSON object whose keys
 * are IdP names and whose values are objects keyed by subject ID. It hands each RememberedSubject
 * to the Gson context, so that type's own adapter decides its JSON form.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.collect.ImmutableTable;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * The "rememberedSubjects" property of this class is an {@link ImmutableTable}.
 * Table rows are IdP names, columns are remembered subject IDs.
 */
public record InternalRememberedSubjectCollection(ImmutableTable<String, String, RememberedSubject> rememberedSubjects) {

    public InternalRememberedSubjectCollection(ImmutableTable<String, String, RememberedSubject> rememberedSubjects) {
        // The table may be empty, but a null reference fails here, so the adapter's serialize can
        // read rowMap without a null check.
        this.rememberedSubjects = Objects.requireNonNull(rememberedSubjects, "rememberedSubjects cannot be null");
    }

    public static class GsonAdapter implements JsonDeserializer<InternalRememberedSubjectCollection>, JsonSerializer<InternalRememberedSubjectCollection> {

        private static final String REMEMBERED_SUBJECTS_PROP = "rememberedSubjects";

        @Override
        public InternalRememberedSubjectCollection deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonObject tableJsonObject = jsonObject.getAsJsonObject(REMEMBERED_SUBJECTS_PROP);
            ImmutableTable.Builder<String, String, RememberedSubject> rememberedSubjectsBuilder = ImmutableTable.builder();
            // Each outer key becomes the row and each inner key the column, so
            // {"a":{"x":s1,"y":s2}} puts two cells, (a,x) and (a,y). An IdP whose inner object is
            // empty contributes no cells and therefore vanishes from the table.
            tableJsonObject.asMap().forEach((idpName, rowJsonElement) -> {
                JsonObject rowJsonObject = rowJsonElement.getAsJsonObject();
                rowJsonObject.asMap().forEach((id, rememberedSubjectJsonElement) -> {
                    RememberedSubject rememberedSubject = context.deserialize(rememberedSubjectJsonElement, RememberedSubject.class);
                    rememberedSubjectsBuilder.put(idpName, id, rememberedSubject);
                });
            });
            ImmutableTable<String, String, RememberedSubject> rememberedSubjects = rememberedSubjectsBuilder.build();

            return new InternalRememberedSubjectCollection(rememberedSubjects);
        }

        @Override
        public JsonElement serialize(InternalRememberedSubjectCollection rememberedSubjectsRecord, Type type, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            JsonObject tableJsonObject = new JsonObject();
            // rowMap only lists rows that hold at least one cell, so every IdP name written here
            // gets a non-empty inner object.
            rememberedSubjectsRecord.rememberedSubjects.rowMap().forEach((idpName, row) -> {
                JsonObject rowJsonObject = new JsonObject();
                row.forEach((id, rememberedSubject) -> {
                    JsonElement columnJsonElement = context.serialize(rememberedSubject, RememberedSubject.class);
                    rowJsonObject.add(id, columnJsonElement);
                });
                tableJsonObject.add(idpName, rowJsonObject);
            });
            jsonObject.add(REMEMBERED_SUBJECTS_PROP, tableJsonObject);

            return jsonObject;
        }
    }
}
