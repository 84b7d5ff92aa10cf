/*
 * Expression function jsonGet(json, path) that reads one element by path out of a JSON tree, a
 * DocumentElement or a JSON string. It evaluates both arguments, fetches a cached
 * ElementPathEvaluator for the path text, picks the extractor that matches the input type, and
 * then reshapes the value it found to match the form of the input. Failures come back as a
 * null-valued result with expression-evaluation error quality and a message instead of being
 * thrown.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonGet extends JsonPathCachingFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonGet.class);

    public JsonGet() {}

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {
        QualifiedValue valueQv = args[0].execute();
        QualifiedValue pathQv = args[1].execute();
        try {
            QualifiedValue returnQv;

            String pathString = TypeUtilities.toString(pathQv.getValue());
            ElementPathEvaluator evaluator;
            try {
                // A path that cannot be parsed is reported as malformed, with the path text,
                // instead of by the generic handler at the end.
                evaluator = getOrCreateEvaluator(pathString);
            } catch (Exception e) {
                return new BasicQualifiedValue(
                    null, QualityCode.Error_ExpressionEval.derive("Error executing jsonGet(): Malformed path: " + pathString)
                );
            }

            Object value = valueQv.getValue();
            boolean stringInput = false;

            if (value instanceof JsonElement json) {
                returnQv = evaluator.extractData(0, json, JsonObjectElementExtractor.INSTANCE);
            } else if (value instanceof DocumentElement document) {
                returnQv = evaluator.extractData(0, document, DocumentElementExtractor.INSTANCE);
            } else {

                // Anything else, numbers included, is converted to text and parsed as JSON; the
                // flag makes object and array results come back as JSON text instead of a
                // DocumentElement.
                stringInput = true;
                // Attempt to cast as a string for best effort of returns
                String stringValue = TypeUtilities.toString(value);

                JsonElement parsed = null;

                // NULLs can be obtained from QVs
                if (stringValue != null) {
                    // A parse failure here is caught by the outer handler.
                    parsed = JsonParser.parseString(stringValue);
                }

                // Parse and evaluate
                returnQv = evaluator.extractData(0, parsed, JsonObjectElementExtractor.INSTANCE);
            }

            if (!returnQv.getQuality().isGood()) {
                // Quick escape for returning QVs that are no good
                return returnQv;
            }

            // Cascade quality codes
            QualityCode finalQuality = QualityCode.worstOfAll(returnQv.getQuality(), valueQv.getQuality(), pathQv.getQuality());
            // The quality is the worst of the lookup, input and path qualities, so a successful
            // lookup still carries any worse quality of the two arguments.
            returnQv = new BasicQualifiedValue(returnQv.getValue(), finalQuality);

            Object result = returnQv.getValue();

            // Reconstruct the result
            if (result instanceof JsonElement jsonResult) {
                // For example, path a on input {"a":{"b":1}} yields the text {"b":1} when the
                // input was a string, or a DocumentElement when it was a JsonElement.
                result = stringInput ? jsonResult.toString() : DocumentElement.fromJson(jsonResult);
                return new BasicQualifiedValue(result, returnQv.getQuality());
            } else if (result instanceof DocumentElement) {
                // Extend the given element in the jsonGet()
                return new BasicQualifiedValue(DocumentElement.extend((DocumentElement) result), returnQv.getQuality());
            }

            // Non-objects were returned or a static string was passed through - return them
            return returnQv;
        } catch (Throwable t) {
            // Logged only at debug level; the message text is what the caller sees.
            LOGGER.debug("Error executing jsonGet(): {}", t.getMessage(), t);
            return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive(
                String.format("Error executing jsonGet(): %s", t.getMessage())
            ));
        }
    }

    @Override
    public void initArgs(Expression[] args) {
        if (args.length != 2) {
            throw new RuntimeException("Function jsonGet(json, path) takes 2 arguments");
        }
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    public String getArgDocString() {
        return "json, path";
    }
}
