/*
 * Menu node that shows only a text label, looked up from a resource key, and opens no panel:
 * getPanelClass returns null and setPath ignores its argument. Its position stays -1 until
 * setPosition is called.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.IConfigMenuNode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;

public class LabelConfigMenuNode implements IConfigMenuNode {
    protected String key;
    protected String displayKey;
    protected int position = -1;

    public LabelConfigMenuNode(String label) {
        // With one argument, the label serves as both the menu key and the display resource key.
        this(label, label);
    }

    public LabelConfigMenuNode(String label, String displayKey) {
        this.key = label;
        this.displayKey = displayKey;
    }

    @Override
    public String getMenuKey() {
        return key;
    }

    @Override
    public Component newMenuComponent(String id, IConfigPage configPage) {
        // Each call makes a new Label, whose text comes from the display key through
        // LenientResourceModel.
        return new Label(id, new LenientResourceModel(displayKey));
    }

    @Override
    public Class<? extends ConfigPanel> getPanelClass() {
        return null;
    }

    @Override
    public void setPath(final String[] path) {}

    @Override
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
