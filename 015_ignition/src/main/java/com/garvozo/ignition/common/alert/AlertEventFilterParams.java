package com.garvozo.ignition.common.alert;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Sent by a filter between a client request for filtered data
 * and the provider of the filtered data. Some data fields can be
 * null, but this must be decided by the data provider.
 */
public interface AlertEventFilterParams extends Serializable {
  /**
   * A null filter value means that field is not filtered; the provider decides which fields may be
   * null.
   */
  @Nullable
  String getSystemFilter();

  @Nullable
  String getPathFilter();

  @Nullable
  String getDisplayPathFilter();

  @Nullable
  String getStateNameFilter();

  /**
   * Gets the minimum severity filter value.
   *
   * @return the minimum severity, or null
   */
  @Nullable
  Integer getMinSeverityFilter();

  /**
   * Gets the maximum severity filter value.
   *
   * @return the maximum severity, or null
   */
  @Nullable
  Integer getMaxSeverityFilter();

  /**
   * The four state flags choose which active/clear and acked/unacked combinations are included.
   */
  boolean isActiveAndAcked();

  boolean isActiveAndUnacked();

  boolean isClearAndAcked();

  boolean isClearAndUnacked();
}
