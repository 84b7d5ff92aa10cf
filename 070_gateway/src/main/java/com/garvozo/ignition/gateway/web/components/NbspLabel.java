package com.garvozo.ignition.gateway.web.components;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * A label that renders a non-breaking space when its text is empty, so that a table cell holding it
 * keeps its borders and height.
 */
public class NbspLabel extends Label {

    public NbspLabel(String id, String label) {
        super(id, label);
    }

    public NbspLabel(String id, IModel<?> model) {
        super(id, model);
    }

    @Override
    public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
        // StringUtils.isEmpty treats null and "" alike. Whitespace-only text is not empty and is
        // rendered as it is.
        if (StringUtils.isEmpty(getDefaultModelObjectAsString())) {
            // The entity is written as raw markup, so the browser shows a space and not the
            // literal text.
            replaceComponentTagBody(markupStream, openTag, "&nbsp;");
        } else {
            super.onComponentTagBody(markupStream, openTag);
        }
    }
}
