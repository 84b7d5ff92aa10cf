/*
 * Shows a titled status panel that lists every enabled project by name and renders each entry as a
 * ProjectScriptsPanel. The nested model builds the name list from the project manager's manifests.
 * Wicket's LoadableDetachableModel caches that list until the request ends and rebuilds it on the
 * next request, so enablement changes show up on refresh.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.wicket.Component;
import org.apache.wicket.model.LoadableDetachableModel;

public class GatewayScriptsStatus extends StatusPanel<String> {

    public GatewayScriptsStatus(String id) {
        super(id, "Status.GatewayScripts.PanelTitle", new GatewayScriptsStatusModel());
    }

    @Override
    protected Component newItemComponent(String id, String modelObject) {
        // Each list entry is a project name; the child panel uses it to look up that project's
        // reports.
        return new ProjectScriptsPanel(id, modelObject);
    }

    public static class GatewayScriptsStatusModel extends LoadableDetachableModel<List<String>> {

        @Override
        protected List<String> load() {
            IgnitionGateway context = IgnitionGateway.get();

            // Keeps only the map keys (project names) whose manifest reports enabled, in the map's
            // iteration order.
            return context.getProjectManager().getProjectManifests().entrySet().stream()
                .filter(e -> e.getValue().isEnabled()).map(Map.Entry::getKey).collect(Collectors.toList());
        }
    }
}
