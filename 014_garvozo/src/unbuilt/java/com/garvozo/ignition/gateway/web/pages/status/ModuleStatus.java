/*
 * Lists the modules from the module manager in a status panel titled by Status.Module.Title. Each
 * entry is labelled with the module's info name. Each is rendered by a ModuleDisplay given only
 * the module id, so that display loads the module through its own model rather than holding the
 * listed instance.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.LoadableDetachableModel;

public class ModuleStatus extends StatusPanel<GatewayModule> {

    public ModuleStatus(String id) {
        super(id, "Status.Module.Title", new LoadableDetachableModel<List<GatewayModule>>() {
            @Override
            protected List<GatewayModule> load() {
                return IgnitionGateway.get().getModuleManager().getModules();
            }
        });
    }

    @Override
    protected Component newItemComponent(String id, GatewayModule modelObject) {
        return new ModuleDisplay(id, modelObject.getInfo().getId());
    }

    @Override
    protected Component newItemNameLabel(String id, int itemIndex, GatewayModule modelObject) {
        return new Label(id, modelObject.getInfo().getName());
    }
}
