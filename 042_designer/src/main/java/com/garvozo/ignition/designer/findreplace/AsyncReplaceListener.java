package com.garvozo.ignition.designer.findreplace;

/**
 * Told when a provider that applies replacements in the background (tags, on the gateway) has
 * finished applying them, so the find/replace window can refresh.
 */
public interface AsyncReplaceListener {

    /**
     * Carries no details of what changed; the listener has to look again.
     */
    void asyncReplaceFinished();
}
