package com.garvozo.ignition.designer.tags.editing;

/**
 * A listener that is notified when a configuration has been modified.
 */
public interface ConfigModificationListener {

  /**
   * Called when a modification has occurred.
   */
  void onConfigModified();
}
