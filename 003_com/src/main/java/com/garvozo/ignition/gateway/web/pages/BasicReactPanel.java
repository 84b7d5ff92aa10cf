package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * Generic Wicket panel for simple interactivity with React components
 */
public class BasicReactPanel extends Panel {

    /**
     * The component id "react" must match the wicket:id in this panel's markup; jsUrl and
     * jsLibraryName pass straight through to the component.
     */
    public BasicReactPanel(String id, String jsUrl, String jsLibraryName) {
        super(id);

        add(new ReactComponent("react", jsUrl, jsLibraryName));
    }
}
