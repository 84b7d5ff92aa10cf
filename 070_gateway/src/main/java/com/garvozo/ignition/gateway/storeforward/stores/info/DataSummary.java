/*
 * Record of a count, the oldest and newest timestamps and a maximum; the shorter constructors fill
 * omitted values with -1.
 */
package com.garvozo.ignition.gateway.storeforward.stores.info;

public record DataSummary(int totalCount, long oldestTimestamp, long recentTimestamp, int maximum) {

  public DataSummary(int totalCount, long oldestTimestamp, long recentTimestamp) {
    this(totalCount, oldestTimestamp, recentTimestamp, -1);
  }

  public DataSummary(int totalCount, int maximum) {
    this(totalCount, -1, -1, maximum);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(DataSummary dataSummary) {
    return new Builder(dataSummary);
  }

  /**
   * The builder's fields start at 0, not -1: newBuilder().totalCount(5).build() gives
   * DataSummary(5, 0, 0, 0), while new DataSummary(5, 10) gives DataSummary(5, -1, -1, 10).
   */
  public static class Builder {

    private int totalCount;
    private long oldestTimestamp;
    private long recentTimestamp;
    private int maximum;

    private Builder() {
    }

    /**
     * Copies all four components, so a caller can change one of them and rebuild.
     */
    private Builder(DataSummary dataSummary) {
      totalCount = dataSummary.totalCount();
      oldestTimestamp = dataSummary.oldestTimestamp();
      recentTimestamp = dataSummary.recentTimestamp();
      maximum = dataSummary.maximum();
    }

    public Builder totalCount(int totalCount) {
      this.totalCount = totalCount;
      return this;
    }

    public Builder oldestTimestamp(long oldestTimestamp) {
      this.oldestTimestamp = oldestTimestamp;
      return this;
    }

    public Builder recentTimestamp(long recentTimestamp) {
      this.recentTimestamp = recentTimestamp;
      return this;
    }

    public Builder maximum(int maximum) {
      this.maximum = maximum;
      return this;
    }

    public DataSummary build() {
      return new DataSummary(totalCount, oldestTimestamp, recentTimestamp, maximum);
    }
  }

}
