/*
 * Evaluates to the value or a chosen attribute of one executable tag held directly. When the
 * expression runs under a SQLTagsExpressionContext whose current executor owns the tag, and the
 * tag is not yet evaluated, the tag is evaluated first. A null tag yields a shared value with
 * CONFIG_ERROR quality.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.opc.GoodValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;

/**
 * An expression that works with executable tags. Use of ExecutableTagReferenceExpression is generally
 * preferred.
 */
@Deprecated
public class ExecutableTagExpression extends AbstractExpression {

    /**
     * Shared result for a missing tag, with no value and CONFIG_ERROR quality; every instance of
     * this class returns this same object.
     */
    private static TagValue NULL_TAG;

    static {
        NULL_TAG = new BasicTagValue(null, DataQuality.CONFIG_ERROR);
    }

    ExecutableTag tag;
    TagProp prop;

    /**
     * The property starts as Value until setTagProperty changes it.
     */
    public ExecutableTagExpression(ExecutableTag tag) {
        this.prop = TagProp.Value;
        this.tag = tag;
    }

    public void setTagProperty(TagProp p) {
        prop = p;
    }

    public QualifiedValue execute() throws ExpressionException {
        if (tag != null) {
            // Outside a SQLTagsExpressionContext the tag is never evaluated here; its currently
            // stored value is read as is.
            if (context instanceof SQLTagsExpressionContext) {
                SQLTagsExpressionContext stc = (SQLTagsExpressionContext) context;

                // Only evaluate the tag if it belongs to the current executor and hasn't been evaluated yet
                if (stc.getCurrentExecutor() == tag.getExecutor() && !tag.isEvaluated())
                    tag.evaluate();
            }

            // Value returns the tag's own qualified value; any other property's raw attribute is
            // wrapped through GoodValue.create.
            if (TagProp.Value.equals(prop))
                return tag.getValue();
            else
                return GoodValue.create(tag.getAttribute(prop));
        } else {
            return NULL_TAG;
        }
    }

    public String getOpName() {
        return "Executable Tag: '" + (tag == null ? "NULL" : tag.getName()) + "'";
    }

    public Class getType() {
        // A non-Value property reports that property's declared type even when tag is null; for
        // Value, a null tag gives Object.
        if (prop != TagProp.Value)
            return prop.getType();

        return tag == null ? Object.class : tag.getDataType().getJavaType();
    }

}
