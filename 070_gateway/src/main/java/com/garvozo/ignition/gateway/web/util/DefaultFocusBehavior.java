package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;

/**
 * Gives the component the keyboard focus when the page has loaded, for example the user name field
 * of a sign-in form.
 */
public class DefaultFocusBehavior extends Behavior {

    @Override
    public void bind(Component component) {
        super.bind(component);
        // The script finds the element by its markup id, so the id must be written out.
        component.setOutputMarkupId(true);
    }

    @Override
    public void renderHead(Component component, IHeaderResponse response) {
        super.renderHead(component, response);
        // The script runs on DOM ready, when the element exists. The null check leaves the page
        // alone if the component was not rendered.
        response.render(OnDomReadyHeaderItem.forScript(
            "var el = document.getElementById('" + component.getMarkupId() + "'); if (el) { el.focus(); }"));
    }
}
