/*
 * Presents a TagExecutor as a BaseContext so code expecting the general context can run against
 * tag execution. Deserializers, license state and modules come from the executor's gateway
 * context, while scripts, the tag manager and expression functions come from the executor itself;
 * each call is forwarded at call time, so nothing is cached here.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.TagSubscriptionManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;

public class TagExecutorBaseContextFacade implements BaseContext {
	TagExecutor owner;

	public TagExecutorBaseContextFacade(TagExecutor executor) {
		owner = executor;
	}

	@Override
	public XMLDeserializer createDeserializer() {
		return owner.getGatewayContext().createDeserializer();
	}

	@Override
	public LicenseState getLicenseState(String moduleId) {
		return owner.getGatewayContext().getLicenseState(moduleId);
	}

	@Override
	public Object getModule(String id) {
		return owner.getGatewayContext().getModule(id);
	}

	@Override
	public ScriptManager getScriptManager() {
		return owner.getScriptManager();
	}

	@Override
	public TagSubscriptionManager getTagManager() {
		return owner.getTagManager();
	}

	public FunctionFactory getExpressionFunctionFactory(){
		return owner.getExpressionFunctionFactory();
	}
}
