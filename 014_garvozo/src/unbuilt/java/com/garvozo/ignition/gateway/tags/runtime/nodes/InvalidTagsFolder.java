/*
 * Fixed folder with a single-element chain id and the display name "Invalid Tags", built with no
 * provider context.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.tags.NodeId;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Special folder for holding invalid tags.
 */
public class InvalidTagsFolder extends FolderNode {

    public static final NodeId INVALID_FOLDER_ID = NodeId.forChain(new Serializable[]{"[invalidtags]"});

    /**
     * With no provider context, structure notifications from this folder go to the DUMMY
     * operation.
     */
    public InvalidTagsFolder() {
        //null provider context
        super(INVALID_FOLDER_ID, null);
    }

    @Override
    @NotNull
    public String getName() {
        return "Invalid Tags";
    }
}
