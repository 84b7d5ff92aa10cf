package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.List;
import java.util.Optional;

/**
 * Provides access to the model that describes the structure and contents of the web-based navigation menu.
 *
 * The navigation model for the Gateway is organized hierarchically: sections, categories, pages, and tabs.
 * The "mount" in a menu entry is how a particular menu entry gets its content in the UI.
 */
public interface NavigationModel {

    /**
     * Returns the navigation location that corresponds with a particular Resource Type.
     *
     * @param resourceType the resource type to look for
     * @return the found nav location, or empty if not found
     */
    Optional<NavLocation> findNavLocationForResourceType(ResourceType resourceType);

    /**
     * Looks for the Page within a particular Section and Category given by key.
     *
     * @return found nav location, or empty if not found
     */
    Optional<NavLocation> findNavLocationForPage(Section section, String categoryKey, String pageKey);

    /**
     * Returns a list containing all navigation sections in the model.
     */
    List<Section> getSections();

    /**
     * Returns the Home section for the menu.
     */
    Section getHome();

    /**
     * Returns the Platform section for the menu.
     */
    Section getPlatform();

    /**
     * Returns the Connections section for the menu.
     */
    Section getConnections();

    /**
     * Returns the Network section for the menu.
     */
    Section getNetwork();

    /**
     * Returns the Services section for the menu.
     */
    Section getServices();

    /**
     * Returns the Diagnostics section for the menu.
     */
    Section getDiagnostics();
}
