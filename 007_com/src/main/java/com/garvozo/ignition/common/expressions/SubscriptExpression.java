/*
 * Evaluates a subscript such as value[i] or value[row, col] on a base expression held in
 * children[0], with one or two index expressions after it. execute evaluates every child first,
 * merges their qualities with worstOf, then picks a handler by the runtime type of the base value:
 * list, JSON array, map, JSON object, property set, Java array, or, as a fallback, anything that
 * converts to a dataset. Document and DocumentArray values are turned into their JSON forms first
 * so they share the JSON handlers. The handler's result is wrapped with the merged quality, and
 * runtime failures during lookup are rethrown as ExpressionException.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

/**
 * Represents an expression that subscripts into a list, map, JSON value, property set, array or dataset,
 * with one or two subscript arguments.
 */
public class SubscriptExpression
    extends AbstractExpression {

    /**
     * One subscript gives children.length 2, which every later branch uses to tell the
     * single-index form apart.
     */
    public SubscriptExpression(Expression e, Expression sub1) {
        setChildren(new Expression[]{
            e,
            sub1
        });
    }

    /**
     * Two subscripts give children.length 3, which only lists (when the second index is null),
     * Java arrays and datasets accept; maps, JSON values and property sets throw.
     */
    public SubscriptExpression(Expression e, Expression sub1, Expression sub2) {
        setChildren(new Expression[]{
            e,
            sub1,
            sub2
        });
    }

    /**
     * Leaves children unset; execute reads children[0] and children[1], so they must be set before
     * it runs.
     */
    public SubscriptExpression() {
    }

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        // The base is evaluated before the indexes, and its quality is the starting point that the
        // index qualities are merged into.
        QualifiedValue qv = children[0].execute();
        Object value = qv.getValue();
        QualityCode quality = qv.getQuality();

        try {
            Object firstArg;
            Object secondArg;

            QualifiedValue first = children[1].execute();
            // With two children secondArg stays null, and the list and dataset handlers rely on
            // that null for the one-index form.
            if (children.length == 2) {
                firstArg = first.getValue();
                secondArg = null;
                quality = QualityCode.worstOf(quality, first.getQuality());
            } else {
                QualifiedValue second = children[2].execute();
                firstArg = first.getValue();
                secondArg = second.getValue();
                quality = QualityCode.worstOfAll(quality, first.getQuality(), second.getQuality());
            }

            Object returnValue;
            if (value instanceof List) {
                returnValue = handleList((List<?>) value, firstArg, secondArg);
            }
            else if (value instanceof JsonArray || value instanceof DocumentArray) {
                // JSON array
                if (value instanceof DocumentArray) {
                    // Converted first so the JsonArray cast below holds for both kinds of array.
                    value = ((DocumentArray) value).toJsonElement();
                }

                if (children.length != 2) {
                    throw new ExpressionException("Subscript only accepts one argument on JSON arrays");
                }

                returnValue = handleJsonArray((JsonArray) value, firstArg);
            }
            else if (value instanceof Map) {
                if (children.length != 2) {
                    throw new ExpressionException("Subscript only accepts one argument on maps");
                }

                returnValue = handleMap((Map<?, ?>) value, firstArg);
            }
            else if (value instanceof JsonObject || value instanceof Document) {
                // JSON object
                if (value instanceof Document) {
                    value = ((Document) value).toJsonElement();
                }

                if (children.length != 2) {
                    throw new ExpressionException("Subscript only accepts one argument on JSON objects");
                }
                returnValue = handleJsonObject((JsonObject) value, firstArg);
            }
            else if (value instanceof PropertySet) {
                if (children.length != 2) {
                    throw new ExpressionException("Subscript only accepts one argument on property sets");
                }
                returnValue = handlePropertySet((PropertySet) value, firstArg);

            }
            else if (value != null && value.getClass().isArray()) {
                returnValue = handleArray(value, firstArg, secondArg);
            }
            else {
                Dataset ds = null;
                try {
                    // A null base skips conversion and leaves ds null, as does a base that cannot
                    // convert, so the dataset handler then returns null.
                    ds = value == null ? null : TypeUtilities.toDataset(value);
                }
                catch (ClassCastException cce) {
                    // Only a good quality is replaced, so a worse quality already carried in from
                    // the base or indexes is kept.
                    if (quality.isGood()) {
                        quality = QualityCode.Error_TypeConversion.derive(
                            String.format("The value '%s' is not an array or dataset.", value));
                    }
                }

                // Arguments are swapped for two indexes: value[2, "Name"] passes colArg "Name" and
                // rowArg 2, reading row 2 of column Name. With one index the lone argument goes in
                // as colArg and rowArg is null.
                if (children.length == 2) {
                    returnValue = handleDataset(firstArg, secondArg, ds);
                }
                else {
                    returnValue = handleDataset(secondArg, firstArg, ds);
                }
            }

            // The merged quality is attached to whatever the handler returned, including null.
            return BasicQualifiedValue.fromObject(returnValue).derive(quality);
        }
        catch (RuntimeException ex) {
            // Runtime failures such as an out-of-range List.get index or a ClassCastException from
            // integer coercion surface here as ExpressionException.
            throw new ExpressionException("Error performing subscript operation", ex);
        }
    }

    private Object handleDataset(Object colArg, Object rowArg, Dataset ds)
        throws ExpressionException {
        // Column defaults to 0 and is only resolved when there is a dataset.
        int col = 0;
        int row;
        try {
            // The row is coerced before ds is checked, so a bad row argument fails even when there
            // is no dataset.
            row = TypeUtilities.toInteger(rowArg);
        }
        catch (ClassCastException cce) {
            throw new ExpressionException(
                String.format("Unable to coerce row argument '%s' to an integer", rowArg), cce);
        }

        if (ds != null) {
            // A String column is looked up by name; any other value is taken as a column number.
            if (colArg instanceof String) {
                try {
                    col = ds.getColumnIndex((String) colArg);
                }
                catch (ArrayIndexOutOfBoundsException oob) {
                    // An ArrayIndexOutOfBoundsException from the name lookup is reported as a
                    // missing column.
                    throw new ExpressionException(String.format("No such column '%s' in dataset", colArg), oob);
                }
            }
            else {
                //try to take it as a number
                try {
                    col = TypeUtilities.toInteger(colArg);
                }
                catch (ClassCastException cce) {
                    throw new ExpressionException(
                        String.format("Unable to coerce column argument '%s' to an integer", colArg), cce);
                }
            }
        }

        if (ds != null) {
            try {
                return ds.getValueAt(row, col);
            }
            catch (ArrayIndexOutOfBoundsException oob) {
                // Either index being out of range is reported with both indexes in the message.
                throw new ExpressionException(String.format("No value found at [%s, %s] in dataset", row, col), oob);
            }
        }
        else {
            return null;
        }
    }

    private Object handleList(List<?> value, Object firstArg, Object secondArg)
        throws ExpressionException {
        // List
        if (secondArg == null) {
            // Applies whenever secondArg is null, which includes a two-index subscript whose
            // second index evaluates to null; the index is coerced with toInteger.
            return value.get(TypeUtilities.toInteger(firstArg));
        }
        throw new ExpressionException("Subscript only accepts one argument on lists");
    }

    @Nullable
    private Object handleJsonArray(JsonArray value, Object row) {
        // A null element maps to null; anything else is converted to a plain Java value with
        // json2Java.
        JsonElement ret = value.get(TypeUtilities.toInteger(row));
        return ret != null ? JsonUtilities.json2Java(ret) : null;
    }

    private Object handleMap(Map<?, ?> value, Object firstArg) throws ExpressionException {
        if (firstArg != null) {
            // The key is used as-is with no coercion, so an Integer 1 does not match a String key
            // "1".
            return value.get(firstArg);
        }
        throw new ExpressionException("Subscript argument should not be null");
    }

    @Nullable
    private Object handleJsonObject(JsonObject value, Object firstArg) {
        // Unlike maps, the key is coerced to a String before the member lookup, so value[1] reads
        // member "1".
        JsonElement retrieved = value.get(TypeUtilities.toString(firstArg));
        return retrieved != null ? JsonUtilities.json2Java(retrieved) : null;
    }

    @Nullable
    private Object handlePropertySet(PropertySet value, Object firstArg) {
        if (firstArg != null) {
            // The key becomes an Object-typed property of that name, and the found value is
            // returned as a String rather than in its own type.
            BasicProperty<Object> prop = new BasicProperty<>(TypeUtilities.toString(firstArg), Object.class);
            return TypeUtilities.toString(value.get(prop));
        }
        else {
            // A null key yields null here, whereas the map handler throws for it.
            return null;
        }
    }

    @Nullable
    private Object handleArray(Object value, Object firstArg, Object secondArg)
        throws ExpressionException {
        int row;

        if (children.length == 2) {
            // With one index, a String must be exactly "value"; any non-String value is used
            // directly as the element index.
            if (firstArg instanceof String) {
                if ("value".equals(TypeUtilities.toString(firstArg))) {
                    row = TypeUtilities.toInteger(secondArg);
                }
                else {
                    throw new ExpressionException("Array subscript column argument invalid");
                }
            }
            else {
                row = TypeUtilities.toInteger(firstArg);
            }
        }
        else {
            // With two indexes the first must be "value" and the second is the element index, so
            // arr["value", 3] reads element 3.
            if ("value".equals(TypeUtilities.toString(firstArg))) {
                row = TypeUtilities.toInteger(secondArg);
            }
            else {
                throw new ExpressionException("Array subscript column argument invalid");
            }
        }
        // Array.get works on both object and primitive arrays, boxing primitives, and throws
        // ArrayIndexOutOfBoundsException for a bad index, which execute rewraps.
        return BasicQualifiedValue.valueOf(Array.get(value, row));
    }

    public String getOpName() {
        return "Subscript";
    }
}
