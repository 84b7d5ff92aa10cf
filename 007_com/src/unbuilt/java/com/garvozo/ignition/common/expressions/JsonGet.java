/*
 * Implements a two-argument jsonGet function that reads the element found at a JSON path. The
 * source can be a JsonObject, a Document converted to JSON, or any other value parsed from its
 * string form. The path is parsed through the shared cache and walked one key at a time. The
 * element reached becomes a Boolean, a Long or Double, or a String. Objects, arrays and JSON null
 * become a Document or JSON text, depending on the source type. Any failure yields a null value
 * whose error quality carries the message.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonGet extends JsonPathCachingFunction {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonGet.class);

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {

        QualifiedValue qv0 = args[0].execute();
        QualifiedValue qv1 = args[1].execute();
        // The combined argument quality is attached only to successful results.
        QualityCode quality = QualityCode.worstOf(qv0.getQuality(), qv1.getQuality());

        try {
            JsonElement jsonElement;

            Object value0 = qv0.getValue();
            // Only a JsonObject is used as is. A JsonArray or other element falls to the last
            // branch and is parsed again from its string form.
            if (value0 instanceof JsonObject) {
                jsonElement = (JsonObject) value0;
            } else if (value0 instanceof Document) {
                Document doc = (Document)value0;
                jsonElement = doc.toJsonElement();
            } else {
                jsonElement = new JsonParser().parse(TypeUtilities.toString(qv0.getValue()));
            }

            String pathString = TypeUtilities.toString(qv1.getValue());

            JsonPath jsonPath = getOrParseJsonPath(pathString);

            JsonElement current = jsonElement;

            // Walk down the path: numeric keys index into arrays, other keys into object members
            for (JsonPath e : jsonPath.getPathElements()) {
                Object key = e.getKey();
                if (key instanceof Number) {
                    int index = ((Number) key).intValue();
                    // A numeric key needs the current element to be an array and the index to be
                    // in range. Otherwise the call throws, and the outer catch returns the error
                    // result.
                    current = current.getAsJsonArray().get(index);
                } else {
                    String memberName = (String) key;
                    // A missing member gives null here. That null then fails on the next step or
                    // at the primitive check below, so an absent key also ends in the error
                    // result.
                    current = current.getAsJsonObject().get(memberName);
                }
            }

            QualifiedValue value;

            if (current.isJsonPrimitive()) {
                JsonPrimitive primitive = current.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    value = new BasicQualifiedValue(current.getAsBoolean(), quality);

                } else if (primitive.isNumber()) {
                    Number number = current.getAsNumber();
                    // Number text that fits a long, such as 42, becomes Long 42. Text with a
                    // fraction or an exponent, such as 1.5 or 1e3, throws here and becomes Double
                    // 1.5 or 1000.0. Integers beyond the long range also become Double and can
                    // lose precision.
                    try {
                        // We'd like Integer but we can't lose precision
                        number = Long.parseLong(number.toString());
                    } catch (NumberFormatException e) {
                        // not long, must be double
                        number = Double.parseDouble(number.toString());
                    }

                    value = new BasicQualifiedValue(number, quality);

                } else { // isString
                    value = new BasicQualifiedValue(current.getAsString(), quality);
                }

            } else {
                // Objects, arrays and JSON null stay structured as a Document only when the input
                // was a Document or a JsonObject. For parsed text input, the element's JSON text
                // is returned.
                if (value0 instanceof Document || value0 instanceof JsonObject)
                    value = new BasicQualifiedValue(Document.fromJson(current), quality);
                else
                    value = new BasicQualifiedValue(current.toString(), quality);
            }

            return value;
        } catch (Throwable t) {
            LOGGER.debug("Error executing jsonGet(): {}", t.getMessage(), t);
            // The error quality carries the exception message, and the argument qualities are
            // dropped.
            return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive(String.format("Error executing jsonGet(): %s", t.getMessage())));
        }
    }

    public void initArgs(Expression[] args) {
        // Checked once when the node is built, so execute can read args 0 and 1 directly.
        if (args.length != 2)
            throw new RuntimeException("Function jsonGet(json, path) takes 2 arguments");
    }

    public Class<?> getType() {
        return Object.class;
    }

    public String getArgDocString() {
        return "json, path";
    }
}
