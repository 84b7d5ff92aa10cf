/*
 * Fixed-size modal window that cannot be resized, tied to one certificate category. Its content is
 * a ViewCertificatePanel for that category, placed under the window's content id.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.components.GatewayModalWindow;
import com.garvozo.ignition.gateway.web.components.ModuleCertCategory;

import org.apache.wicket.markup.html.panel.Panel;

class ModulePageClosure1x2 extends GatewayModalWindow {
    final ModuleCertCategory category;
    final ModulePageClosure categoryView;

    ModulePageClosure1x2(final ModulePageClosure categoryView, String id, String title, int width, int height, ModuleCertCategory category) {
        super(id, title, width, height);
        this.categoryView = categoryView;
        this.category = category;
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    /**
     * Each call builds a fresh panel, so nothing from an earlier opening is reused.
     */
    @Override
    public Panel getContentPanel() {
        return new ViewCertificatePanel(getContentId(), category);
    }
}
