/*
 * The root design surface for the standalone workspace. It is a 500 by 500 panel with a null
 * layout, named after its resource path, which it also returns as its DesignableContainer path.
 */
package com.garvozo.ignition.designer.designable.standalone;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import javax.swing.JPanel;

public class StandalonePanel extends JPanel implements DesignableContainer {
    ResourcePath resourcePath;

    public StandalonePanel(ResourcePath resourcePath) {
        // A null layout leaves child bounds exactly as the delegate sets them.
        super(null);
        this.resourcePath = resourcePath;
        setSize(500, 500);
        setName("Panel " + resourcePath);
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }
}
