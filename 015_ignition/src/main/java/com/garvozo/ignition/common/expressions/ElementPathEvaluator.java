/*
 * Walks a parsed JsonPath down a nested source object one step at a time, handing map-key and
 * array-index access to an ElementExtractor so that any tree type can be used. The constructor
 * flattens the path into index-aligned arrays of keys and per-step path strings. extractData
 * checks its inputs, extractItem loops over the remaining steps, and extractItemAtKey chooses map
 * or array access by the key's type. Failures are returned as an expression-evaluation error
 * QualifiedValue instead of being thrown.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import org.jspecify.annotations.Nullable;

/**
 * A class that uses a {@link JsonPath} to extract data from a variety of sources.
 * <p></p>
 * Super object agnostic! Plug in your source object as well as an implementation of {@link ElementExtractor}.
 */
public class ElementPathEvaluator {

    private final JsonPath jsonPath;
    /**
     * An Integer key is an array index and a String key is a map key; elementPaths at the same
     * index holds the path text used in error messages.
     */
    private final Object[] keys;
    private final String[] elementPaths;

    public static ElementPathEvaluator fromString(final String jsonPath) throws IllegalArgumentException {
        JsonPath path = JsonPath.parse(jsonPath);
        return new ElementPathEvaluator(path);
    }

    /**
     * Do not construct these directly. Instead, call {@link ElementPathEvaluator#fromString}.
     */
    private ElementPathEvaluator(JsonPath path) {
        this.jsonPath = path;

        // A null path gives empty arrays, so extraction with skipCount 0 returns the source object
        // itself.
        if (path != null) {
            JsonPath[] pathElements = path.getPathElements();
            this.keys = new Object[pathElements.length];
            this.elementPaths = new String[pathElements.length];

            for (int i = 0; i < pathElements.length; i++) {
                JsonPath pathElement = pathElements[i];
                // Get key
                this.keys[i] = pathElement.getKey();
                // Get element path
                this.elementPaths[i] = pathElement.toString();
            }
        } else {
            this.keys = new Object[0];
            this.elementPaths = new String[0];
        }
    }

    public JsonPath jsonPath() {
        return jsonPath;
    }

    public Object[] keys() {
        return keys;
    }

    /**
     * skipCount starts the walk partway down the path and must lie in 0..keys.length; for path
     * a.b, skipCount 1 evaluates only b against dict, and skipCount 2 returns dict itself.
     */
    public <T> QualifiedValue extractData(
        int skipCount,
        @Nullable T dict,
        final ElementExtractor<T> extractor
    ) {
        if (skipCount < 0 || skipCount > keys.length) {
            return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                "Cannot skip %d elements of path '%s'".formatted(skipCount, jsonPath.toString())
            );
        } else if (dict == null) {
            return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                "Cannot evaluate path '%s' against a null object".formatted(jsonPath.toString())
            );
        }

        return extractItem(skipCount, dict, extractor);
    }

    private <T> QualifiedValue extractItem(
        final int skipCount,
        T dict,
        final ElementExtractor<T> extractor
    ) {
        T current = dict;

        int index = skipCount;
        for (; index < keys.length; index++) {
            // Reached when an extractor returned null for the previous step.
            if (current == null) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                    "Missing element. path='%s'".formatted(elementPaths[index])
                );
            }

            try {
                current = extractItemAtKey(extractor, current, index);
            } catch (ElementExtractor.ElementNotFoundException | IndexOutOfBoundsException ex) {
                // Keys that are not found and indexes out of range become a missing-element
                // message, while a wrong container type arrives as an IllegalArgumentException
                // whose message already carries the container path.
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(missingElementMessage(extractor, current, index));
            } catch (IllegalArgumentException ex) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(ex.getMessage());
            }
        }

        // Only leaves that the extractor calls primitive are converted to plain Java values;
        // objects and arrays stay as the extractor's element type.
        Object finalElement = current != null && extractor.isPrimitive(current) ? extractor.toJava(current) : current;

        return BasicQualifiedValue.fromObject(finalElement);
    }

    private <T> String missingElementMessage(ElementExtractor<T> extractor, T container, int index) {
        // Array steps report the index and the actual size, e.g. key 5 on a three-element array
        // gives 'Index 5 out of bounds for length 3'.
        if (keys[index] instanceof Integer arrayIndex) {
            return "Index %d out of bounds for length %d. path='%s'".formatted(
                arrayIndex,
                extractor.arraySize(container),
                elementPaths[index]
            );
        }

        return "Missing element. path='%s'".formatted(elementPaths[index]);
    }

    private <T> @Nullable T extractItemAtKey(
        ElementExtractor<T> extractor,
        T element,
        int index
    ) {
        // Get key at index
        Object key = keys[index];

        // Get path of the container element (one path string before current index)
        String containerPath = index == 0 ? "" : elementPaths[index-1];

        // A key of the wrong kind for its container throws with the extractor's expected type
        // name, the actual class and the container path, which is empty at the first step.
        if (key instanceof Integer arrayIndex) {

            if (extractor.isArray(element)) {
                return extractor.extractIndex(element, arrayIndex);
            }

            String clazz = element.getClass().getSimpleName();
            throw new IllegalArgumentException(
                "Expected %s but was %s. path='%s'".formatted(extractor.arrayName(), clazz, containerPath)
            );
        } else if (key instanceof String stringKey) {

            if (extractor.isMap(element)) {
                return extractor.extractKey(element, stringKey);
            }

            String clazz = element.getClass().getSimpleName();
            throw new IllegalArgumentException(
                "Expected %s but was %s. path='%s'".formatted(extractor.mapName(), clazz, containerPath)
            );
        }

        throw new IllegalArgumentException("Unexpected key type %s".formatted(key.getClass().getSimpleName()));
    }
}
