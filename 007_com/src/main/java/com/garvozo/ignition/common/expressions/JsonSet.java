/*
 * Implements the three-argument jsonSet expression function. It evaluates the json, path and value
 * arguments, writes the value at the parsed path into a JSON tree, and returns the changed tree. A
 * DocumentElement input is converted to a JsonElement and returned as a Document. Any other input
 * is parsed from its string form and returned as JSON text. Paths are parsed through the shared
 * cache in JsonPathCachingFunction. The result quality is the worst of the three argument
 * qualities.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSet extends JsonPathCachingFunction {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonSet.class);

    /**
     * Returned for every failure caught below. It carries no value and an expression-evaluation
     * error quality.
     */
    private static final QualifiedValue NULL_ARGUMENT_RETURN = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {

        QualifiedValue qv0 = args[0].execute();
        QualifiedValue qv1 = args[1].execute();
        QualifiedValue qv2 = args[2].execute();

        QualityCode quality = QualityCode.worstOfAll(qv0.getQuality(), qv1.getQuality(), qv2.getQuality());

        try {
            JsonElement jsonElement;

            Object value0 = qv0.getValue();
            if (value0 instanceof DocumentElement) {
                jsonElement = ((DocumentElement)value0).toJsonElement();
            } else {
                jsonElement = new JsonParser().parse(TypeUtilities.toString(qv0.getValue()));
            }

            String pathString = TypeUtilities.toString(qv1.getValue());
            JsonPath jsonPath = getOrParseJsonPath(pathString);
            Object value = qv2.getValue();

            try {
                JsonUtilities.write(jsonElement, jsonPath, value, false);
            } catch (IllegalArgumentException pathEx) {
                quality =
                    QualityCode.worstOf(
                    quality,
                    QualityCode.Error_Configuration.derive(pathEx.getMessage()));
            }

            if (value0 instanceof DocumentElement) {
                return new BasicQualifiedValue(Document.fromJson(jsonElement), quality);
            } else {
                return new BasicQualifiedValue(jsonElement.toString(), quality);
            }
        } catch (Throwable t) {
            LOGGER.debug("Error executing jsonSet(): {}", t.getMessage(), t);
            return NULL_ARGUMENT_RETURN;
        }
    }

    public void initArgs(Expression[] args) {
        // This runs once when the function node is built, so execute can read args 0 to 2 without
        // its own bounds checks.
        if (args.length != 3)
            throw new RuntimeException("Function jsonSet(json, path, value) takes 3 arguments");
    }

    public Class<?> getType() {
        return String.class;
    }

    public String getArgDocString() {
        return "json, path, value";
    }
}
