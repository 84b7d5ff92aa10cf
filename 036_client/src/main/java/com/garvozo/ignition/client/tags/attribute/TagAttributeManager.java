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
     * Register a {@code NodeAttribute} with an icon for unselected rows and one for selected rows.
     *
     * @param attribute the {@link NodeAttribute} to register
     * @param icons the icons to be used to represent this attribute
     */
    void register(NodeAttribute attribute, IconGroup icons);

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

    /**
     * Get the icons for the attribute.
     *
     * @param attribute the attribute to get the icons for
     * @return the icons associated with the attribute, or {@link Optional#empty()} if the attribute is not registered.
     */
    Optional<IconGroup> getIconGroup(NodeAttribute attribute);

    /**
     * The icons of one attribute: one for unselected rows, one for selected rows.
     */
    final class IconGroup {
        public final Icon defaultIcon;
        public final Icon iconSelected;

        public IconGroup(Icon defaultIcon, Icon iconSelected) {
            this.defaultIcon = defaultIcon;
            this.iconSelected = iconSelected;
        }
    }
}
