// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

/** Flags that describe a field. */
public enum SFieldFlags {
    /** Part of the record's primary key. */
    SPRIMARY_KEY,
    /** The field may not be null when the record is written. */
    SMANDATORY,
    /** The field describes the record to a user (names, descriptions). */
    SDESCRIPTIVE,
    /** Not selected by queries in {@link SSelectMode#SNORMAL}; read on first access instead. */
    SUNQUERIED,
    /** Changes to the field are written without checking the value read before. */
    SNOT_OPTIMISTIC_LOCKED
}
