/*
 * Stateless page shown by BasePage while the gateway context is not running; it adds no components
 * and only puts its packaged stylesheet and script into the page head.
 */
package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.resource.PackageResourceReference;

public class ContextNotRunningPage extends WebPage {
    public ContextNotRunningPage() {
        // Make it stateless
        setStatelessHint(true);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        response.render(CssHeaderItem.forReference(
                new PackageResourceReference(ContextNotRunningPage.class, "cnrp.css")));

        response.render(JavaScriptHeaderItem.forReference(
                new PackageResourceReference(ContextNotRunningPage.class, "checkState.js")));
    }
}
