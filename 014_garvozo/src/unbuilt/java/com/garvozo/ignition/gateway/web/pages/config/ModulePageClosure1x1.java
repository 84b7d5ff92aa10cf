/*
 * Image for a certificate category that is visible only when the category's trustLevel is 3 or 4.
 * Wicket checks isVisible on each render, and the picture is whatever resource reference the
 * category view supplies.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.components.ModuleCertCategory;

import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.request.resource.ResourceReference;

class ModulePageClosure1x1 extends Image {
    final ModuleCertCategory category;
    final ModulePageClosure categoryView;

    ModulePageClosure1x1(final ModulePageClosure categoryView, String id, ResourceReference resourceReference, ModuleCertCategory category) {
        super(id, resourceReference);
        this.categoryView = categoryView;
        this.category = category;
    }

    @Override
    public boolean isVisible() {
        return 3 == category.trustLevel || 4 == category.trustLevel;
    }
}
