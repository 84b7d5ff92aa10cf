/*
 * Turns one persistent record into a JSON object for configuration migration. The code first picks
 * the fields to encode, then gives each a JSON name, then encodes the value by kind. A field can
 * have its own encoder. A reference field is written as the name of the record it points to. An
 * encoded string field is encrypted into an embedded secret. Any other field is written as a plain
 * value, with byte arrays in Base64 and dates as strings. write places each value in the object,
 * building nested objects when a name is a path. The Builder gathers these per-field settings
 * before construction.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;

public class DefaultRecordEncodingDelegate implements RecordEncodingDelegate {
    /**
     * Field-specific JSON names, used in place of the default naming rule in encodeRecord.
     */
    private final Map<SFieldMeta, String> fieldCustomNames;
    /**
     * When not empty, this set alone decides which fields are encoded, and ignoredFields and the
     * default exclusions are not applied.
     */
    private final Set<SFieldMeta> includedFields;
    private final Set<SFieldMeta> ignoredFields;
    /**
     * Encoders that write straight into the output object, so the name computed for their field is
     * never passed to them.
     */
    private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders;
    /**
     * Maps a referenced record to the text written for a reference field; null becomes JSON null.
     */
    private final Function<SRecordInstance, @Nullable String> getReferenceName;

    /**
     * Built on first use by getSecretGson and reused for every later secret.
     */
    private Gson secretGson;

    /**
     * No overrides at all, and references are named by the referenced record's name field.
     */
    public DefaultRecordEncodingDelegate() {
        this(Collections.emptyMap(), Collections.emptySet(), Collections.emptySet(), Collections.emptyMap(),
            DefaultRecordEncodingDelegate::getReferenceName);
    }

    public DefaultRecordEncodingDelegate(
        Map<SFieldMeta, String> fieldCustomNames,
        Set<SFieldMeta> includedFields,
        Set<SFieldMeta> ignoredFields,
        Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders,
        Function<SRecordInstance, @Nullable String> getReferenceName
    ) {
        this.fieldCustomNames = fieldCustomNames;
        this.includedFields = includedFields;
        this.ignoredFields = ignoredFields;
        this.fieldEncoders = fieldEncoders;
        this.getReferenceName = getReferenceName;
    }

    private List<SFieldMeta> getFieldsToEncode(RecordMeta<?> meta) {
        // The explicit list comes out in the set's iteration order, not in the record's field
        // order.
        if (!includedFields.isEmpty()) return includedFields.stream().toList();

        // Copied because the configured set may be immutable, as with the empty set the default
        // constructor passes in, and must not grow with the exclusions added below.
        Set<SFieldMeta> ignored = new HashSet<>(ignoredFields);
        // exclude foreign key fields
        meta.getFieldMetas()
            .stream()
            .filter(field -> field instanceof SFieldReference)
            .map(field -> (SFieldReference<?>) field)
            .flatMap(field -> field.getForeignKeyMetas().stream())
            .forEach(ignored::add);
        // exclude id, name, enabled, and description fields
        RecordUtils.findIdField(meta).ifPresent(ignored::add);
        RecordUtils.findNameField(meta).ifPresent(ignored::add);
        RecordUtils.findEnabledField(meta).ifPresent(ignored::add);
        RecordUtils.findDescriptionField(meta).ifPresent(ignored::add);
        // Keeps the record's own field order, minus every ignored field.
        return meta.getFieldMetas().stream().filter(field -> !ignored.contains(field)).toList();
    }

    protected Gson getSecretGson() {
        if (secretGson == null) {
            // The hierarchy adapter makes SecretConfig and its subtypes serialize through
            // SecretConfig.GsonAdapter when encodeRecord calls toJsonTree.
            secretGson = new GsonBuilder().registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter()).create();
        }
        return secretGson;
    }

    @Override
    public JsonElement encodeRecord(RecordEncodingContext context) {
        JsonObject obj = new JsonObject();
        PersistentRecord dbRecord = context.getPersistentRecord();
        RecordMeta<?> meta = dbRecord.getMeta();
        for (SFieldMeta field : getFieldsToEncode(meta)) {
            String fieldName;
            if (fieldCustomNames.containsKey(field)) {
                fieldName = fieldCustomNames.get(field);
            } else {
                // Use the standard naming convention for fields
                fieldName = field.getFieldName();
                // A name of all letters in upper case is lowered whole, so "URL" becomes "url".
                // Other names only lose their first capital, so "ServerName" becomes "serverName"
                // and "MAX_SIZE" stays as it is, because the underscore is not an upper-case
                // letter.
                if (StringUtils.isAllUpperCase(fieldName)) {
                    fieldName = fieldName.toLowerCase();
                } else {
                    fieldName = StringUtils.uncapitalize(fieldName);
                }
            }

            if (fieldEncoders.containsKey(field)) {
                // The encoder alone decides what it writes and where, possibly nothing.
                fieldEncoders.get(field).accept(dbRecord, obj);
            } else if (field instanceof SFieldReference<?> referenceField) {
                // Look up the referenced record explicitly and encode it by name
                PersistenceSession session = context.getMigrationContext().getPersistenceSession();
                // The result is null when a foreign key value is null, when no record matches, or
                // when the lookup function returns null. In each case the field is still written,
                // as JSON null.
                String referenceName = findReference(
                    session,
                    dbRecord,
                    referenceField
                )
                    .flatMap(ref -> java.util.Optional.ofNullable(getReferenceName.apply(ref)))
                    .orElse(null);
                // Write the name to the JSON.
                write(obj, fieldName, referenceName);
            } else if (field instanceof EncodedStringField encodedStringField) {
                String str = dbRecord.getString(encodedStringField);
                // Falls back to the field's default only when nothing is stored.
                if (str == null) {
                    // Try the default value for the field
                    var defaultValue = encodedStringField.getDefault();
                    if (defaultValue != null) str = String.valueOf(defaultValue);
                }
                // With no stored value and no default, the key is left out entirely instead of
                // being written as null.
                if (str != null) {
                    // encrypt the value with the system encryption service and embed it as a secret
                    var systemEncryptionService = context.getMigrationContext().getSystemEncryptionService();
                    Plaintext plaintext = Plaintext.fromString(str, StandardCharsets.UTF_8);
                    JsonElement ciphertext;
                    try {
                        ciphertext = systemEncryptionService.encryptToJson(plaintext);
                    } catch (SystemEncryptionServiceException e) {
                        // A failure to encrypt aborts encoding of the whole record and keeps the
                        // field name in the message.
                        throw new IllegalStateException("unable to encrypt field %s".formatted(fieldName), e);
                    } finally {
                        // Clears the plaintext in finally, so it is wiped whether encryption
                        // succeeds or throws.
                        plaintext.clear();
                    }
                    // The ciphertext is wrapped as an embedded secret and serialized through the
                    // adapter-aware Gson.
                    var secretConfig = SecretConfig.embedded(ciphertext);
                    var jsonElement = getSecretGson().toJsonTree(secretConfig, SecretConfig.class);
                    write(obj, fieldName, jsonElement);
                }
            } else {
                Object value = dbRecord.getObject(field);
                // Byte arrays and dates have no direct JSON primitive form, so they are turned
                // into strings first.
                if (value instanceof byte[] blob) {
                    value = Base64.encodeBytes(blob, 8);
                } else if (value instanceof Date date) {
                    value = TypeUtilities.toString(date);
                }
                write(obj, fieldName, value);
            }
        }
        return obj;
    }

    /**
     * Finds the referenced record for the given reference field
     *
     * @param session        The persistence session to use
     * @param dbRecord       The record containing the reference field
     * @param referenceField The reference field to find the referenced record for
     * @return The referenced record, or empty if the referenced record does not exist or the foreign key is null
     */
    public static java.util.Optional<SRecordInstance> findReference(
        PersistenceSession session, PersistentRecord dbRecord, SFieldReference<?> referenceField
    ) {
        // The array is sized by the referenced table's primary key count and filled in foreign key
        // order, so position i holds the value for the i-th foreign key.
        Object[] keyValues = new Object[referenceField.getReferencedRecordMeta().getPrimaryKeys().length];
        int kv = 0;
        for (SFieldScalar key : referenceField.getForeignKeyMetas()) {
            Object fkValue = dbRecord.getObject(key);
            // One null component is enough to treat the whole reference as absent, and no query is
            // made.
            if (fkValue == null) {
                // The foreign key is null, so the reference is null
                return java.util.Optional.empty();
            }
            keyValues[kv] = fkValue;
            kv++;
        }
        // find may return null, for example when the row was deleted, and that becomes an empty
        // Optional.
        return java.util.Optional.ofNullable(session.find(referenceField.getReferencedRecordMeta(), keyValues));
    }

    private void write(JsonObject obj, String fieldName, Object value) {
        JsonElement jsonValue;
        // null becomes JSON null, JSON elements are used as they are, and anything else is turned
        // into a primitive.
        if (value == null) {
            jsonValue = JsonNull.INSTANCE;
        } else if (value instanceof JsonElement jsonElement) {
            jsonValue = jsonElement;
        } else {
            jsonValue = JsonUtilities.primitive(value);
        }
        // Parse the field name as a JsonPath, so that a nested path becomes nested JSON objects
        JsonPath path = JsonPath.parse(fieldName);
        String attributeName = path.getKey().toString();
        JsonObject parent = obj;
        // Walks each key above the last one, creating an empty object for any key that is missing,
        // so a path with parts "a" and "b" yields {"a": {"b": value}}. Objects that already exist
        // are reused, so several fields can share one parent.
        for (String key : path.getAsLinkedList().stream().map(JsonPath::getKey).map(Object::toString).limit(path.getDepth()).toList()) {
            JsonElement e = parent.get(key);
            if (e == null) {
                e = new JsonObject();
                parent.add(key, e);
            }
            // Throws if an existing member at this key is not a JSON object.
            parent = e.getAsJsonObject();
        }
        // Adding under a name that already exists replaces the earlier value.
        parent.add(attributeName, jsonValue);
    }

    /**
     * Returns null when the record's table has no name field.
     */
    public static @Nullable String getReferenceName(SRecordInstance record) {
        //noinspection unchecked
        return RecordUtils.findNameField(record.getMeta()).map(record::getString).orElse(null);
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * build hands these collections to the delegate without copying them, so the delegate
         * shares them with the builder.
         */
        private final Set<SFieldMeta> includedFields = new HashSet<>();
        private final Set<SFieldMeta> ignoredFields = new HashSet<>();
        private final Map<SFieldMeta, String> fieldCustomNames = new HashMap<>();
        private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders = new HashMap<>();

        private Function<SRecordInstance, @Nullable String> getReferenceName = DefaultRecordEncodingDelegate::getReferenceName;

        private Builder() {
        }

        /**
         * Any call here switches the delegate to explicit-list mode, in which ignoreField and the
         * default exclusions are no longer applied.
         */
        public Builder includeField(SFieldMeta... field) {
            this.includedFields.addAll(Arrays.asList(field));
            return this;
        }

        public Builder ignoreField(SFieldMeta... field) {
            this.ignoredFields.addAll(Arrays.asList(field));
            return this;
        }

        /**
         * For the same field, the last name given wins.
         */
        public Builder withCustomFieldName(SFieldMeta field, String customName) {
            this.fieldCustomNames.put(field, customName);
            return this;
        }

        /**
         * A later encoder for the same field replaces an earlier one.
         */
        public Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
            this.fieldEncoders.put(field, encoder);
            return this;
        }

        /**
         * An empty Optional writes nothing. A present element is written at customName parsed as a
         * JSON path. This customName is not added to fieldCustomNames.
         */
        public Builder withFieldEncoder(SFieldMeta field, String customName, Function<PersistentRecord, Optional<JsonElement>> encoder) {
            return withFieldEncoder(
                field,
                (record, jsonObject) -> encoder.apply(record).ifPresent(
                    jsonElement -> JsonUtilities.write(jsonObject, JsonPath.parse(customName), jsonElement, true)
                )
            );
        }

        /**
         * Replaces the default lookup by name field for every reference field.
         */
        public Builder withReferenceNameLookupFunction(Function<SRecordInstance, @Nullable String> getReferenceName) {
            this.getReferenceName = getReferenceName;
            return this;
        }

        public DefaultRecordEncodingDelegate build() {
            return new DefaultRecordEncodingDelegate(
                fieldCustomNames,
                includedFields,
                ignoredFields,
                fieldEncoders,
                getReferenceName
            );
        }
    }
}
