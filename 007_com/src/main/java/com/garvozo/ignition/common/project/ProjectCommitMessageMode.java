package com.garvozo.ignition.common.project;

/**
 * Tells how and when we should prompt the user for a message when committing changes.
 */
@Deprecated
public enum ProjectCommitMessageMode {
    None,
    OnPublish,
    OnSaveAndPublish
}
