/*
 * Base for wrappers around a CommonContext. Every interface method here forwards straight to the
 * delegate given at construction, so a subclass overrides only the calls it wants to change and
 * inherits the rest. No results are cached or altered, and the delegate cannot be swapped after
 * construction.
 */
package com.garvozo.ignition.common.model;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.List;

import javax.annotation.Nonnull;

public abstract class CommonContextDecorator implements CommonContext {

    private final CommonContext delegate;

    public CommonContextDecorator(@Nonnull CommonContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public TagManager getTagManager() {
        return delegate.getTagManager();
    }

    @Override
    public ScriptManager getScriptManager() {
        return delegate.getScriptManager();
    }

    @Override
    public XMLDeserializer createDeserializer() {
        return delegate.createDeserializer();
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return delegate.getExpressionFunctionFactory();
    }

    @Override
    public Object getModule(String id) {
        return delegate.getModule(id);
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        return delegate.getLicenseState(moduleId);
    }

    @Override
    public List<EdgeEdition> getEdgeEditions() {
        return delegate.getEdgeEditions();
    }

    @Override
    public EventBus getEventBus() {
        return delegate.getEventBus();
    }

    @Override
    public LogFilterSettings getLoggingManager() {
        return delegate.getLoggingManager();
    }
}
