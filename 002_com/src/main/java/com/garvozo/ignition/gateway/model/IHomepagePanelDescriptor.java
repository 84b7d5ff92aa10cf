/*
 * Describes one homepage panel by name, order, title key, expansion and visibility, and builds its
 * Wicket Panel for a component id.
 */
package com.garvozo.ignition.gateway.model;

import org.apache.wicket.markup.html.panel.Panel;

public interface IHomepagePanelDescriptor {
    String getPanelName();

    int getOrder();

    String getTitleResourceKey();

    boolean isInitiallyExpanded();

    Panel newPanel(String id);

    boolean isVisible();

    /**
     * @return The |-delimited resource bundle key pair. (local.properties|i18n.keyname)
     */
    String getHelpResourceKey();

    String getHelpTopicId();
}
