/*
 * Defines a folder with a fixed one-element id and the name "Invalid Tags". It is built without a
 * provider context, so its structure notifications fall back to the dummy operation.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.tags.NodeId;

import java.io.Serializable;

import org.jspecify.annotations.NonNull;

/**
 * A fake folder for collecting invalid tags
 */
public class InvalidTagsFolder extends FolderNode {
    public static final NodeId INVALID_FOLDER_ID = NodeId.forChain(new Serializable[]{"[invalidtags]"});

    public InvalidTagsFolder() {
        super(INVALID_FOLDER_ID, null);
    }

    @Override
    public @NonNull String getName() {
        return "Invalid Tags";
    }
}
