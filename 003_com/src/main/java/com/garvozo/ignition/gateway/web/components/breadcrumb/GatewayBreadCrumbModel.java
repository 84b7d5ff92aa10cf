/*
 * Holds breadcrumb labels in insertion order, each mapped to an optional page class. load returns
 * the same map every time, so added links survive detach.
 */
package com.garvozo.ignition.gateway.web.components.breadcrumb;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.model.LoadableDetachableModel;

public class GatewayBreadCrumbModel extends LoadableDetachableModel<Map<String, Class<? extends WebPage>>> {

    private Map<String, Class<? extends WebPage>> linksMap = new LinkedHashMap<>();

    @Override
    protected Map<String, Class<? extends WebPage>> load() {
        return linksMap;
    }

    public void addLink(String label) {
        addLink(label, null);
    }

    public void addLink(String label, Class<? extends WebPage> pageClass) {
        // A repeated label replaces its page class but keeps its first position in the order.
        linksMap.put(label, pageClass);
    }
}
