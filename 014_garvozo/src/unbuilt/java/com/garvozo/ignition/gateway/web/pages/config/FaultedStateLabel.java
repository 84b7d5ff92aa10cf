/*
 * Label for a module row's fault detail that shows only while the row's module is FAULTED. Wicket
 * asks isVisible on each render, so the label appears and hides as the state changes. Its text
 * comes from the model passed in.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.model.IModel;

class FaultedStateLabel extends Label {
    final ListItem item;
    final ModulePageClosure1x4 listView;

    FaultedStateLabel(final ModulePageClosure1x4 listView, String id, IModel model, ListItem item) {
        super(id, model);
        this.listView = listView;
        this.item = item;
    }

    @Override
    public boolean isVisible() {
        GatewayModule gw = (GatewayModule) item.getModelObject();
        return gw.getState() == ModuleState.FAULTED;
    }
}
