package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.tags.model.TagPath;

public interface DeletionHandler {

    /**
     * Result of asking a handler whether a user deletion may go ahead.
     */
    public enum DeletionResponse {
        Denied,
        Handled,
        Allowed;
    }

    /**
     * Checked before a tag such as a folder is deleted by the user via client software.
     * @param tagPath The full path to the tag or folder being deleted.
     * @return DeletionResponse.Denied to not allow the tag/folder to be deleted (does not prevent deleting from a program).
     * DeletionResponse.Handled if the provider has deleted the tag, and no further action is required.
     * DeletionResponse.Allowed will allow the tag to be deleted by the TagManager.
     */
    public DeletionResponse process(TagPath tagPath);

}
