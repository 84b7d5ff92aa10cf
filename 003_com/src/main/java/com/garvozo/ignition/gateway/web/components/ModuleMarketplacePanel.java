/*
 * Deprecated panel holding a label whose text is written without escaping; isVisible always
 * returns false, so neither the panel nor its label is ever rendered.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@Deprecated
public class ModuleMarketplacePanel extends Panel {
    public ModuleMarketplacePanel(String id, IModel<String> labelModel) {
        super(id);

        Label label = new Label("label", labelModel);
        label.setEscapeModelStrings(false);
        
        add(label);
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
