/*
 * Holds a fixed value and an optional quality and returns them on every execute, with no children
 * and no lifecycle work.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;

public class ConstantExpression implements Expression {

	/**
	 * This one shared empty array is returned by getChildren, so every instance reports zero
	 * children without allocating a new array.
	 */
	private static final Expression[] noChildren = new Expression[0];
	
	private Object value;
    private Quality quality; 
	
	public ConstantExpression(Object value) {
		this.value = value;
	}
    
    public ConstantExpression(Object value, Quality quality) {
        this.value = value;
        this.quality = quality;
    }
    
    public ConstantExpression() { }

	public QualifiedValue execute() {
		// The stored quality, when one is set, is passed along with the value.
		if (quality == null) {
			// Without a stored quality, the one-argument BasicTagValue constructor decides the
			// quality.
			return new BasicTagValue(value);
		}
		return new BasicTagValue(value, quality);
	}

	public Class<?> getType() {
		// The type comes from the value's runtime class, so changing the value with setValue also
		// changes the reported type; a null value reports Object.class.
		return value == null ? Object.class : value.getClass();
	}
    
    public String getOpName() {
        return "CONST: " + value;
    }

	public Expression[] getChildren() {
		return noChildren;
	}

    /**
     * This is a no-op, as are disconnect, startup and shutdown.
     */
    public void connect(BaseContext context, InteractionListener updateListener) {
    }

    public void disconnect() {
    }

	public Object getValue() {
		return value;
	}

	public void setValue(Object object) {
		this.value = object;
	}

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

	public void shutdown() {
		
	}
	
	public void startup() {
		
	}

}
