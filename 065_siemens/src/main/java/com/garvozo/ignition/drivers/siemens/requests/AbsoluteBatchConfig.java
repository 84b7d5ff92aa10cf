package com.garvozo.ignition.drivers.siemens.requests;

/**
 * S7 PDU budget for absolute-address read and write bundling.
 *
 * <p>This config computes the maximum total payload bytes a bundle may carry, based on the
 * negotiated max PDU size.
 *
 * <p>Per-item costs include data-item padding to an even byte boundary.
 */
public record AbsoluteBatchConfig(int maxPdu) {

  /**
   * Bytes of response header counted once per read bundle. The same value is used as the read-side
   * bundle overhead.
   */
  private static final int READ_ACK_AND_PARAM_HEADER = 14;
  // Item Response Data header: return code (1) + transport size (1) + length (2) = 4 bytes
  private static final int READ_DATA_ITEM_HEADER = 4;

  private static final int WRITE_JOB_HEADER = 10;
  private static final int WRITE_PARAM_HEADER = 2; // function code + item count
  private static final int WRITE_VAR_SPEC = 12;

  // Item Data header: reserved (1) + transport size (1) + bit-length (2)
  private static final int WRITE_DATA_ITEM_HEADER = 4;

  /**
   * A read request has the same 12-byte header plus count framing as a write job, followed by one
   * 12-byte var spec per item.
   */
  private static final int READ_REQUEST_FIXED =
    WRITE_JOB_HEADER + WRITE_PARAM_HEADER;
  // Fixed 12-byte var spec per item.
  private static final int READ_REQUEST_VARSPEC = 12;

  // Header (14) plus a 4-byte reserve.
  private static final int READ_OVERHEAD =
    READ_ACK_AND_PARAM_HEADER + 4;

  /**
   * Fixed write overhead subtracted from maxPdu. With the default of 240 this leaves a write
   * budget of 212.
   */
  private static final int WRITE_OVERHEAD = 28;

  public static final int DEFAULT_MAX_PDU = 240;

  // Floor for a usable PDU.
  private static final int MIN_USABLE_MAX_PDU = READ_OVERHEAD + 12; // read overhead + smallest var spec (12 bytes)

  public AbsoluteBatchConfig {
    if (maxPdu < MIN_USABLE_MAX_PDU) {
      throw new IllegalArgumentException(
        "maxPdu must be >= " + MIN_USABLE_MAX_PDU + " (got " + maxPdu + ")");
    }
  }

  public static AbsoluteBatchConfig defaults() {
    return new AbsoluteBatchConfig(DEFAULT_MAX_PDU);
  }

  public static AbsoluteBatchConfig fromNegotiatedMaxPdu(int negotiatedMaxPdu) {
    // A negotiated size below the floor falls back to 240 instead of throwing.
    return negotiatedMaxPdu >= MIN_USABLE_MAX_PDU
      ? new AbsoluteBatchConfig(negotiatedMaxPdu)
      : defaults();
  }

  /** Max PDU minus fixed read overhead, truncated to an even byte boundary. */
  public int readBudgetBytes() {
    final int raw = maxPdu - READ_OVERHEAD;
    // Clears the low bit to round down to an even number. Example: maxPdu 241 gives raw 223, which
    // becomes a budget of 222. The default of 240 gives 222.
    return raw - (raw & 1);
  }

  public int writeBudgetBytes() {
    final int raw = maxPdu - WRITE_OVERHEAD;
    return raw - (raw & 1);
  }

  public int payloadBudgetBytes(ReadWriteDirection direction) {
    // Exhaustive enum switch — adding a new ReadWriteDirection fails compilation here.
    return switch (direction) {
      case READ -> readBudgetBytes();
      case WRITE -> writeBudgetBytes();
    };
  }

  /** Overhead that exists once per bundle (not per item). */
  public int bundleFixedOverhead(ReadWriteDirection direction) {
    return switch (direction) {
      case READ -> READ_ACK_AND_PARAM_HEADER;
      case WRITE -> WRITE_JOB_HEADER + WRITE_PARAM_HEADER;
    };
  }

  /**
   * Per-item cost for bundling, parameterized by payload byte count.
   *
   * <p>{@code payloadBytes} is the item's data size on the wire (without trailing padding).
   * The returned cost combines the fixed framing, the payload itself, and one byte of trailing
   * padding when the payload length is odd.
   */
  public int perItemBundleCost(ReadWriteDirection direction, int payloadBytes) {
    // Odd payloads pay one padding byte. Example: a 3-byte read costs 4 + 3 + 1 = 8.
    int pad = payloadBytes & 1;
    return switch (direction) {
      case READ -> READ_DATA_ITEM_HEADER + payloadBytes + pad;
      case WRITE -> WRITE_VAR_SPEC + WRITE_DATA_ITEM_HEADER + payloadBytes + pad;
    };
  }

  /** Max read items per bundle so the request's var specs fit in a single PDU. */
  public int maxReadItemsPerBundle() {
    // Example: (240 - 12) / 12 gives 19 items with the default PDU.
    return (maxPdu - READ_REQUEST_FIXED) / READ_REQUEST_VARSPEC;
  }
}
