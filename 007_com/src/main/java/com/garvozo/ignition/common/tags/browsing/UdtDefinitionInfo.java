/*
 * Snapshot of a UDT definition: the type's partial path string, its root description, and member
 * descriptions keyed by the paths that getRelativeMemberPath produces, so getMember needs those
 * relative keys.
 */
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UdtDefinitionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String typeId;
    private NodeDescription root;
    private Map<TagPath, NodeDescription> members = new HashMap<>();

    long memberVersion;

    /**
     * A null member map leaves members empty; if two entries give the same relative key, the one
     * the source map iterates last wins.
     */
    public UdtDefinitionInfo(TagPath typePath, NodeDescription rootInfo, Map<TagPath, NodeDescription> members) {
        this.typeId = typePath.toStringPartial();
        this.root = rootInfo;
        if (members != null) {
            for (Map.Entry<TagPath, NodeDescription> e : members.entrySet()) {
                this.members.put(getRelativeMemberPath(typePath, e.getKey()), e.getValue());
            }
        }
    }

    public String getTypeId() {
        return typeId;
    }

    public NodeDescription getRootInfo() {
        return root;
    }

    public Map<TagPath, NodeDescription> getMemberMap() {
        return members;
    }

    public Collection<NodeDescription> getMembers() {
        return members.values();
    }

    public NodeDescription getMember(TagPath memberPath) {
        return members.get(memberPath);
    }

    /**
     * Example: a type path of length 2 and a member path of length 5 give subPath(member, 2, 3),
     * which starts at the type's length and takes the remaining count.
     */
    protected TagPath getRelativeMemberPath(TagPath typePath, TagPath fullMemberPath) {
        int rootLen = typePath.getPathLength();
        return BasicTagPath.subPath(fullMemberPath, rootLen, fullMemberPath.getPathLength() - rootLen);
    }

}
