/*
 * Declares a boolean block() and compose(), which takes further watchers and returns a watcher.
 */
package com.garvozo.ignition.common.script.message;

public interface RequestWatcher {
  public boolean block();
  public RequestWatcher compose(RequestWatcher... ww);
}
