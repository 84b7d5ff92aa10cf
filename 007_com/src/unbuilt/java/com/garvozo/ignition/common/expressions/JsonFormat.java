/*
 * Implements a one-argument jsonFormat function that returns its argument as pretty-printed JSON
 * text. JsonElement values are used directly and Documents are converted. Strings are parsed, and
 * any other object is turned into a tree by Gson. A successful result keeps the argument's
 * quality.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.expressions.functions.BaseFunction;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public class JsonFormat extends BaseFunction {

    /**
     * Returned for a null argument, so null gives no value with an error quality rather than the
     * text null.
     */
    private static final QualifiedValue NULL_ARGUMENT_RETURN = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);

    /**
     * A single shared instance with pretty printing enabled. It converts arbitrary objects to
     * trees and prints every result.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {
        QualifiedValue qv0 = args[0].execute();
        Object rawValue = qv0.getValue();
        if (rawValue == null) {
            return NULL_ARGUMENT_RETURN;
        }
        JsonElement element;
        if (rawValue instanceof JsonElement) {
            element = (JsonElement) rawValue;
        } else if (rawValue instanceof Document) {
            element = ((Document)rawValue).toJsonElement();
        } else if (rawValue instanceof String) {
            String json = (String) rawValue;
            try {
                JsonParser parser = new JsonParser();
                element = parser.parse((String) rawValue);
            } catch (Throwable t) {
                // Could not parse the string as Json; return as is
                return new BasicQualifiedValue(json, QualityCode.Error_ExpressionEval);
            }
        } else {
            try {
                // If Gson cannot convert the object, the result is a null value with an error
                // quality. Unparseable strings, by contrast, keep their text.
                element = GSON.toJsonTree(rawValue);
            } catch (Throwable t) {
                // Could not convert the value to Json
                return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
            }
        }
        // Nested objects and arrays come out indented over several lines. For example, the text
        // {"a":1} comes back spread over three lines, with the member indented.
        String prettyJson = GSON.toJson(element);
        return new BasicQualifiedValue(prettyJson, qv0.getQuality());
    }

    public void initArgs(Expression[] args) {
        if (args.length != 1) {
            throw new RuntimeException("Function jsonFormat(string) takes 1 argument");
        }
    }

    public Class<?> getType() {
        return String.class;
    }

    public String getArgDocString() {
        return "string";
    }
}
