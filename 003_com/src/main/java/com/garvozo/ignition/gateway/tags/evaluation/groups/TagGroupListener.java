package com.garvozo.ignition.gateway.tags.evaluation.groups;

/**
 * Callback for changes to a tag group, registered through TagGroupManager.addListener.
 */
public interface TagGroupListener {
    void onGroupModified(TagGroup groupInterface);

    void onGroupDeleted(TagGroup groupInterface);

    /**
     * newState is the group's new lease state.
     */
    void onGroupLeaseStateChanged(TagGroup groupInterface, boolean newState);

    /**
     * Request an out-of-schedule evaluation of the entire group.
     *
     * @param source the group requesting the evaluation
     */
    void requestEvaluation(TagGroup source);
}
