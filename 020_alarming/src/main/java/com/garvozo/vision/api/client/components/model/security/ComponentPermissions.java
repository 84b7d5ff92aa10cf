package com.garvozo.vision.api.client.components.model.security;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * The security settings of a component: the roles that have access to it and the restrictions
 * applied for users without access. They are kept on the component as the client property
 * {@link #CLIENT_PROPERTY}.
 */
public class ComponentPermissions {

    public static final String CLIENT_PROPERTY = "vision-component-permissions";

    /**
     * An overlay drawn over the component that tells the user that access is denied.
     */
    public static final ComponentRestriction ACCESS_DENIED_OVERLAY = new ComponentRestriction("access-denied-overlay");

    private final Set<String> roles;
    private final List<ComponentRestriction> restrictions;

    /**
     * @param roles        the roles that have access; none means everyone has access
     * @param restrictions what applies to users without access
     */
    public ComponentPermissions(Collection<String> roles, Collection<ComponentRestriction> restrictions) {
        // Set.copyOf drops duplicate roles and throws NullPointerException for a null collection
        // or a null role. Later changes to the caller's collection have no effect here.
        this.roles = Set.copyOf(roles);
        // List.copyOf keeps the given order and returns an unmodifiable list, so getRestrictions
        // cannot be used to change it.
        this.restrictions = List.copyOf(restrictions);
    }

    /**
     * @return the permissions kept on the component, or null if it has none
     */
    public static ComponentPermissions get(JComponent component) {
        return (ComponentPermissions) component.getClientProperty(CLIENT_PROPERTY);
    }

    /**
     * @return true when no roles are required or the user holds at least one of them
     */
    public boolean hasAccess(Collection<String> userRoles) {
        // A null collection of user roles is denied, unless no roles are required at all.
        return roles.isEmpty() || (userRoles != null && userRoles.stream().anyMatch(roles::contains));
    }

    public List<ComponentRestriction> getRestrictions() {
        return restrictions;
    }
}
