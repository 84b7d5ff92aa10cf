package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * <p>
 * Encapsulates a single column of a history query result.
 * This represents a node in the linked list of history aggregation processors.
 * For simplicity, treating the interface as a single column is advised. More complex internal structures should implement
 * and configure a compositional pattern.
 */
public interface HistoryNode {

    /**
     * <p>
     * Determines what type the actual data column represents
     */
    public DataTypeClass getDataType();

    /**
     * The name of the column as it would be used in any client code. Note that this isn't limited to only visible outputs.
     * @return the name of the column
     */
    public String getName();

    /**
     * Retrieves the data for the column.
     *
     * @param time the time stamp to pull the value from
     * @param includeFlags metadata flags to include on the value object
     * @return the value of the column at the given time, or null if none exists
     */
    public Object getValue(long time, int includeFlags);
    
    /**
     * <P>
     * Retrieves the data quality for the column.
     *
     * @param time the time to read the quality from
     * @return the quality of the given column at the given time, or <code>null</code> if none exists
     */
    public DataQuality getQuality(long time);
    
    /**
     * <P>
     * @return Whether more values are available for the column.
     */
    boolean hasMore();
    
    /**
     * gets the maximum available (maximum optimistic time / maximum continuous value time) for the column
     * @return the maximum bound of the column.
     */
    long maxAvailableTime();

    /**
     * <P>
     * Gets the next column in the link list.
     * @return the next column in the list after this one, or null if it is the last column
     */
    public HistoryNode getNext();

    /**
     * <P>
     * Sets the next column in the list for this instance.
     * @param node node to set the next position to
     */
    public void setNext(HistoryNode node);

    /**
     * Gets the preceding node in the list for this instance
     * @return the node's 'previous' node in the list
     */
    public HistoryNode getPrevious();

    /**
     * Sets the preceding node in the list for this instance
     * @param node the node to set in the 'previous' position in the list
     */
    public void setPrevious(HistoryNode node);

    /**
     * Returns the last column that had a value change
     * @return the previous column that had a value change
     */
    public HistoryNode getLastValueChange();

    /**
     * Sets the last node that produced a value change
     * @param node the node for the value change
     */
    public void setLastValueChange(HistoryNode node);
}
