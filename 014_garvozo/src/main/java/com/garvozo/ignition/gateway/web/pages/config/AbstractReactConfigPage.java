/*
 * Base for configuration panels whose contents are drawn by a client-side script. The constructor
 * adds one ReactConfigComponent built from the subclass's library name, and the menu location is
 * taken from the subclass's menu entry.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;

public abstract class AbstractReactConfigPage extends ConfigPanel {

    /**
     * initComponents runs inside this constructor, before any subclass field initializers, so
     * getJsLibName must not depend on subclass instance fields.
     */
    protected AbstractReactConfigPage() {
        super(null);
        initComponents();
    }


    protected abstract String getJsLibName();

    // Renders the React component into the config contents element
    protected static class ReactConfigComponent extends ReactComponent {

        protected ReactConfigComponent(String jsLibName) {
            // For a library name "users" the script loaded is "/res/sys/js/config/users.js", and
            // the same name is passed on as the library to render.
            super("react-container", String.format("/res/sys/js/config/%s.js", jsLibName), jsLibName);
        }

        @Override
        protected String getElementScript() {
            return "$('#configcontents').get(0)";
        }
    }

    protected void initComponents() {
        add(new ReactConfigComponent(getJsLibName()));
    }


    protected abstract IConfigTab getMenuEntry();

    @Override
    public Pair<String, String> getMenuLocation() {
        return getMenuEntry().getMenuLocation();
    }
}
