/*
 * Resolves its chained model lazily by evaluating a property expression against a stored object
 * with Wicket's PropertyResolver, and forwards getObject and setObject to whatever model that
 * yields. The resolved model is cached in a transient field and dropped on detach, so the next
 * access resolves it again. On assignment to a component, wrapOnAssignment returns a wrapper built
 * from the same object and expression; the wrapper also wraps a component-assigned chained model
 * with that component and reports this model as the one it wraps.
 */
package com.garvozo.ignition.gateway.web.models;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.core.util.lang.PropertyResolver;
import org.apache.wicket.model.IChainingModel;
import org.apache.wicket.model.IComponentAssignedModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IWrapModel;

/*
 * A chaining model whose chained model is fetched lazily, by evaluating a property expression against the given
 * object with the PropertyResolver. The chained model is dropped again on detach.
 */
public class LateChainingModel<T> implements IChainingModel<T>, IComponentAssignedModel<T> {

    Serializable object;

    String getModelFunction;
    /**
     * Cached result of the expression; it is null before first use, after detach and after
     * deserialization, and in each case attatch resolves it again.
     */
    transient IModel chainedModel;

    public LateChainingModel(Serializable object, String getModelFunction) {
        this.object = object;
        this.getModelFunction = getModelFunction;
    }

    /**
     * Resolves only when nothing is cached, so a model given through setChainedModel is used until
     * the next detach.
     */
    protected void attatch () {
        if (this.chainedModel == null)
            this.chainedModel = (IModel) PropertyResolver.getValue(this.getModelFunction, this.object);
    }

    @Override
    public IModel<?> getChainedModel() {
        attatch();
        return this.chainedModel;
    }

    @Override
    public void setChainedModel(IModel modelObject) {
        this.chainedModel = modelObject;
    }

    @Override
    public T getObject() {
        attatch();
        // A null result from the expression makes reads return null and writes do nothing.
        if (this.chainedModel != null)
             return (T) this.chainedModel.getObject();
        return null;
    }

    @Override
    public void setObject(T object) {
        attatch();
        if (this.chainedModel != null)
            this.chainedModel.setObject(object);
    }

    @Override
    public void detach() {
        this.chainedModel = null;
    }

    @Override
    public IWrapModel<T> wrapOnAssignment(Component component) {
        return new WrappedLateChainingModel<T>(this.object, this.getModelFunction, component);
    }

    protected class WrappedLateChainingModel<W> extends LateChainingModel<W> implements IWrapModel<W> {

        /**
         * The component this model was assigned to; passed on to a component-assigned chained model.
         */
        Component component;

        WrappedLateChainingModel (Serializable object, String getModelFunction, Component component) {
            super (object, getModelFunction);
            this.component = component;
        }

        @Override
        protected void attatch()
        {
            if (this.chainedModel == null) {
                this.chainedModel = (IModel) PropertyResolver.getValue(this.getModelFunction, this.object);

                // A chained model that is itself component-assigned gets the component this
                // wrapper was assigned to.
                if(this.chainedModel instanceof IComponentAssignedModel) {
                    this.chainedModel = ((IComponentAssignedModel) this.chainedModel).wrapOnAssignment(component);
                }
            }
        }

        @Override
        public IModel<?> getWrappedModel() {
            return LateChainingModel.this;
        }
    }
}
