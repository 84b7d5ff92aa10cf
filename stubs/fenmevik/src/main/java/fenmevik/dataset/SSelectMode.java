// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset;

/** Which fields a query reads. */
public enum SSelectMode {
    /** Every field except those flagged {@link SFieldFlags#SUNQUERIED}. */
    SNORMAL,
    /** Every field. */
    SALL
}
