package com.garvozo.ignition.client.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

import java.util.Optional;

import javax.swing.Icon;

/**
 * A service that provides icons for {@link NodeAttribute} usages.
 *
 * <p>In order to show an icon for a {@link NodeAttribute} it must be registered using {@link
 * #register(NodeAttribute, Icon)}.
 */
public interface TagAttributeManager {

    /**
     * Register a {@code NodeAttribute}.
     *
     * @param attribute the {@link NodeAttribute} to register
     * @param icon the {@link Icon} to be used to represent this attribute
     */
    void register(NodeAttribute attribute, Icon icon);

    /**
     * Unregister a {@code NodeAttribute}
     *
     * @param attribute the {@link NodeAttribute} to unregister
     */
    void unregister(NodeAttribute attribute);

    /**
     * Get the {@code Icon} for the attribute.
     *
     * @param attribute the attribute to get the icon for
     * @return the icon associated with the attribute, or {@link Optional#empty()} if the attribute is not registered.
     */
    Optional<Icon> getIcon(NodeAttribute attribute);

}
