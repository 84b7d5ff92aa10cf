// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

/** How a key field gets its value for a new record. */
public enum SGeneratorMode {
    /** The value is set by the caller. */
    SNONE,
    /** The value is taken from a database sequence; the first generator parameter names it. */
    SSEQUENCE
}
