/*
 * Menu node that renders a ConfigMenuLinkPanel labelled from a resource key. The link targets a
 * stored path when setPath has given one, and otherwise the panel class passed to the constructor.
 * That choice is made each time newMenuComponent runs, so setPath must be called before the menu
 * is built to take effect. Position defaults to -1 until it is set.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.IConfigMenuNode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Component;

public class LinkConfigMenuNode implements IConfigMenuNode {
    protected String key;
    protected String display;
    protected String[] path;
    protected Class<? extends ConfigPanel> panelClass;
    protected int position = -1;

    public LinkConfigMenuNode(String key, String display, Class<? extends ConfigPanel> panelClass) {
        this.key = key;
        this.display = display;
        this.panelClass = panelClass;
    }

    @Override
    public String getMenuKey() {
        return key;
    }

    @Override
    public Component newMenuComponent(String id, IConfigPage configPage) {
        // A non-null path wins over panelClass, and calling setPath(null) goes back to the panel
        // class.
        if (path != null) {
            return new ConfigMenuLinkPanel(id, new LenientResourceModel(display), path, configPage);
        } else {
            return new ConfigMenuLinkPanel(id, new LenientResourceModel(display), panelClass, configPage);
        }
    }

    @Override
    public Class<? extends ConfigPanel> getPanelClass() {
        return panelClass;
    }

    public String[] getPath() {
        return path;
    }

    @Override
    public void setPath(String[] path) {
        this.path = path;
    }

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
