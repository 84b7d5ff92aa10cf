/*
 * Builds a query string by evaluating each child expression in order, converting each value to
 * text and joining them with no separator. The result is returned as a tag value and also kept for
 * getOpName's label.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;

/**
 * Concatenates the values of all children into a query string. Booleans are written as 1 or 0.
 */
public class QueryExpression extends AbstractExpression {
    /**
     * Stays null until the first execute, so getOpName shows null before that.
     */
    private String lastQuery = null;

    public QueryExpression() {
    }

    @Override
    public QualifiedValue execute() throws ExpressionException {

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < children.length; i++)
            builder.append(objToStr(children[i].execute().getValue()));

        String query = builder.toString();

        lastQuery = query;
        return new BasicTagValue(query);
    }

    @Override
    public String getOpName() {
        return "Query expression ['" + lastQuery + "']";
    }

    @Override
    public Class<?> getType() {
        return String.class;
    }


    private String objToStr( Object obj) {
        // Booleans are mapped first, so true becomes "1" and false becomes "0" rather than their
        // usual text form.
        if (obj instanceof Boolean)
            obj = ((Boolean) obj).booleanValue() ? "1" : "0";
        if (obj == null)
            obj = "null";
        return TypeUtilities.toString(obj);
    }
}
