package com.garvozo.ignition.common.sqltags.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Tag permission model interface.
 *
 * A permission model stores the roles that have access rights to an object.
 * Its two methods hasReadAccess and hasWriteAccess determine, given a list of roles, whether the object
 * can be read or written.
 */
public interface TagPermissionsModel extends Serializable {
    /**
     * Determines whether any role in the list of given roles can read the tagpath associated with this permission model.
     *
     * @param roles a list of roles to check against the actual permissions.
     * @return true IFF one of the roles passed in can read
     */
    boolean hasReadAccess(Collection<String> roles);

    /**
     * Determines whether any role in the list of given roles can write to the tagpath associated with this permission model.
     *
     * @param roles a list of roles to check against the actual permissions.
     * @return true IFF one of the roles passed in can write
     */
    boolean hasWriteAccess(Collection<String> roles);

    /**
     * Gets the permissions as a map from role name to a boolean access flag.
     *
     * @return returns the permissions on the tag in map form.
     */
    Map<String,Boolean> getAccessMap();
}
