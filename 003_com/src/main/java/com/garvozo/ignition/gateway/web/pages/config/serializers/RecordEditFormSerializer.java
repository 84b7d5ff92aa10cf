/*
 * Builds the JSON edit form the React page uses for a persistent record. serialize reads the
 * FormMeta stored on each field, keeps the visible and enabled ones, groups them by Category and
 * hands each group to jsonFromFields, which renders one object per field. Advanced categories are
 * kept apart from normal ones. Each field object carries an id made from the field name, an editor
 * type, a localized label, the current value and, where present, a description, a default and
 * dropdown choices. The GatewayContext given at construction supplies the session that reference
 * choices are queried through.
 */
package com.garvozo.ignition.gateway.web.pages.config.serializers;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.editors.CheckboxEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.EnumEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.ReferenceEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;
import com.garvozo.ignition.gateway.web.pages.config.ReactEditForm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * Serializes {@link SRecordInstance} to GSON, necessary to send to react
 */
public class RecordEditFormSerializer implements JsonSerializer<SRecordInstance> {
    /**
     * Used by jsonFromFields to open persistence sessions; the Gson context parameter of serialize
     * only shares its name.
     */
    private GatewayContext context;

    public RecordEditFormSerializer(GatewayContext context) {
        this.context = context;
    }

    // convert fenmevik "Development" name to javascript "development" class name
    private static String camelCase(String fieldName) {
        // Whitespace is removed before the first letter is lowered, so a field named "Auth
        // Profile" gets the id "authProfile".
        return StringUtils.uncapitalize(StringUtils.deleteWhitespace(fieldName));
    }

    private static boolean isPasswordField(FormMeta f) {
        return f.getEditorSource() instanceof PasswordEditorSource;
    }

    /**
     * Enum and reference editors both render as dropdowns, and only these fields get an options
     * list from getOptions.
     */
    private static boolean isDropDownField(FormMeta f) {
        return f.getEditorSource() instanceof EnumEditorSource
            || f.getEditorSource() instanceof ReferenceEditorSource;
    }

    @Override
    public JsonElement serialize(SRecordInstance record,
        Type typeOfSrc,
        JsonSerializationContext context) {

        ReactEditForm.Builder form = ReactEditForm.newBuilder();

        // only fields that are both visible and enabled are shown, grouped by category
        Map<Category, List<FormMeta>> formMetas = record.getMeta().getFieldMetas()
            .stream()
            .map(field -> (FormMeta) field.getUserProperty(PersistentRecord.FORM_META_KEY))
            .filter(formMeta -> formMeta != null
                && formMeta.isVisible()
                && formMeta.isEnabled())
            .collect(() -> new HashMap<Category, List<FormMeta>>(),
                (m, f) -> m.computeIfAbsent(f.getCategory(), k -> new ArrayList<>()).add(f),
                Map::putAll);

        // The grouping map is a HashMap, so categories reach the builder in hash order rather than
        // field order, while fields within one group keep the order of the record's field metas;
        // fields with no FormMeta were dropped above.
        formMetas.forEach((cat, fm) -> {

            if (cat != null) {

                // The category's display value is a resource key, and its localized text becomes
                // the category label.
                String key = BundleUtil.get().getString(cat.getDisplay());

                if (cat.isAdvanced()) {
                    form.advancedCategory(key, jsonFromFields(record, fm));
                } else {
                    form.category(key, jsonFromFields(record, fm));
                }

            } else {
                // puts stuff in the 'Other' category by default
                form.category(BundleUtil.i18n("RecordEditForm.Category.Other"),
                    jsonFromFields(record, fm));
            }

        });

        return form.build();
    }

    /**
     * Renders one JSON object per FormMeta in the order given. One session on the record's dataset
     * serves the whole list and is closed by try-with-resources after the last field, so serialize
     * opens one session per category group; only getOptions uses it.
     */
    private List<JsonObject> jsonFromFields(SRecordInstance record, List<FormMeta> fields) {

        List<JsonObject> json = Lists.newArrayList();

        try (PersistenceSession session = context.getPersistenceInterface().getSession(record.getDataSet())) {

            fields.forEach(f -> {

                // The type is the text of the constant chosen by getEditorType, so a checkbox
                // editor yields the CHECKBOX constant's text.
                ReactEditForm.Field.Builder fieldBuilder = ReactEditForm.Field.newBuilder()
                    .id(camelCase(f.getField().getFieldName()))
                    .type(getEditorType(f).toString());

                fieldBuilder.name(BundleUtil.i18n(f.getFieldNameKey()));

                // passwords get handled specially
                if (isPasswordField(f)) {
                    // The stored password is never sent; the form receives an explicit null value
                    // instead.
                    fieldBuilder.value(null);
                } else {
                    fieldBuilder.value(getValue(record, f));
                }

                String desc = BundleUtil.get().getString(f.getFieldDescriptionKey());

                // field descriptions are always optional
                if (StringUtils.isNotBlank(desc)) {
                    fieldBuilder.description(desc);
                }

                // The default comes from a user property on the field meta and is sent as text via
                // toString; a null or blank default, such as "  ", is left off.
                Object def = f.getField().getUserProperty(PersistentRecord.DEFAULT_VALUE);

                if (def != null && StringUtils.isNotBlank(def.toString())) {
                    fieldBuilder.defaultValue(def.toString());
                }

                if (isDropDownField(f)) {
                    // The open session is passed in because reference choices need a query.
                    fieldBuilder.options(getOptions(f.getField(), session));
                }

                json.add(fieldBuilder.build());

            });
        }

        return json;
    }


    /**
     * Returns the current value as JSON: a boolean for checkbox editors, the referenced record's
     * name for reference fields, the stored string otherwise, and JsonNull for a missing value.
     * The checkbox test comes first, so it wins even when the field is also a reference field.
     */
    @SuppressWarnings("ConstantConditions")
    private JsonElement getValue(SRecordInstance record, FormMeta formMeta) {

        IEditorSource editor = formMeta.getEditorSource();
        SFieldMeta fieldMeta = formMeta.getField();

        if (editor instanceof CheckboxEditorSource) {
            return new JsonPrimitive(record.getBoolean(fieldMeta));
        }

        if (fieldMeta instanceof ReferenceField) {
            SRecordMeta meta = ((ReferenceField) fieldMeta).getReferencedRecordMeta();
            SFieldMeta nameFieldMeta = RecordMeta.getNameField(meta);
            // The reference is resolved to its record and shown by that record's name field; when
            // no record is found the result is JsonNull.
            SRecordInstance rec = record.findReference((ReferenceField) fieldMeta);
            String val = rec == null ? null : rec.getString(nameFieldMeta);

            if (val != null) {
                return new JsonPrimitive(val);
            } else {
                return new JsonNull();
            }
        }

        String val = record.getString(fieldMeta);
        if (val == null) {
            return new JsonNull();
        } else {
            return new JsonPrimitive(val);
        }
    }

    /**
     * Maps the editor source class to a form field type; the first matching check wins, and any
     * other editor falls back to TEXT_FIELD.
     */
    private Enum getEditorType(FormMeta formMeta) {

        IEditorSource editor = formMeta.getEditorSource();

        if (editor instanceof TextAreaEditorSource) {
            return ReactEditForm.Field.Type.TEXT_AREA;
        }

        if (editor instanceof CheckboxEditorSource) {
            return ReactEditForm.Field.Type.CHECKBOX;
        }

        if (editor instanceof PasswordEditorSource) {
            return ReactEditForm.Field.Type.PASSWORD;
        }

        //should be last
        if (editor instanceof EnumEditorSource || editor instanceof ReferenceEditorSource) {
            return ReactEditForm.Field.Type.DROPDOWN;
        }

        return ReactEditForm.Field.Type.TEXT_FIELD;
    }

    /**
     * Lists dropdown choices as strings: an enum field gives its constants' toString values in
     * declaration order, a reference field gives the name of each record of the referenced type,
     * and any other field gives an empty list.
     */
    private List<String> getOptions(SFieldMeta fieldMeta, PersistenceSession session) {

        if (fieldMeta instanceof EnumField) {
            return Arrays.stream(((EnumField<?>) fieldMeta).getEnumClass().getEnumConstants())
                .map(Object::toString)
                .collect(Collectors.toList());
        }
        if (fieldMeta instanceof ReferenceField) {

            SRecordMeta meta = ((ReferenceField) fieldMeta).getReferencedRecordMeta();
            SFieldMeta nameFieldMeta = RecordMeta.getNameField(meta);

            // The query has no filter, so every record of the referenced type becomes a choice.
            List<? extends PersistentRecord> recs = session.query(new SQuery<>(meta));

            return recs.stream()
                .map(r -> r.getString(nameFieldMeta))
                .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
