/*
 * Negates the numeric value of its single child expression and keeps the child's quality
 * unchanged. The child's value is converted with TypeUtilities.toNumber, and the number's class
 * decides whether the result is a Double, a Long or an Integer.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import org.jspecify.annotations.NonNull;

public class UMinusExpression extends AbstractExpression {

	/**
	 * Wraps the operand in a one-element child array, because execute and getType both read
	 * children[0].
	 */
	public UMinusExpression(Expression e1) {
		Expression[] expr = new Expression[1];
		expr[0] = e1;
		setChildren(expr);
	}
	
	/**
	 * Leaves the children unset, so setChildren must supply one child before execute or getType is
	 * called.
	 */
	public UMinusExpression(){
	}
	
	@NonNull
	@Override
	public QualifiedValue execute() throws ExpressionException {
		QualifiedValue qv = children[0].execute();

		Number val;
		try {
			val = TypeUtilities.toNumber(qv.getValue());
		} catch (ClassCastException ex) {
			throw new ExpressionException(String.format("Unable to cast %s to a number.", qv.getValue()), ex);
		}

		// A value that converts to null gives a null result whose quality is the worse of the
		// child's quality and a type-conversion error.
		if (val == null) {
			return new BasicQualifiedValue(null, QualityCode.worstOf(qv.getQuality(), QualityCode.Error_TypeConversion));
		} else if (TypeUtilities.isFractional(val.getClass())) {
			return new BasicQualifiedValue(val.doubleValue() * -1, qv.getQuality());
		} else if (val.getClass() == Long.class) {
			return new BasicQualifiedValue(val.longValue() * -1, qv.getQuality());
		} else {
			return new BasicQualifiedValue(val.intValue() * -1, qv.getQuality());
		}
	}

	public Class<?> getType() {
		return children[0].getType();
	}

	public String getOpName() {
		return "Unary Minus";
	}
}
