/*
 * Read-only view of one historical alert. It gives the alert's source paths, state and severity,
 * and the times and values recorded on activation, clearing and acknowledgement.
 */
package com.garvozo.ignition.common.alert;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.io.Serializable;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Data representing some properties of historical alerts.
 *
 * @deprecated This type of alerts is deprecated
 */
@Deprecated
public interface AlertEvent extends Serializable {

  String getSystem();

  String getPath();

  String getDisplayPath();

  String getNotes();

  String getStateName();

  AlertSeverity getStateSeverity();

  /**
   * These timestamps, values and the user may be null, so readers must check them before use.
   */
  @Nullable
  Date getActiveTimestamp();

  @Nullable
  Double getActiveValue();

  @Nullable
  Date getClearedTimestamp();

  @Nullable
  Double getClearedValue();

  @Nullable
  Date getAcknowledgedTimestamp();

  @Nullable
  String getUser();

  boolean isActive();

  boolean isClear();

  boolean isAcked();
}
