/*
 * Produces the text for a module row's fault detail. For the Other cause it reports the module's
 * fault Throwable: its message first, then its toString, then empty text if there is none. Any
 * other cause renders itself in the list view's locale.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleFaultCause;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.model.AbstractReadOnlyModel;

class FaultCauseModel extends AbstractReadOnlyModel<String> {
    final ListItem item;
    final ModulePageClosure1x4 listView;

    FaultCauseModel(final ModulePageClosure1x4 listView, ListItem item) {
        this.listView = listView;
        this.item = item;
    }

    @Override
    public String getObject() {
        // The row's module is read again on every call, so the text follows the module's current
        // fault.
        ModuleFaultCause cause = ((GatewayModule) item.getModelObject()).getFaultCause();
        if (cause == ModuleFaultCause.Other) {
            Throwable reason = ((GatewayModule) item.getModelObject()).getFaultReason();
            // A message of only whitespace counts as blank and falls through to toString, which
            // names the exception class.
            if (reason != null && StringUtils.isNotBlank(reason.getMessage())) {
                return reason.getMessage();
            } else if (reason != null) {
                return reason.toString();
            }
            return "";
        }
        return cause.toString(listView.getLocale());
    }
}
