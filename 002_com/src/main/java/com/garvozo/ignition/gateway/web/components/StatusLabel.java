package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * This is a wicket label for a status, and when the page gets rendered, it will check the function
 * of this class, getStatus, and apply a matching CSS class to itself based on the status
 * received.
 */
public abstract class StatusLabel<T> extends Label{

    /**
     * Each value is the full class attribute, so it replaces any class set in the markup.
     */
    protected static Status GOOD = new Status("status good");
	protected static Status PENDING = new Status("status pending");
    protected static Status WARN = new Status("status warn");
    protected static Status BAD = new Status("status bad");

    public StatusLabel(String id) {
        super(id);
    }

    public StatusLabel(String id, IModel<T> model) {
        super(id, model);
    }

    /**
     * If the label is enabled, attempts to get the Status through the subclass
     * and applies its CSS class to the tag.
     */
    @Override
    protected void onComponentTag(ComponentTag tag) {
        super.onComponentTag(tag);
        // A disabled label keeps the class from its markup; getStatus is never called for it.
        if(isEnabled()) {
            Status status = getStatus((T) getDefaultModelObject());
            // Overwrites, not appends, the tag's class attribute; getStatus must not return null.
            tag.put("class", status.css);
        }
    }

    /**
     * Should be overriden by subclasses to assign class level status based on their criteria.
     */
    protected abstract Status getStatus(T modelObject);

    /**
     * A little class to hold CSS values.
     */
    protected static class Status {
        String css;

        protected Status(String css) {
            this.css = css;
        }
    }
}
