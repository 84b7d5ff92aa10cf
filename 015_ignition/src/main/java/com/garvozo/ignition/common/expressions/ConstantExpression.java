package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.jspecify.annotations.NonNull;

/**
 * Fixed value with no children and no listeners, so connecting and starting it does nothing.
 */
public class ConstantExpression implements Expression {

    private static final Expression[] noChildren = new Expression[0]; //reusable empty reference

    private Object value;  // Constant value of this expression
    private QualityCode quality;  // Quality stored with this expression


    /**
     * Create expression with constant value.
     *
     * @param value the value this expression returns
     */
    public ConstantExpression(Object value){
        this.value = value;
    }

    /**
     * Create expression with constant value and quality.
     *
     */
    public ConstantExpression(Object value, QualityCode quality){
        this.value = value;
        this.quality = quality;
    }

    public ConstantExpression() {

    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) { }

    @Override
    public void disconnect() { }


    /**
     * The stored quality, when one is set, is passed along with the value.
     */
    public @NonNull QualifiedValue execute() {
        if (quality == null) {
            return new BasicQualifiedValue(value);
        }
        return new BasicQualifiedValue(value, quality);
    }

    public Class<?> getType() {
        // The type follows the current value and changes after setValue; null is reported as
        // Object.
        return value == null ? Object.class : value.getClass();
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

    public void setValue(Object object) {
        this.value = object;
    }
    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode quality) {
        this.quality = quality;
    }
    
    public void shutdown(){ }    
    
    public void startup(){ }
}
