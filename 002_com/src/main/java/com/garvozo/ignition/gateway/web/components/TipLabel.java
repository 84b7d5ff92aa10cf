/*
 * A label whose text comes either from a given model or from a resource key looked up through
 * LenientResourceModel, with the "tiplabel" CSS class added through CSSAttributeAppender.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * A label styled with the "tiplabel" CSS class, typically used for tips.
 */
public class TipLabel extends Label {

    public TipLabel(String id, String resourceKey) {
        this(id, new LenientResourceModel(resourceKey));
    }

    public TipLabel(String id, IModel model) {
        super(id, model);
        add(new CSSAttributeAppender("tiplabel"));
    }
}
