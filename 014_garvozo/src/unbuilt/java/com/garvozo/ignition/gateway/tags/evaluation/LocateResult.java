/*
 * Holds the outcome of locating a tag path: the node found, whether it is the requested one, its
 * UDT parent id, a read-only flag, and the read and write permissions that apply. Both access
 * checks pass the stored permissions, which may be null, together with the caller's security
 * context to TagPermissionsUtil.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import javax.annotation.Nullable;

public class LocateResult {

    private final NodeId udtParentId;
    private final Node nearestNode;
    private final boolean directHit;
    private final PermissionsConfig readPermissions;
    private final PermissionsConfig writePermissions;
    private final boolean readOnly;

    public LocateResult(
        NodeId udtParentId,
        Node node,
        boolean isHit,
        @Nullable PermissionsConfig readPermissions,
        @Nullable PermissionsConfig writePermissions,
        boolean readOnly
    ) {
        this.udtParentId = udtParentId;
        this.nearestNode = node;
        this.directHit = isHit;
        this.readPermissions = readPermissions;
        this.writePermissions = writePermissions;
        this.readOnly = readOnly;
    }

    public NodeId getUdtParentId() {
        return udtParentId;
    }

    /**
     * Returns the hit flag given at construction. When it is false, getNode holds a node other
     * than the one asked for.
     */
    public boolean isRequestedNode() {
        return directHit;
    }

    public Node getNode() {
        return nearestNode;
    }

    public TagNode getAsTagNode() {
        // Null when the node is null or is not a TagNode.
        return isTagNode() ? (TagNode)nearestNode : null;
    }

    public boolean isTagNode() {
        return nearestNode != null && nearestNode instanceof TagNode;
    }

    public boolean hasReadAccess(SecurityContext securityContext) {
        return TagPermissionsUtil.hasAccess(securityContext, readPermissions);
    }

    /**
     * Stored on its own and not consulted by hasWriteAccess.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean hasWriteAccess(SecurityContext securityContext) {
        // The result for null write permissions is decided entirely by TagPermissionsUtil.
        return TagPermissionsUtil.hasAccess(securityContext, writePermissions);
    }

}
