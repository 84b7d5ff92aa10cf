package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.user.User;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * basic permissions utility class for checking user roles against the roles required for project operations
 */
public class DesignerPermissionUtil {

    private DesignerPermissionUtil() {}

    /**
     * helper used by methods below to determine if a user has a particular role permission
     * @param user the user object, may be null
     * @param requiredRoles the roles of which the user needs at least one; null or empty means no requirement
     * @return whether or not the user passes the role requirement
     */
    public static boolean hasPermission(@Nullable User user, @Nullable Collection<String> requiredRoles) {
        // A null or empty requirement lets anyone pass, including a null user.
        if(requiredRoles == null || requiredRoles.isEmpty()) {
            //There are no requirements. Client can always pass.
            return true;
        }

        // A null user fails whenever there is at least one requirement.
        if (user != null) {
            return hasPermission(user.getRoles(), requiredRoles);
        } else {
            return false;
        }

    }

    /**
     * Passes when any user role matches any required role. Matching ignores case and trims the
     * required role but not the user role.
     */
    public static boolean hasPermission(@Nonnull Collection<String> userRoles, @Nonnull Collection<String> requiredRoles) {
        if(requiredRoles.isEmpty()) {
            //There are no requirements. Client can always pass.
            return true;
        }

        boolean hasRole = false;

        for(String role : userRoles) {
            for(String reqRole : requiredRoles) {
                // Blank required roles are skipped, so a list that holds only blank roles fails
                // for every user.
                if (StringUtils.isBlank(reqRole)) {
                    continue;
                }
                if (reqRole.trim().equalsIgnoreCase(role)) {
                    hasRole = true;
                    // The break leaves only the inner loop; the outer loop keeps going, but the
                    // result stays true.
                    break;
                }
            }

        }
        return hasRole;
    }

    /**
     * Checks GlobalProps to see if a user has view permissions.
     *
     * @param props GlobalProps
     * @param user the user object
     * @return whether or not the user can view the project
     */
    public static boolean canViewProject(@Nullable GlobalProps props, @Nullable User user) {
        // With no props there are no restrictions, and every user may view the project.
        if (props == null) {
            return true;
        }

        List<String> viewReqRoles = props.getRequiredViewRoles();
        return hasPermission(user, viewReqRoles);
    }

    /**
     * Checks a list of roles to see if a user has view permissions.
     *
     * @param viewRoles list of roles to check against
     * @param user the user object
     * @return whether or not the user can view the project
     */
    public static boolean canViewProject(@Nullable List<String> viewRoles, @Nullable User user) {
        return hasPermission(user, viewRoles);
    }

    /**
     * Checks a list of roles to see if a set of user roles has view permissions. No required roles
     * lets anyone pass; null user roles fail once a role is required.
     *
     * @param viewRoles list of roles to check against
     * @param userRoles the user roles
     * @return whether or not the user can view the project
     */
    public static boolean canViewProject(@Nullable List<String> viewRoles, @Nullable Collection<String> userRoles) {
        if (viewRoles == null || viewRoles.isEmpty()) {
            return true;
        }
        return userRoles != null && hasPermission(userRoles, viewRoles);
    }

    /**
     * Checks a list of roles to see if a set of user roles has save permissions, in the same way.
     *
     * @param saveRoles list of roles to check against
     * @param userRoles the user roles
     * @return whether or not the user can save the project
     */
    public static boolean canSaveProject(@Nullable List<String> saveRoles, @Nullable Collection<String> userRoles) {
        if (saveRoles == null || saveRoles.isEmpty()) {
            return true;
        }
        return userRoles != null && hasPermission(userRoles, saveRoles);
    }

    /**
     * Checks a list of roles to see if a user has create permissions.
     *
     * @param gatewayRoles list of gateway roles to check against
     * @param user the user object
     * @return whether or not the user can create a project
     */
    public static boolean canCreateProject(@Nullable List<String> gatewayRoles, @Nullable User user) {
        return hasPermission(user, gatewayRoles);
    }

    /**
     * Checks GlobalProps to see if a user has save permissions.
     *
     * @param props GlobalProps
     * @param user the user object
     * @return whether or not the user can save the project
     */
    public static boolean canSaveProject(@Nullable GlobalProps props, @Nullable User user) {
        // With no props, saving is always allowed.
        if (props == null) {
            return true;
        }

        List<String> saveReqRoles = props.getRequiredSaveRoles();
        return hasPermission(user, saveReqRoles);
    }

    /**
     * Checks GlobalProps to see if a user has any permissions on protected resources
     *
     * @param props GlobalProps
     * @param user the user object
     * @return whether or not the user can save any protected resources
     */
    public static boolean canEditProtectedResources(@Nullable GlobalProps props, @Nullable User user) {
        if (props == null) {
            return true;
        }

        List<String> resourceReqRoles = props.getRequiredResourceRoles();
        return hasPermission(user, resourceReqRoles);
    }


    /**
     * Checks GlobalProps to see if a user has delete permissions.
     *
     * @param props GlobalProps
     * @param user the user object
     * @return whether or not the user can delete the project
     */
    public static boolean canDeleteProject(@Nullable GlobalProps props, @Nullable User user) {
        if (props == null) {
            return true;
        }

        List<String> deleteReqRoles = props.getRequiredDeleteRoles();
        return hasPermission(user, deleteReqRoles);
    }

    /**
     * Checks GlobalProps to see if a set of user roles has delete permissions.
     *
     * @param props GlobalProps
     * @param userRoles the user roles
     * @return whether or not the user can delete the project
     */
    public static boolean canDeleteProject(@Nullable GlobalProps props, @Nullable Collection<String> userRoles) {
        if (props == null) {
            return true;
        }

        List<String> deleteReqRoles = props.getRequiredDeleteRoles();

        // This mirrors the user-based overload: no requirements means anyone passes, even with
        // null roles.
        if(deleteReqRoles == null || deleteReqRoles.isEmpty()) {
            //There are no requirements. Client can always pass.
            return true;
        }

        // Null roles fail once at least one delete role is required.
        if (userRoles != null) {
            return hasPermission(userRoles, deleteReqRoles);
        } else {
            return false;
        }

    }
}
