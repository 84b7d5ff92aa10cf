package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

/**
 * Returns the value of the first child, using subscripting by the second and possibly third children. If there
 * are only two children, $0 and $1, then the value of column $1 in the first row of the {@link Dataset} in $0 is
 * returned. If there are three children then the value at column $2 of row $1 is returned.
 */
public class SubscriptExpression extends AbstractExpression {
    /**
     * Ctor for use with only two expressions. Note that this constructor will throw an exception if the given
     * expression is not an acceptable type. Acceptable column types are Strings and Integers (which
     * correspond to a column name or number).
     *
     * @param datasetExpr should return a {@link Dataset}
     * @param colExpr an {@link Expression} that should return an Integer or String
     */
    public SubscriptExpression(Expression datasetExpr, Expression colExpr) {
        // typeMismatch is expected to throw, so construction stops on a dataset operand of another
        // type.
        if (!Dataset.class.isAssignableFrom(datasetExpr.getType()))
            typeMismatch(datasetExpr, Dataset.class);

        // The column must be a String name or an int index; the error names String as the desired
        // type in both cases.
        if (!acceptableClass(colExpr.getType()))
            typeMismatch(colExpr, String.class);

        Expression[] expr = new Expression[2];
        expr[0] = datasetExpr;
        expr[1] = colExpr;

        setChildren(expr);
    }

    /**
     * Ctor for use with three expressions, the second should return an Integer.
     * Note that this constructor will throw an exception if the given expression is not
     * an acceptable type. Acceptable column types are Strings and Integers (which correspond
     * to a column name or number).
     */
    public SubscriptExpression(Expression tableExpr, Expression rowExpr, Expression colExpr) {

        if (!Dataset.class.isAssignableFrom(tableExpr.getType()))
            typeMismatch(tableExpr, Dataset.class);

        // Only Integer or int row types are accepted; longs and other numbers are rejected at
        // construction.
        if (rowExpr.getType() != Integer.class && rowExpr.getType() != Integer.TYPE)
            typeMismatch(rowExpr, Integer.class);

        if (!acceptableClass(colExpr.getType()))
            typeMismatch(colExpr, String.class);

        Expression[] expr = new Expression[3];
        expr[0] = tableExpr;
        expr[1] = rowExpr;
        expr[2] = colExpr;

        setChildren(expr);
    }

    /**
     * Default Ctor, leaves the children unset.
     */
    public SubscriptExpression() {
    }

    /**
     * Returns true if the clz param (used as the return type of a getType or returnType method)
     * is an allowable type for the column argument. Currently Strings, Integers, and primitive ints.
     */
    private boolean acceptableClass(Class<?> clz) {
        return (clz == String.class || clz == Integer.class || clz == Integer.TYPE);
    }

    /**
     * If two children, $0 and $1, then the value of column $1 in the first row of the {@link Dataset}
     * $0 is returned. If 3 children, $0 is the Dataset, $1 is the row and $2 is the column, then
     * the value at row $1 and column $2 in the Dataset is returned.
     *
     * @throws ClassCastException if the column child returns something other than a String or an Integer.
     */
    @Override
    public QualifiedValue execute() throws ExpressionException {
        QualifiedValue qv = children[0].execute();

        Quality quality = qv.getQuality();
        // A null or non-Dataset value here fails at the cast or at getValueAt, not with an
        // ExpressionException.
        Dataset ds = (Dataset) qv.getValue();

        // With two children the row is always the first, index 0.
        int row = 0;
        Object colObj;
        if (children.length == 2) {
            QualifiedValue colQV = children[1].execute();
            colObj = colQV.getValue();

            quality = DataQuality.worstOf(quality, colQV.getQuality());
        } else {
            // The column is evaluated before the row; keep this order if children have side
            // effects.
            QualifiedValue colQV = children[2].execute();
            QualifiedValue rowQV = children[1].execute();

            // Result quality is the worst of all three inputs, so a bad row or column degrades the
            // value even if the dataset is good.
            quality = DataQuality.worstOfAll(quality, colQV.getQuality(), rowQV.getQuality());
            colObj = colQV.getValue();

            Object rowObj = rowQV.getValue();
            // A null row value throws NullPointerException on unboxing.
            row = (Integer) rowObj;
        }

        if (colObj instanceof String) {
            return new BasicQualifiedValue(ds.getValueAt(row, (String) colObj), quality);
        } else if (colObj instanceof Integer) {
            int col = ((Integer) colObj).intValue();
            return new BasicQualifiedValue(ds.getValueAt(row, col), quality);
        } else {
            // Reached when the column value is null or of another type at run time despite the
            // constructor check.
            throw new ClassCastException("Single-subscript expression not a String nor an Integer");
        }

    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    public String getOpName() {
        return "Dataset Subscript";
    }

}
