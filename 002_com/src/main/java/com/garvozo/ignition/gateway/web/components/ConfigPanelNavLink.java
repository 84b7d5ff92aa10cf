package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.lang.reflect.Constructor;

import org.apache.wicket.markup.html.link.Link;

/**
 * This link can be added to a Wicket page to change the
 * displayed config panel.
 */
public class ConfigPanelNavLink extends Link {

    IConfigPage.IConfigLinkHandler handler;

    IConfigPage configPage;

    /**
     * Directly pass a panel for the link to display.
     */
    public ConfigPanelNavLink(String id, IConfigPage configPage, final ConfigPanel panel) {
        this(id, configPage, new IConfigPage.IConfigLinkHandler() {
            public ConfigPanel getPanel() {
                return panel;
            }
        });
    }

    public ConfigPanelNavLink(String id, IConfigPage configPage, Class<? extends ConfigPanel> clazz) {
        this(id, configPage, new InstanceCachingHandler(configPage, clazz));
    }

    /**
     * Pass in your own link handler to handle the dynamic generation of your panel.
     */
    public ConfigPanelNavLink(String id, IConfigPage configPage, IConfigPage.IConfigLinkHandler handler) {
        super(id);
        this.handler = handler;
        this.configPage = configPage;
    }

    @Override
    public void onClick() {
        // A null panel leaves the current config panel unchanged.
        ConfigPanel panel = handler.getPanel();
        if (panel != null) {
            configPage.setConfigPanel(panel);
        }
    }

    /**
     * A constructor taking IConfigPage is preferred; otherwise the no-argument constructor is
     * used.
     */
    public static ConfigPanel newConfigPanel(Class<? extends ConfigPanel> panelClass, IConfigPage configPage) throws Exception {
        try {
            Constructor<? extends ConfigPanel> ctor = panelClass.getConstructor(IConfigPage.class);
            return ctor.newInstance(configPage);
        } catch (NoSuchMethodException ex) {
            return panelClass.newInstance();
        }
    }

    /**
     * A default handler that instantiates and caches a panel that is
     * given by a class.
     */
    private static class InstanceCachingHandler implements IConfigPage.IConfigLinkHandler {
        Class<? extends ConfigPanel> clazz;
        ConfigPanel instance;
        IConfigPage configPage;

        public InstanceCachingHandler(IConfigPage configPage, Class<? extends ConfigPanel> clazz) {
            this.configPage = configPage;
            this.clazz = clazz;
        }

        public ConfigPanel getPanel() {
            // The panel is created on first click and the same instance is reused; creation
            // failures surface as RuntimeException.
            if (instance == null) {
                try {
                    instance = newConfigPanel(clazz, configPage);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return instance;
        }
    }
}
