package com.garvozo.ignition.gateway.history;

/**
 * Indicates that a type of historical data can be grouped together for fast processing and optimized storage.
 */
public interface GroupableData {

    /**
     * A short string that represents the grouping that this data can be a part of.
     */
    public String getGroupId();

    /**
     * Blend the data contained in the data object with this object.
     * If the passed in instance is not the same type as this, then an exception should be thrown.
     *
     * @param other the object to blend
     */
    public void groupData(GroupableData other);

}
