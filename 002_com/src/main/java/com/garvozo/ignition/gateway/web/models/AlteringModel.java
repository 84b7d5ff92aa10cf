package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.model.IChainingModel;
import org.apache.wicket.model.IModel;

/**
 * A model that decorates another model, allowing operations
 * to be performed on the returned results.
 */
public abstract class AlteringModel<F, B> implements IChainingModel<B> {
    protected IModel<F> model;

    public AlteringModel(IModel<F> model) {
        this.model = model;
    }

    public B getObject() {
        // The wrapped value is re-read and re-altered on every call, so no altered result is
        // cached between calls.
        return alter(model.getObject());
    }

    protected abstract B alter(F value);

    public void setObject(B object) {
        // Do nothing since alter is one way.
    }

    /**
     * Detaching is passed to the wrapped model, which holds the actual state.
     */
    public void detach() {
        model.detach();
    }

    public IModel<F> getChainedModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public void setChainedModel(IModel<?> model) {
        this.model = (IModel<F>) model;
    }
}
