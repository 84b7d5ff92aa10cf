// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

/** How records read by a query may be used. */
public enum SQueryMode {
    /** Readable and writable, without a database lock. */
    SBASIC,
    /** Readable only; setting a field throws. */
    SREAD_ONLY,
    /** Writable and locked in the database where the driver supports it. */
    SFOR_UPDATE
}
