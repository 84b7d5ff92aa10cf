package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * A note shown on config pages, below a table or in place of an empty one. The note text may hold
 * markup such as links, so it is rendered unescaped; it comes from the bundles or the page, never
 * from user input.
 */
public class NotePanel extends Panel {

    public NotePanel(String id, IModel<?> model) {
        super(id, model);
        // Escaping is off so links in the note render. Any model given here is written out as raw
        // markup.
        add(new Label("note", model).setEscapeModelStrings(false));
    }

    /**
     * A note whose text is the bundle string under the given key.
     */
    public NotePanel(String id, String resourceKey) {
        // The text comes from LenientResourceModel and is also rendered unescaped.
        this(id, new LenientResourceModel(resourceKey));
    }
}
