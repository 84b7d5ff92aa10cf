package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;

import org.apache.wicket.Component;

/**
 * An object which defines the attributes of an entry in the config menu.
 */
public interface IConfigMenuNode extends Serializable {
    /**
     * Get the numeric position of this menu node in the config menu tree.
     *
     * @return index of the node, where lower numbers indicate higher position.
     */
    public int getPosition();

    /**
     * The name of this menu config node, qualified within its path. For a menu path of administration.devices,
     * a descriptive name might be "trendourtrends". Sorta like the nickname of your menu entry.
     *
     * @return the name of the menu config node.
     */
    public String getMenuKey();

    /**
     * Factory method that returns a new component wrapping this node within the menu tree.
     *
     * @param componentId the id to assign to the component. It is expected to be used according to Wicket spec
     * @param thisPage the config page or legacy page that will hold the menu node. This method must be able to
     *    handle all types of config pages, including for example pages that don't support object nav.
     * @return a new component that can be added to the menu config component's tree markup
     */
	public Component newMenuComponent(String componentId, IConfigPage thisPage);

    /**
     * Returns the config panel class that can be constructed and added to a config page in order to allow
     * the user to configure stuff reached at this point in the menu tree.
     *
     * @return the class of config panel that can be used to allow the user to configure stuff within this
     * point in the menu tree.
     */
    @SuppressWarnings("unchecked")
	public Class<? extends ConfigPanel> getPanelClass();

    /**
     * In some cases, the menu config model may create this node because it is part of the menu path: for example,
     * you might say you're on a page whose underlying component is 'status.diags.queuedetails' and this
     * node will be for the 'status' element of the tree. The model will call this method to set the menu path
     * of the whole component so nodes are holding onto information that's important to their implementation.
     * 
     * @param path the path to this component in the tree
     */
    public void setPath(String[] path);

    /**
     * Determine if should appear in the menu. This is useful if the node has special authorization capabilities
     * or requires a special license -- if the user can't do anything with the object, it's best just to not show it.
     * @return true if this node should appear in the menu, false otherwise.
     */
    public boolean isVisible();
}
