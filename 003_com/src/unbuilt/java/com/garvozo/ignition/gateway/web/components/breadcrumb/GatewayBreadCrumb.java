/*
 * Renders the page breadcrumb through a client-side React component by writing its data as a JSON
 * array into a global script variable. The first crumb is the navigation section, with an icon
 * class and, when linkToSection is set, a URL to that section's page from the web resource
 * manager. The model's links follow in insertion order.
 */
package com.garvozo.ignition.gateway.web.components.breadcrumb;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.pages.NavLocation;

import java.util.Map;

import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebPage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A React component that will render out the breadcrumbs in the correct format
 * according to the data we provide.
 */
public class GatewayBreadCrumb extends ReactComponent {

    private static final String GATEWAY_BREADCRUMB_ID = "gateway-breadcrumb";
    private NavLocation location;
    private GatewayBreadCrumbModel model;
    private boolean linkToSection;

    public GatewayBreadCrumb(NavLocation location, GatewayBreadCrumbModel model) {
        this(location, model, false);
    }

    public GatewayBreadCrumb(NavLocation location, GatewayBreadCrumbModel model, boolean linkToSection) {
        super(GATEWAY_BREADCRUMB_ID, "/res/sys/js/GatewayBreadcrumb.js", "GatewayBreadcrumb");
        // The markup id is fixed rather than generated, so every instance renders with the same
        // id.
        setMarkupId(GATEWAY_BREADCRUMB_ID);
        setOutputMarkupId(true);
        this.location = location;
        this.model = model;
        this.linkToSection = linkToSection;
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);

        try {

            JSONArray crumbs = new JSONArray();
            JSONObject section = new JSONObject().put("text", location);

            WebResourceManager mgr = ((IgnitionWebApp)getApplication()).getContext().getWebResourceManager();
            String cssClass = "";
            Class<? extends WebPage> pageClass = null;
            // Home and Landing share the home icon and page; any other location gets an empty
            // class and no page.
            if(location == NavLocation.Home || location == NavLocation.Landing) {
                cssClass = "ion-home";
                pageClass = mgr.getHomePage();
            }
            else if(location == NavLocation.Status) {
                cssClass = "ion-stats-bars";
                pageClass = mgr.getStatusPage();
            }
            else if(location == NavLocation.Config) {
                cssClass = "ion-android-settings";
                pageClass = mgr.getConfigurePage();
            }

            section.put("class", cssClass);

            if(linkToSection)
                section.put("url", urlFor(pageClass, null));

            crumbs.put(section);

            Map<String, Class<? extends WebPage>> links = model.load();
            // A label mapped to null becomes a crumb with text only. A JSONException on one link
            // drops just that crumb.
            links.keySet().forEach(k -> {
                try {
                    JSONObject link = new JSONObject().put("text", k);
                    if(links.get(k) != null)
                        link.put("url", urlFor(links.get(k), null));
                    crumbs.put(link);
                }
                catch (JSONException ignore) {}
            });

            // For a section plus one link with no page, the array holds two objects, the second
            // with only a text key. A JSONException raised earlier in the method is caught below,
            // and then no script is rendered.
            response.render(JavaScriptHeaderItem.forScript(String.format("__breadcrumbs = %s", crumbs), null));
        }
        catch (JSONException e) {

        }


    }
}
