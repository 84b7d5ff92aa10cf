/*
 * Static helpers for Gson-style JSON trees: building objects from key/value pairs, reading typed
 * values at a path with defaults, merging, sorted deep copies, masking values by key, filtered
 * copies, writing values at a path, and converting between JSON and plain Java values. Each typed
 * reader hands the element found by read() to one of the AS_* converters and falls back to the
 * caller's default when either step yields empty. The two write overloads, one for JsonElement
 * trees and one for DocumentElement trees, turn the value into an element with javaToJson or
 * primitive. When a conversion throws, they fall back to primitive and log the error at debug
 * level. The nested adapters handle byte arrays and locales for serialization.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.DocumentPrimitive;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.i18n.LocaleUtils;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JsonUtilities {

    /**
     * Used only by the write overloads, to record at debug level why a value could not be
     * converted before the primitive fallback is applied.
     */
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("utilities.json");
    
    /**
     * Pairs alternate key then value, e.g. asJsonObject("a", 1, "b", "x") gives {"a":1,"b":"x"}; a
     * repeated key keeps the later value because each add replaces the member.
     */
    public static JsonObject asJsonObject(Object... pairs) {
        JsonObject obj = new JsonObject();
        
        // Steps two at a time, so an odd number of arguments fails with
        // ArrayIndexOutOfBoundsException when reading the missing final value.
        for (int i = 0; i < pairs.length; i += 2) {
            
            // A key that is not a String fails here with ClassCastException.
            String key = (String) pairs[i];
            Object val = pairs[i + 1];

            if (val instanceof String) {
                obj.addProperty(key, (String) val);
            }
            else if (val instanceof Number) {
                obj.addProperty(key, (Number) val);
            }
            else if (val instanceof Boolean) {
                obj.addProperty(key, (Boolean) val);
            }
            else if (val instanceof JsonElement) {
                obj.add(key, (JsonElement) val);
            }
            else {
                // Reached for any other value type and also for a null value, since null matches
                // none of the instanceof checks.
                throw new IllegalArgumentException();
            }
            
        }
        return obj;
    }

    /**
     * Returns the default when json is null, the path is missing, or the element is not a
     * primitive; JSON null is not a primitive, so it also yields the default.
     */
    public static String readString(@Nullable JsonElement json, @Nonnull String path, @Nullable String defaultValue) {
        return read(json, path).flatMap(AS_STRING).orElse(defaultValue);
    }
    
    public static double readNumber(@Nullable JsonElement json, @Nonnull String path, double defaultValue) {
        return read(json, path).flatMap(AS_NUMBER).orElse(defaultValue);
    }

    /**
     * A numeric primitive such as 12.7 is narrowed by intValue to 12, not rounded.
     */
    public static int readInteger(@Nullable JsonElement json, @Nonnull String path, int defaultValue) {
        return read(json, path).flatMap(AS_INTEGER).orElse(defaultValue);
    }
 
    /**
     * Narrowing goes through shortValue, so numbers outside the short range wrap instead of
     * failing.
     */
    public static short readShort(@Nullable JsonElement json, @Nonnull String path, short defaultValue) {
        return read(json, path).flatMap(AS_SHORT).orElse(defaultValue);
    }
 
    public static long readLong(@Nullable JsonElement json, @Nonnull String path, long defaultValue) {
        return read(json, path).flatMap(AS_LONG).orElse(defaultValue);
    }
    
    public static boolean readBoolean(@Nullable JsonElement json, @Nonnull String path, boolean defaultValue) {
        return read(json, path).flatMap(AS_BOOLEAN).orElse(defaultValue);
    }

    /**
     * Unlike the scalar readers, these take no default and return empty when the element at the
     * path is not an object, or not an array for readArray.
     */
    public static Optional<JsonObject> readObject(JsonElement json, String path) {
        return read(json, path).flatMap(AS_OBJECT);
    }
    
    public static Optional<JsonArray> readArray(JsonElement json, String path) {
        return read(json, path).flatMap(AS_ARRAY);
    }
 
    /**
     * Any primitive counts, so a number or boolean comes back as its string form rather than as
     * empty.
     */
    private static final Function<JsonElement, Optional<String>> AS_STRING =
            e -> {
                if (e.isJsonPrimitive()) {
                    return Optional.of(e.getAsJsonPrimitive().getAsString());
                }
                return Optional.empty();
            };

    /**
     * Non-primitives and primitives whose boolean conversion throws ClassCastException give empty,
     * which the reader replaces with its default.
     */
    private static final Function<JsonElement, Optional<Boolean>> AS_BOOLEAN =
            e -> {
                if (e.isJsonPrimitive()) {
                    try {
                        return Optional.of(e.getAsJsonPrimitive().getAsBoolean());
                    }
                    catch (ClassCastException ignored) {
                        return Optional.empty();
                    }
                }
                return Optional.empty();
            };

    private static final Function<JsonElement, Optional<Double>> AS_NUMBER =
        e -> {
            if (e.isJsonPrimitive()) {
                JsonPrimitive prim = e.getAsJsonPrimitive();
                
                if (prim.isNumber()) {
                    return Optional.of(e.getAsNumber().doubleValue());
                } 
                else {
                    try {
                        return Optional.of(TypeUtilities.toDouble(e.getAsString()));
                    } catch (Exception ignored) {
                        return Optional.empty();
                    }
                }
            }
            return Optional.empty();
        };
    

    /**
     * Same two-way split as AS_NUMBER: numeric primitives are truncated by intValue, and strings
     * are passed to TypeUtilities.toInteger.
     */
    private static final Function<JsonElement, Optional<Integer>> AS_INTEGER =
            e -> {
                if (e.isJsonPrimitive()) {
                    JsonPrimitive prim = e.getAsJsonPrimitive();
                    
                    if (prim.isNumber()) {
                        return Optional.of(e.getAsNumber().intValue());
                    } 
                    else {
                        try {
                            return Optional.of(TypeUtilities.toInteger(e.getAsString()));
                        } catch (Exception ignored) {
                            return Optional.empty();
                        }
                    }
                }
                return Optional.empty();
            };

    /**
     * Numeric primitives are converted with longValue; strings are passed to TypeUtilities.toLong,
     * and a failure gives empty.
     */
    private static final Function<JsonElement, Optional<Long>> AS_LONG =
            e -> {
                if (e.isJsonPrimitive()) {
                    JsonPrimitive prim = e.getAsJsonPrimitive();
                    
                    if (prim.isNumber()) {
                        return Optional.of(e.getAsNumber().longValue());
                    } 
                    else {
                        try {
                            return Optional.of(TypeUtilities.toLong(e.getAsString()));
                        } catch (Exception ignored) {
                            return Optional.empty();
                        }
                    }
                }
                return Optional.empty();
            };

    /**
     * Numeric primitives are converted with shortValue; strings are passed to
     * TypeUtilities.toShort, and a failure gives empty.
     */
    private static final Function<JsonElement, Optional<Short>> AS_SHORT =
            e -> {
                if (e.isJsonPrimitive()) {
                    JsonPrimitive prim = e.getAsJsonPrimitive();
                    
                    if (prim.isNumber()) {
                        return Optional.of(e.getAsNumber().shortValue());
                    } 
                    else {
                        try {
                            return Optional.of(TypeUtilities.toShort(e.getAsString()));
                        } catch (Exception ignored) {
                            return Optional.empty();
                        }
                    }
                }
                return Optional.empty();
            };
 
    /**
     * Wraps an object as is and gives empty for arrays, primitives and JSON null; AS_ARRAY does
     * the same for arrays.
     */
    private static final Function<JsonElement, Optional<JsonObject>> AS_OBJECT = 
            e -> {
        if ( e.isJsonObject()) {
            return Optional.of(e.getAsJsonObject());
        }
        return Optional.empty();
    };

    private static final Function<JsonElement, Optional<JsonArray>> AS_ARRAY = 
            e -> {
        if (e.isJsonArray()) {
            return Optional.of(e.getAsJsonArray());
        }
        return Optional.empty();
    };
    
    /**
     * Walks the parsed path one element at a time from the given root. Numeric keys index into
     * arrays and all other keys name object members; a null root, a step into the wrong container
     * kind, or a missing member gives empty.
     */
    public static Optional<JsonElement> read(JsonElement json, String path) {
        if (json == null) {
            return Optional.empty();
        }

        JsonElement current = json;
        JsonPath jsonPath = JsonPath.parse(path);
        for (JsonPath e : jsonPath.getPathElements()) {
            Object key = e.getKey();
            // A member lookup that found nothing leaves current null, and this check stops the
            // walk at the next step instead of dereferencing it.
            if (current == null) {
                return Optional.empty();
            }
            // The container kind must match the key kind: an index used on an object, or a name
            // used on an array, gives empty rather than an exception.
            if (key instanceof Number) {
                if (!current.isJsonArray()) {
                    return Optional.empty();
                }
                int index = ((Number) key).intValue();
                current = current.getAsJsonArray().get(index);
            } else {
                String memberName = (String) key;
                if (!current.isJsonObject()) {
                    return Optional.empty();
                }
                current = current.getAsJsonObject().get(memberName);
            }
        }
        // ofNullable covers a missing last member; a present JSON null is returned as a non-empty
        // JsonNull element.
        return Optional.ofNullable(current);
    }
	/**
     * Merge multiple objects.
     *
     * In the case of a key collision, the last value wins; nested objects are merged recursively.
     */
    public static JsonObject merge(JsonObject... jsonObjects) {
    	// A null varargs array returns null, while null entries inside it are skipped below, so
    	// merge() with no arguments returns an empty object.
    	if (jsonObjects == null) {
    		return null;
    	}
		JsonObject merged = new JsonObject();
		// Objects are applied left to right, e.g. merging {"a":{"x":1},"b":1} then
		// {"a":{"y":2},"b":2} gives {"a":{"x":1,"y":2},"b":2}.
		for (JsonObject jsonObject : jsonObjects) {
			if (jsonObject != null) {
				jsonObject.entrySet().forEach(entry -> {
					String key = entry.getKey();
					JsonElement value = entry.getValue();
					if (merged.has(key)) {
						JsonElement existingElement = merged.get(key);
						// Recursion happens only when both sides are objects; if either side is an
						// array or primitive, the later value replaces the earlier one.
						if (value.isJsonObject() && existingElement.isJsonObject()) {
							merged.add(key, merge(existingElement.getAsJsonObject(), value.getAsJsonObject()));
						} else {
							merged.add(key, value);
						}
					} else {
						merged.add(key, value);
					}
				});
			}
		}
		return merged;
	}

    /**
     * Create a deep copy that's also deterministic. JsonObjects that differ only
     * in the order of their properties will equal each other and produce the same
     * output via toString. Property types and array order are preserved.
     * @param json JsonElement to copy
     * @return A JsonElement equal to the one passed in, while having the same output for toString. Primitive
     *         and generic elements are returned directly.
     */
    public static JsonElement createDeterministicCopy(JsonElement json) {
    	if (json != null) {
	        // Depth-first copy that always iterates object keys in alphabetical order,
	        // discarding the original property order.
	 	    if (json.isJsonObject()) {
	 	    	JsonObject obj = (JsonObject)json;
		    	JsonObject result = new JsonObject();
		    	// Sorting uses the natural String order, so keys are ordered by char code and "B"
		    	// sorts before "a".
		    	obj.keySet().stream().sorted().forEach(k -> result.add(k, createDeterministicCopy(obj.get(k))));
		    	return result;
	 	    } else if (json.isJsonArray()) {
	 	    	JsonArray array = (JsonArray)json;
	 	    	JsonArray result = new JsonArray(array.size());
	 	    	// The array is pre-sized to the source length; elements are appended in their
	 	    	// original order, each copied recursively.
	 	    	if (array.size() > 0) {
					array.iterator().forEachRemaining(e -> result.add(createDeterministicCopy(e)));
	 	    	}
	 	    	return result;
	 	    } else {
	 	    	// Primitives and JSON null are not copied, so the result can share these leaf
	 	    	// instances with the input.
	 	    	return json;
	 	    }
    	} else {
    		return json;
    	}
    }

    /**
     * The text that {@link #obfuscateValuesByKey(JsonElement, Predicate)} puts in place of a hidden value.
     */
    public static final String OBFUSCATED_VALUE = "********";

    /**
     * Hides sensitive values in place: throughout the tree, in objects nested in objects and arrays,
     * every member whose key the predicate accepts gets its value, whatever it is, replaced by
     * {@link #OBFUSCATED_VALUE}. A null value stays null.
     */
    public static void obfuscateValuesByKey(JsonElement json, Predicate<String> isSensitive) {
        if (json == null) {
            return;
        }
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            // Members are replaced through entry.setValue during iteration, so the key set and
            // member order stay unchanged.
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                JsonElement value = entry.getValue();
                if (isSensitive.test(entry.getKey())) {
                    // A sensitive member's subtree is not descended into, because the whole value
                    // is replaced by the mask.
                    if (value != null && !value.isJsonNull()) {
                        entry.setValue(new JsonPrimitive(OBFUSCATED_VALUE));
                    }
                } else {
                    // Only the values of non-sensitive keys are searched further, so a sensitive
                    // key nested under another sensitive key is simply covered by the outer mask.
                    obfuscateValuesByKey(value, isSensitive);
                }
            }
        } else if (json.isJsonArray()) {
            // Array elements are not tested against the predicate themselves, since they have no
            // key; only objects found inside them are.
            for (JsonElement element : json.getAsJsonArray()) {
                obfuscateValuesByKey(element, isSensitive);
            }
        }
    }

    /**
     * Starts from JsonPath.ROOT, so the predicate sees each path built from the root object down;
     * the cast back to JsonObject holds because an object input yields an object copy.
     */
    public static JsonObject createFilteredCopy(JsonObject root, Predicate<JsonPath> pass) {
        return createFilteredCopy(JsonPath.ROOT, root, pass).getAsJsonObject();
    }

    /**
     * Tests each child's path before descending into it, so rejecting a path drops the whole
     * subtree under it and the predicate is never asked about its descendants.
     */
    private static JsonElement createFilteredCopy(JsonPath path, JsonElement element, Predicate<JsonPath> pass) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            element.getAsJsonObject().entrySet().forEach(
                    entry -> {
                        JsonPath childPath = path.createChildPath(entry.getKey());
                        // Rejected object members are simply left out of the copy.
                        if (pass.test(childPath)) {
                            copy.add(entry.getKey(), createFilteredCopy(childPath, entry.getValue(), pass));
                        }
                    });
            return copy;
        }
        else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                JsonPath childPath = path.createChildPath(i);
                JsonElement child = element.getAsJsonArray().get(i);
                if (pass.test(childPath)) {
                    copy.add(createFilteredCopy(childPath, child, pass));
                }
                else {
                    // Rejected array elements become JSON null instead of being removed, so the
                    // kept elements keep their indices; e.g. rejecting index 0 of [1,2] gives
                    // [null,2].
                    copy.add(JsonNull.INSTANCE);
                }
            }
            return copy;
        }
        // Primitives and JSON null are returned as is rather than copied.
        return element;
    }

    /**
     * Walks the path while remembering the previous element, so after the loop parentElement is
     * the container of the last key and targetElement is that key's current value, or null if the
     * member is absent. The value then replaces or adds the last member.
     */
    public static void write(JsonElement element, JsonPath jsonPath, Object value, boolean allowNewMembers) throws IllegalArgumentException {
        JsonElement parentElement = element;
        JsonElement targetElement = element;

        // Each step uses getAsJsonArray or getAsJsonObject, so the container kinds along the path
        // must match the key kinds.
        for (JsonPath e : jsonPath.getPathElements()) {
            Object key = e.getKey();
            if (key instanceof Number) {
                int index = ((Number) key).intValue();
                parentElement = targetElement;
                targetElement = targetElement.getAsJsonArray().get(index);
            }
            else {
                String memberName = (String) key;
                parentElement = targetElement;
                targetElement = targetElement.getAsJsonObject().get(memberName);
            }
        }

        // With allowNewMembers false, an absent last member is an error; with it true, the next
        // branch may create the member.
        if (parentElement == null || (!allowNewMembers && targetElement == null)) {
            throw new IllegalArgumentException(String.format("Path '%s' cannot be located", jsonPath.toString()));
        }

        // Add a json member through the parent.
        // Note: references to targetElement are now invalid
        else if (targetElement == null && !(jsonPath.getKey() instanceof Number) && parentElement.isJsonObject()) {
            // New members are added only by name to an object parent; javaToJson parses the
            // value's string form as JSON, and primitive(value) is used if that throws.
            JsonElement newMemberElement;
            try {
                newMemberElement = javaToJson(value);
            } catch (Throwable t) {
                LOGGER.debugf("Error parsing value: %s", value, t);
                newMemberElement = primitive(value);
            }
            parentElement.getAsJsonObject().add(TypeUtilities.toString(jsonPath.getKey()), newMemberElement);
        }
        else if (targetElement == null) {
            // Reached when the last member is missing and either the last key is an index or the
            // parent is not an object, so arrays are never grown here.
            throw new IllegalArgumentException(String.format("Path '%s' cannot accept new members", jsonPath.toString()));
        }

        // For arrays, the index must be replaced
        else if (parentElement.isJsonArray()) {
            // The new value keeps the kind of the element it replaces: an existing array or object
            // is replaced by the value parsed as JSON text, and everything else by a primitive.
            int targetIndex = ((Number) jsonPath.getKey()).intValue();
            if (targetElement.isJsonArray()) {
                try {
                    // The value must be a String holding JSON of the same kind; a non-String value
                    // (ClassCastException), unparsable text, or text of the other kind all land in
                    // the catch and store a primitive instead.
                    JsonArray valueAsArray = new JsonParser().parse((String) value).getAsJsonArray();
                    parentElement.getAsJsonArray().set(targetIndex, valueAsArray);
                } catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsJsonArray().set(targetIndex, primitive(value));
                }
            }
            else if (targetElement.isJsonObject()) {
                try {
                    JsonObject valueAsObject = new JsonParser().parse((String) value).getAsJsonObject();
                    parentElement.getAsJsonArray().set(targetIndex, valueAsObject);
                } catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsJsonArray().set(targetIndex, primitive(value));
                }
            }
            else {
                parentElement.getAsJsonArray().set(targetIndex, primitive(value));
            }
        }

        // For objects, the member must be replaced (sometimes the object)
        else if (parentElement.isJsonObject()) {
            // Same kind-preserving replacement as for arrays, but add() overwrites the named
            // member of the parent object.
            String memberName = (String) jsonPath.getKey();

            if (targetElement.isJsonArray()) {
                try {
                    JsonArray valueAsArray = new JsonParser().parse((String) value).getAsJsonArray();
                    parentElement.getAsJsonObject().add(memberName, valueAsArray);
                } catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsJsonObject().add(memberName, primitive(value));
                }
            }
            else if (targetElement.isJsonObject()) {
                try {
                    JsonObject valueAsObject = new JsonParser().parse((String) value).getAsJsonObject();
                    parentElement.getAsJsonObject().add(memberName, valueAsObject);
                } catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsJsonObject().add(memberName, primitive(value));
                }
            }
            else {
                parentElement.getAsJsonObject().add(memberName, primitive(value));
            }
        }
        else {
            throw new IllegalArgumentException("Path is not a valid write target.");
        }
    }

    /**
     * Mirrors the JsonElement overload on Document trees. The difference is that array and object
     * targets convert the value with javaToJson instead of casting it to String, so JsonElement
     * values are accepted directly, and results are wrapped in the Document types.
     */
    public static void write(DocumentElement element, JsonPath jsonPath, Object value, boolean allowNewMembers)
            throws IllegalArgumentException {
        DocumentElement parentElement = element;
        DocumentElement targetElement = element;

        // As in the JSON overload, each step assumes the container kind matches the key kind.
        for (JsonPath e: jsonPath.getPathElements()) {
            Object key = e.getKey();
            if (key instanceof Number) {
                int index = ((Number) key).intValue();
                parentElement = targetElement;
                targetElement = targetElement.getAsDocumentArray().get(index);
            }
            else {
                String memberName = (String) key;
                parentElement = targetElement;
                targetElement = targetElement.getAsDocument().get(memberName);
            }
        }

        // Same locate rule: a missing parent, or a missing target when new members are not
        // allowed, is an error.
        if (parentElement == null || (!allowNewMembers && targetElement == null)) {
            throw new IllegalArgumentException(String.format("Path '%s' cannot be located", jsonPath.toString()));
        }

        // Add a json member through the parent.
        // Note: references to targetElement are now invalid
        else if (targetElement == null && !(jsonPath.getKey() instanceof Number) && parentElement.isDocument()) {
            DocumentElement newMemberElement;
            try {
                // The converted JSON is wrapped with DocumentElement.fromJson; if conversion
                // fails, the value is stored as a DocumentPrimitive.
                newMemberElement = DocumentElement.fromJson(javaToJson(value));
            }
            catch (Throwable t) {
                LOGGER.debugf("Error parsing value: %s", value, t);
                newMemberElement = DocumentPrimitive.fromJson(primitive(value));
            }
            parentElement.getAsDocument().add(TypeUtilities.toString(jsonPath.getKey()), newMemberElement);
        }
        else if (targetElement == null) {
            throw new IllegalArgumentException(String.format("Path '%s' cannot accept new members", jsonPath.toString()));
        }

        // For arrays, the index must be replaced
        else if (parentElement.isDocumentArray()) {
            int targetIndex = ((Number) jsonPath.getKey()).intValue();
            if (targetElement.isDocumentArray()) {
                try {
                    // getAsJsonArray throws when the value converts to anything but an array,
                    // which sends control to the primitive fallback.
                    JsonArray valueAsArray = javaToJson(value).getAsJsonArray();
                    parentElement.getAsDocumentArray().set(targetIndex, DocumentArray.fromJson(valueAsArray));
                } catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsDocumentArray().set(targetIndex, DocumentPrimitive.fromJson(primitive(value)));
                }
            }
            else if (targetElement.isDocument()) {
                try {
                    JsonObject valueAsObject = javaToJson(value).getAsJsonObject();
                    parentElement.getAsDocumentArray().set(targetIndex, DocumentPrimitive.fromJson(valueAsObject));
                } catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsDocumentArray().set(targetIndex, DocumentPrimitive.fromJson(primitive(value)));
                }
            }
            else {
                parentElement.getAsDocumentArray().set(targetIndex, DocumentPrimitive.fromJson(primitive(value)));
            }
        }

        // For objects, the member must be replaced (sometimes the object)
        else if (parentElement.isDocument()) {
            String memberName = (String) jsonPath.getKey();

            // Object parents get the member replaced by name with add(), using the same array,
            // object or primitive choice based on the current value's kind.
            if (targetElement.isDocumentArray()) {
                try {
                    JsonArray valueAsArray = javaToJson(value).getAsJsonArray();
                    parentElement.getAsDocument().add(memberName, DocumentArray.fromJson(valueAsArray));
                }
                catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsDocument().add(memberName, DocumentPrimitive.fromJson(primitive(value)));
                }
            }
            else if (targetElement.isDocument()) {
                try {
                    JsonObject valueAsObject = javaToJson(value).getAsJsonObject();
                    parentElement.getAsDocument().add(memberName, Document.fromJson(valueAsObject));
                }
                catch (Throwable t) {
                    LOGGER.debugf("Error parsing value: %s", value, t);
                    parentElement.getAsDocument().add(memberName, DocumentPrimitive.fromJson(primitive(value)));
                }
            }
            else {
                parentElement.getAsDocument().add(memberName, DocumentPrimitive.fromJson(primitive(value)));
            }
        }
        else {
            throw new IllegalArgumentException("Path is not a valid write target.");
        }
    }
    
    /**
     * Converts byte arrays to and from a single JSON string using the project's Base64 helper.
     */
    public static class ByteArrayAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
    
        @Override
        public byte[] deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // The element must be a primitive readable as a string; the text is decoded with
            // Base64.decodePlain.
            return Base64.decodePlain(json.getAsString());
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            // The option value passed to encodeBytes is handed to the Base64 helper as is.
            return new JsonPrimitive(Base64.encodeBytes(src, 8));
        }
    
    }

    /**
     * Writes a Locale as its string form ("en_US"); reads that form or a BCP 47 tag ("en-US").
     */
    public static class LocaleAdapter implements JsonSerializer<Locale>, JsonDeserializer<Locale> {

        @Override
        public Locale deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Any text that LocaleUtils.parseLocale cannot read turns into a JsonParseException
            // that names the text.
            String text = json.getAsString();
            return LocaleUtils.parseLocale(text)
                .orElseThrow(() -> new JsonParseException("Invalid locale: " + text));
        }

        @Override
        public JsonElement serialize(Locale src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

    }

    /**
     * Converts a JSON tree to plain Java values: null, Long or Double, Boolean, String, List for
     * arrays, and HashMap for objects, recursing into containers.
     */
    public static Object json2Java(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        else if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                // Numbers are parsed from their JSON text, trying long first: 42 becomes Long 42,
                // while 4.2, 1e3 or a value beyond the long range fail that parse and become
                // Double.
                String number = primitive.toString();
                try {
                    return Long.parseLong(number);
                }
                catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            }
            else if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            else {
                return primitive.getAsString();
            }
        }
        else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            List<Object> list = new ArrayList<>(array.size());
            array.forEach(e -> list.add(json2Java(e)));
            return list;
        }
        else if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // A HashMap does not keep the object's member order.
            Map<String, Object> map = new HashMap<>();
            obj.keySet().forEach(key -> map.put(key, json2Java(obj.get(key))));
            return map;
        }
        else {
            throw new IllegalArgumentException("Unknown json element type: " + element);
        }
    }

    /**
     * Converts a Java value to JSON: null becomes JsonNull, JSON elements are deep-copied so the
     * caller's tree is not shared, and anything else is parsed from its TypeUtilities.toString
     * form. Parse errors propagate to the caller, and both write overloads catch them.
     */
    public static JsonElement javaToJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        else if (value instanceof JsonElement) {
            return ((JsonElement) value).deepCopy();
        }
        else {
            return new JsonParser().parse(TypeUtilities.toString(value));
        }
    }

    /**
     * Existing primitives are returned unchanged; booleans and numbers keep their JSON type; any
     * other object becomes a string primitive of its toString.
     */
    public static JsonPrimitive primitive(Object value) {
        if (value instanceof JsonPrimitive) {
            return (JsonPrimitive) value;
        }
        else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        else {
            return new JsonPrimitive(value.toString());
        }
    }

    /**
     * Calls the mapper once per element in array order, so the list has the same size and order as
     * the array.
     */
    @Nonnull
    public static <T> List<T> arrayMap(@Nonnull JsonArray array, @Nonnull Function<JsonElement, T> mapper) {
        List<T> ret = new ArrayList<>(array.size());
        array.forEach(e -> ret.add(mapper.apply(e)));
        return ret;
    }

}
