/*
 * Immutable record of a tag-path lookup, since all six fields are final. It holds the node found,
 * whether that node is the one requested, an optional UDT parent id, read and write permission
 * configs, and a read-only flag. The two access checks pass the caller's SecurityContext and the
 * matching stored config to TagPermissionsUtil.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import org.jspecify.annotations.Nullable;

public class LocateResult {
    private final NodeId udtParentId;
    private final Node nearestNode;
    private final boolean directHit;
    private final PermissionsConfig readPermissions;
    private final PermissionsConfig writePermissions;
    private final boolean readOnly;

    /**
     * isHit becomes the answer of isRequestedNode. Either permission config may be null, and it is
     * stored and later passed to the access check unchanged.
     */
    public LocateResult(
        @Nullable NodeId udtParentId,
        Node node,
        boolean isHit, 
        @Nullable PermissionsConfig readPermissions,
        @Nullable PermissionsConfig writePermissions,
        boolean readOnly
    ) {
        this.udtParentId = udtParentId;
        nearestNode = node;
        directHit = isHit;
        this.readPermissions = readPermissions;
        this.writePermissions = writePermissions;
        this.readOnly = readOnly;
    }

    public @Nullable NodeId getUdtParentId() {
        return udtParentId;
    }

    public boolean isRequestedNode() {
        return directHit;
    }

    public Node getNode() {
        return nearestNode;
    }

    /**
     * Returns null for any node that is not a TagNode, and also when the node itself is null.
     */
    public @Nullable TagNode getAsTagNode() {
        return isTagNode() ? (TagNode) nearestNode : null;
    }

    public boolean isTagNode() {
        return nearestNode != null && nearestNode instanceof TagNode;
    }


    public boolean hasReadAccess(SecurityContext securityContext) {
        return TagPermissionsUtil.hasAccess(securityContext, readPermissions);
    }

    /**
     * This is a separate stored flag: hasWriteAccess checks only the write permissions and never
     * reads it.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * A null writePermissions goes straight to TagPermissionsUtil, so the outcome for that case is
     * decided there.
     */
    public boolean hasWriteAccess(SecurityContext securityContext) {
        return TagPermissionsUtil.hasAccess(securityContext, writePermissions);
    }



}
