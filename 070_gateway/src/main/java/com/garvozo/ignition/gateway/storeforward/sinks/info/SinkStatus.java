/*
 * Lifecycle and acceptance states a sink can report; only ACCEPTING makes isAccepting() return
 * true, and STARTED does not.
 */
package com.garvozo.ignition.gateway.storeforward.sinks.info;

public enum SinkStatus {
  ACCEPTING, NOT_ACCEPTING,
  UNLICENSED,
  STARTED, INITIALIZING, UNINITIALIZED,
  STOPPED, FAULTED;

  public boolean isAccepting() {
    return this.equals(ACCEPTING);
  }
}
