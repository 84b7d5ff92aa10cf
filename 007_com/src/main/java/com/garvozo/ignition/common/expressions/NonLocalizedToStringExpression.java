/*
 * Joins the string forms of all children, in child order, into one string and returns it without
 * any child quality. The last joined string is kept so getOpName can show it.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * Concatenates the string forms of all children, writing booleans as 1/0 and nulls as "null".
 */
import javax.annotation.Nonnull;

public class NonLocalizedToStringExpression extends AbstractExpression {
    /**
     * Holds the text built by the latest execute call. It is null until execute first runs.
     */
    private String lastQuery = null;

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < children.length; i++) {
            builder.append( objToStr(children[i].execute().getValue() ) );
        }

        String query = builder.toString();
        lastQuery = query;
        return new BasicQualifiedValue(query);
    }

    public String getOpName() {
        return "Query expression ['" + lastQuery + "']";
    }

    public Class<?> getType() {
        return String.class;
    }

    private String objToStr(Object obj) {
        // The Boolean check runs first, so true becomes "1" and false becomes "0". After that,
        // null becomes the text "null" before the general conversion.
        if (obj instanceof Boolean) {
            obj = ((Boolean) obj) ? "1" : "0";
        }
        if (obj == null) {
            obj = "null";
        }

        return TypeUtilities.toString(obj);
    }

}
