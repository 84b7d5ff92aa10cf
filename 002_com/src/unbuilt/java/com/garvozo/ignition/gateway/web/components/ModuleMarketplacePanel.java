/*
 * Panel showing one label whose model string is written without HTML escaping, so any markup in it
 * renders as markup; the whole panel is hidden when BundleUtil reports white labeling.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class ModuleMarketplacePanel extends Panel {

    public ModuleMarketplacePanel(String id, final IModel<String> labelModel) {
        super(id);

        Label label = new Label("label", labelModel);
        label.setEscapeModelStrings(false);

        add(label);
    }

    @Override
    public boolean isVisible() {
        return !BundleUtil.isWhiteLabeled();
    }

}
