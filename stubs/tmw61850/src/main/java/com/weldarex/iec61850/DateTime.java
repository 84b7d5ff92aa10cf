// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** An IEC 61850 time stamp held as milliseconds since 1970 UTC. */
public class DateTime {
  private long millis;

  public DateTime() {
  }

  public DateTime(DateTime that) {
    this.millis = that.millis;
  }

  public void UTCNow() {
    millis = System.currentTimeMillis();
  }

  public long GetTimeInMilliSecondsSince1970() {
    return millis;
  }

  public void SetTimeFromMilliSecondsSince1970(long numMilliSecondsSince1970) {
    millis = numMilliSecondsSince1970;
  }
}
