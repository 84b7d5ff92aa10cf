/*
 * Wraps an expression function under a name and forwards each call to that target. When no target
 * is held, calls return fallbacks instead: a configuration-error value, Object as the type, and an
 * empty doc string. A missing target is looked up by name from the context's function factory
 * during connect(). The target field is transient, so Java serialization keeps only the name, and
 * connect() must run before calls reach a real function.
 */
package com.garvozo.ignition.client.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class ClientDynamicDispatchFunction implements Function {

	/**
	 * Returned by execute() while no target has been resolved.
	 */
	private static final QualifiedValue FUNC_NOT_FOUND = QualifiedValue.CONFIG_ERROR;

	private String functionName;
	private transient Function target = null;

	public ClientDynamicDispatchFunction() {
	}

	public ClientDynamicDispatchFunction(String name, Function func) {
		functionName = name;
		target = func;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public QualifiedValue execute(Expression[] args) throws ExpressionException {
		return target == null ? FUNC_NOT_FOUND : target.execute(args);
	}

	public void initArgs(Expression[] args) {
		if (target != null)
			target.initArgs(args);
	}

	public Class<?> getType() {
		return target == null ? Object.class : target.getType();
	}

	public String getArgDocString() {
		return target == null ? "" : target.getArgDocString();
	}

	public Function copy() {
		// An unresolved wrapper is returned itself rather than copied; a resolved one gets a fresh
		// wrapper around a copy of the target.
		return target == null ? this : new ClientDynamicDispatchFunction(functionName, target.copy());
	}

	public void connect(CommonContext context, InteractionListener updateListener) {
		// The lookup happens once; if the factory finds no function by this name, target stays
		// null and the later checks skip it.
		if (target == null)
			target = context.getExpressionFunctionFactory().getFunction(functionName);
		if (target != null)
			target.connect(context, updateListener);
	}

	public void disconnect() {
		if (target != null)
			target.disconnect();

	}

	public void startup() {
		if (target != null)
			target.startup();
	}

	public void shutdown() {
		if (target != null)
			target.shutdown();
	}
}
