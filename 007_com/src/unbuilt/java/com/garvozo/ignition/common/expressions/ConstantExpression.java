package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import javax.annotation.Nonnull;

/**
 * Leaf node holding a fixed value; it has no children and does nothing on connect, startup or
 * shutdown.
 */
public class ConstantExpression implements Expression {

    private static final Expression[] noChildren = new Expression[0];

    private Object value;
    /**
     * Stays null unless set through the two-argument constructor or setQuality; when set,
     * execute() reports it with the value.
     */
    private QualityCode quality;


    public ConstantExpression(Object value) {
        this.value = value;
    }

    public ConstantExpression(Object value, QualityCode quality) {
        this.value = value;
        this.quality = quality;
    }


    public ConstantExpression() { }

    /**
     * Get the value we're tied to. No dereferencing is done, so if the value IS a reference, you'll get
     * the {@link com.garvozo.ignition.common.expressions.references.Reference} object directly.
     */
    @Nonnull
    public QualifiedValue execute() {
        // The stored quality, when one is set, is passed along with the value.
        if (quality == null) {
            return new BasicQualifiedValue(value);
        }
        return new BasicQualifiedValue(value, quality);
    }

    public Class<?> getType() {
       // A null value reports Object.class, since a null has no runtime class to give.
       return (value == null ? Object.class : value.getClass());
    }

    public String getOpName() {
        return "CONST: " + value;
    }

    public Expression[] getChildren() {
        return noChildren;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode quality) {
        this.quality = quality;
    }

    // No binding, so no-ops
    public void connect(CommonContext context, InteractionListener updateListener) {}

    public void disconnect() {}

    public void shutdown() {}

    public void startup() {}
}
