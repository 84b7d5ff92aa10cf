package com.garvozo.ignition.gateway.web.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;

/**
 * Adds a css class to the class attribute of the component's tag, keeping the classes the tag
 * already has. The class is read through {@link #getCssClass()} each time the tag renders, so a
 * subclass can compute it then; a blank class adds nothing.
 */
public class CSSAttributeAppender extends Behavior {

    private final String cssClass;

    public CSSAttributeAppender(String cssClass) {
        this.cssClass = cssClass;
    }

    public String getCssClass() {
        return cssClass;
    }

    @Override
    public void onComponentTag(Component component, ComponentTag tag) {
        super.onComponentTag(component, tag);
        String css = getCssClass();
        // A null, empty or whitespace-only class is skipped, so no stray space is added.
        if (StringUtils.isNotBlank(css)) {
            // The space keeps the existing classes apart. For example, "btn" plus "active" gives
            // "btn active".
            tag.append("class", css, " ");
        }
    }
}
