/*
 * AJAX link that opens a given modal window by calling show with the request target, so the window
 * appears without reloading the whole page.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.components.GatewayModalWindow;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;

class ModulePageClosure1x3 extends AjaxLink<Object> {
    final GatewayModalWindow window;
    final ModulePageClosure categoryView;

    ModulePageClosure1x3(final ModulePageClosure categoryView, String id, GatewayModalWindow window) {
        super(id);
        this.categoryView = categoryView;
        this.window = window;
    }

    @Override
    public void onClick(AjaxRequestTarget target) {
        window.show(target);
    }
}
