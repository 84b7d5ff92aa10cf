package com.garvozo.ignition.common.model;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Forwards all calls to the underlying {@link CommonContext} by default.  This class can be subclassed
 * to provide custom behavior around existing methods, or to provide custom functionality in addition to
 * what may be available in the underlying context object.
 */
public abstract class CommonContextDecorator implements CommonContext {
    
    private final CommonContext delegate;

    /**
     * The delegate is not checked for null here; a null one only fails on the first forwarded
     * call.
     */
    public CommonContextDecorator(@NonNull CommonContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public TagManager getTagManager() {
        // Every method only forwards to the delegate; subclasses override the ones they need to
        // change and keep the rest.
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
        // The delegate may return null when the module is not loaded, and that null is passed
        // straight back.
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
