/*
 * Declares a single no-argument callback, onWillCommit, returning nothing.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

public interface WillCommittable {

    void onWillCommit();

}
