package com.garvozo.ignition.gateway.sqltags.history.query;

/**
 * <p>
 * Block reading modes for query engine.
 */
public enum BlockMode {
    /** a general "don't care" for block size, typically the default ordering is used. */
    Raw,
    /** forces a block size to a mostly "don't care" value, using the best known block reading methods for the given storage medium. */
    Natural,
    /** blocks are forced to the size specified by the calling users. */
    Defined;

    /**
     * gets the correct block mode for the given return size
     * @param returnSize the return size defining the mode of the query
     * @return the corresponding block mode
     */
    public static BlockMode getForReturnSize(int returnSize) {
        // Negative return sizes mean raw reading, and zero means automatic selection. For example,
        // -1 gives Raw, 0 gives Natural and 100 gives Defined.
        if (returnSize < 0)
            return Raw;
        else if (returnSize == 0)
            return Natural;
        else
            return Defined;
    }
}
