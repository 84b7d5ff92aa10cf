package com.garvozo.ignition.client.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

/**
 * Keeps icons in a plain HashMap with no synchronization, so callers must not register and look up
 * from different threads at once.
 */
public class TagAttributeManagerImpl implements TagAttributeManager {

    private final Map<NodeAttribute, IconGroup> icons = new HashMap<>();

    /**
     * The one icon stands for selected rows too.
     */
    @Override
    public void register(NodeAttribute attribute, Icon icon) {
        register(attribute, new IconGroup(icon, icon));
    }

    @Override
    public void register(NodeAttribute attribute, IconGroup icons) {
        // Registering an attribute again replaces its earlier icons.
        this.icons.put(attribute, icons);
    }

    @Override
    public void unregister(NodeAttribute attribute) {
        icons.remove(attribute);
    }

    /**
     * Get the {@code Icon} for the attribute.
     *
     * @param attribute the attribute to get the icon for
     * @return the icon associated with the attribute
     */
    @Override
    public Optional<Icon> getIcon(NodeAttribute attribute) {
        // An unregistered attribute, or one registered with a null icon, gives Optional.empty().
        return getIconGroup(attribute).map(group -> group.defaultIcon);
    }

    @Override
    public Optional<IconGroup> getIconGroup(NodeAttribute attribute) {
        return Optional.ofNullable(icons.get(attribute));
    }
}
