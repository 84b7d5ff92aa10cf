/*
 * A callback that receives a node, the name of the changed property, and its old and new values.
 */
package com.garvozo.ignition.client.jsonedit;

@FunctionalInterface
public interface NodeChangeListener {

    void onNodeChanged(DocumentNode node, String propertyName, Object oldValue, Object newValue);

}
