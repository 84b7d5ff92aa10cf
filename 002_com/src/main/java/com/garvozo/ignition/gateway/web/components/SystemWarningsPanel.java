/*
 * A panel that renders only its body markup, without its own wrapper tag, and stays visible at all
 * times.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * System Warnings panel.
 */
public class SystemWarningsPanel extends Panel {

    public SystemWarningsPanel(String id) {
        super(id);
        setRenderBodyOnly(true);
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
