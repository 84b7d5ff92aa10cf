package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.util.io.IClusterable;

/**
 * Pages implementing this interface house a config panel that links can replace.
 */
public interface IConfigPage {

    /**
     * Supplies the config panel that a link should switch this page to.
     */
    public interface IConfigLinkHandler extends IClusterable {
        /**
         * Returns the config panel requested.
         */
        public ConfigPanel getPanel();
    }

    /**
     * Creates a link with the given wicket id and roles.
     *
     * @param id     the wicket id of the link to be created
     * @return the new link.
     */
    Link createLink(String id, String[] roles);

    /**
     * Like the above, but can also specify the new config panel directly in the link.
     */
    Link createLink(String id, Class<? extends ConfigPanel> panelClass);

    /**
     * Switches to the given panel instance.
     */
    Link createLink(String id, ConfigPanel panel);

    /**
     * Defers the panel choice to the handler; being IClusterable, the handler is serialized along
     * with the page.
     */
    Link createLink(String id, IConfigLinkHandler handler);

    /**
     * Sets the config panel directly.
     */
    void setConfigPanel(ConfigPanel panel);
}
