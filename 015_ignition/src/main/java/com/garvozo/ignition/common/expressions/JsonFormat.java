/*
 * Expression function that pretty-prints its single argument as JSON and keeps the argument's
 * quality on success.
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
     * Shared result for a null argument: a null value with expression-evaluation error quality.
     */
    private static final QualifiedValue NULL_ARGUMENT_RETURN = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
    /**
     * A single pretty-printing Gson is used both to turn arbitrary objects into a tree and to
     * render the output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public JsonFormat() {}

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {
        QualifiedValue qv0 = args[0].execute();
        Object rawValue = qv0.getValue();

        if (rawValue == null) {
            return NULL_ARGUMENT_RETURN;
        }

        JsonElement element;

        // JSON trees are used as they are, Documents are converted with toJsonElement, strings are
        // parsed, and anything else is serialized with GSON.toJsonTree.
        if (rawValue instanceof JsonElement) {
            element = (JsonElement) rawValue;
        } else if (rawValue instanceof Document) {
            element = ((Document) rawValue).toJsonElement();
        } else if (rawValue instanceof String json) {
            // A string that cannot be parsed comes back unchanged but with error quality, so
            // callers still see the text.
            try {
                JsonParser parser = new JsonParser();
                element = parser.parse((String) rawValue);
            } catch (Throwable t) {
                // If we can't successfully parse the JSON, return the original string.
                return new BasicQualifiedValue(json, QualityCode.Error_ExpressionEval);
            }
        } else {
            // A value that GSON cannot convert yields null with error quality.
            try {
                element = GSON.toJsonTree(rawValue);
            } catch (Throwable t) {
                // If we can't convert the value to JSON, return null.
                return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
            }
        }

        String prettyJson = GSON.toJson(element);
        return new BasicQualifiedValue(prettyJson, qv0.getQuality());
    }

    @Override
    public void initArgs(Expression[] args) {
        // Arity is checked once at parse time, so execute can read args[0] without a length check.
        if (args.length != 1) {
            throw new RuntimeException("Function jsonFormat(string) takes 1 argument");
        }
    }

    @Override
    public Class<?> getType() {
        return String.class;
    }

    @Override
    public String getArgDocString() {
        return "string";
    }
}
