/*
 * Shows one gateway module's description, version, license mode and state, and its fault reason
 * when faulted. The default model is a CompoundPropertyModel over a model that fetches the module
 * by id from the module manager on each load. Child components therefore bind to module properties
 * through their ids, including nested paths through info. The state label maps the module state to
 * good, pending or bad, and the problem panel checks visibility against the module as currently
 * loaded.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.web.components.ExceptionDisplay;
import com.garvozo.ignition.gateway.web.components.ProblemPanel;
import com.garvozo.ignition.gateway.web.components.StatusLabel;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class ModuleDisplay extends Panel {

    ExceptionDisplay details;
    Label message;
    Label linkText;

    @SuppressWarnings("unchecked")
    public ModuleDisplay(String id, final String moduleId) {
        super(id, new CompoundPropertyModel<GatewayModule>(new LoadableDetachableModel<GatewayModule>() {
            @Override
            protected GatewayModule load() {
                GatewayModule server = IgnitionGateway.get().getModuleManager().getModule(moduleId);
                return server;
            }
        }));

        // Dotted ids are property paths resolved by the compound model, e.g. "info.version" goes
        // through the module's info.
        add(new Label("info.description"));
        add(new Label("info.version"));
        add(new Label("info.licenseState.licenseMode"));

        add(new StatusLabel<ModuleState>("state") {
            @Override
            protected Status getStatus(ModuleState state) {
                // RUNNING and LOADED both count as good, NEW as pending, and every other state as
                // bad.
                switch (state) {
                    case RUNNING:
                    case LOADED:
                        return GOOD;
                    case NEW:
                        return PENDING;
                    default:
                        return BAD;
                }
            }
        });

        // The cast holds because the constructor passed a CompoundPropertyModel to super.
        IModel<Throwable> faultReason = ((CompoundPropertyModel<GatewayModule>) getDefaultModel()).bind("faultReason");

        add(new ProblemPanel("faultReason", faultReason) {
            @Override
            public boolean isVisible() {
                GatewayModule gm = getModelObjectAsGatewayModule();
                return gm.getState() == ModuleState.FAULTED;
            }
        });
    }

    protected GatewayModule getModelObjectAsGatewayModule() {
        return (GatewayModule) getDefaultModelObject();
    }
}
