/*
 * Renders a stateless page whose "loader" element gets the CSS class "maker" or "standard"
 * depending on the platform edition, and loads checkState.js from this class's package into the
 * page head.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.model.PlatformEdition;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.PackageResourceReference;

public class ContextNotRunningPage extends WebPage {
    public ContextNotRunningPage() {
        // The stateless hint lets Wicket render this page without keeping an instance in the
        // session page store.
        setStatelessHint(true);

        WebMarkupContainer loader = new WebMarkupContainer("loader");

        String className = PlatformEdition.isMaker() ? "maker" : "standard";
        loader.add(new AttributeModifier("class", new Model(className)));

        add(loader);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        response.render(JavaScriptHeaderItem.forReference(new PackageResourceReference(ContextNotRunningPage.class, "checkState.js")));
    }
}
