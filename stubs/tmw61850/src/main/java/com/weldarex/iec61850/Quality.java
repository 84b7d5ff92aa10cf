// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** IEC 61850 quality; its first two bits are the validity (00 good, 11 questionable). */
public class Quality extends BitString {
  public Quality() {
    super(13);
  }

  public boolean IsValidityGood() {
    return !bit(0) && !bit(1);
  }

  public boolean IsValidityQuestionable() {
    return bit(0) && bit(1);
  }
}
