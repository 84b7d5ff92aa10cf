package com.garvozo.ignition.gateway.storeforward.transaction;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

/**
 *
 * This class should provide a base implementation from which all ForwardTransaction implementations
 * are extended. This provides a starting point for implementation specific details regarding
 * each data type and shared details that do not vary per flavor.
 *
 */
public abstract class AbstractBulkForwardTransaction<T extends PersistentData> implements ForwardTransaction<T> {

    //----- Instance Fields -----//
    private final LoggerEx logger;
    /**
     * getData() returns this list itself, so callers see later additions and can modify it.
     */
    private final List<T> dataList;
    private final long timestamp;

    private int attempt;
    /**
     * Sum of the per-item counts, not the number of list entries. Adding items with counts 3 and 5
     * gives 8.
     */
    private int dataCount;

    /**
     * Constructs a new instance of a ForwardTransaction
     * @param flavor The Flavor that this transaction is associated with
     */
    protected AbstractBulkForwardTransaction(PersistentFlavor<T> flavor, String loggerName, long timestamp) {
        this.dataList = new ArrayList<>();
        this.attempt = 0;
        this.dataCount = 0;
        this.timestamp = timestamp;

        this.logger = LoggerEx.newBuilder()
                .mdcContext("flavor-signature", flavor.signature())
                .build(loggerName);
    }

    /**
     * Gets all of the data that this transaction contains.
     * @return A list of all raw data that this transactions contains.
     */
    @Override
    public List<T> getData() {
        return dataList;
    }

    /**
     * Called when the forwarding of data is completed.
     * @return The number of bits of data that were successfully forwarded
     */
    @Override
    public int onComplete() {
        // The forwarded count is the total size minus the entries the subclass counts as bad. For
        // example, 10 total with 2 bad returns 8.
        int forwardedCount = PersistentDataUtil.size(dataList) - badDataCount();
        writeLog(Level.DEBUG, "Data forward transaction completed successfully.", null);

        return forwardedCount;
    }

    /**
     * Called when an exception occurs during forwarding.
     * @param exception The exception that error out forwarding.
     * @return The amount of data that failed to forward.
     */
    @Override
    public int onFailure(Exception exception) {
        // The counter goes up before logging, so every failure is counted even when its log line
        // is suppressed.
        attempt++;
        // Repeated failures go through the once-per-minute logger, with DEBUG passed as the
        // secondary level.
        logOncePerMinute(Level.ERROR, Level.DEBUG, "Error forwarding data", exception);

        return badDataCount();
    }
    /**
     * Adds PersistFlavorData to the transaction.
     * @param data the data to add
     */
    public void addData(T data) {
        dataList.add(data);
        updateCount(data.getDataCount());
    }
    /**
     * This overload counts with PersistentDataUtil.size(data), not with each item's
     * getDataCount().
     */
    public void addData(List<T> data) {
        dataList.addAll(data);
        updateCount(PersistentDataUtil.size(data));
    }

    /**
     * Used to get the current amount of data in the transaction.
     * @return current amount of data in the transaction.
     */
    public int getDataCount() {
        return dataCount;
    }

    /**
     * Used to get the amount of bad data in the transaction.
     * @return current amount of bad data in the transaction.
     */
    public abstract int badDataCount();

    /**
     * Updates the dataCount when data is added.
     * @param data the amount of data to add
     */
    private void updateCount(int data){
        dataCount += data;
    }

    /**
     * Setter for the current attempt
     * @param value sets the attempt count to the value.
     */
    public void setCurrentAttemptCount(int value) {
        // Overwrites the counter. Later calls to onFailure() increment from this value.
        attempt = value;
    }

    /**
     * Getter for the current attempt count.
     * @return the current attempt count.
     */
    public int getAttemptCount() {
        return attempt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    //----- Helper methods -----//
    /**
     * A helper method to add error messages to the SAF logs
     * @param level the level of logging
     * @param message the body of the log message
     * @param throwable the throwable to add to the log (can be null)
     */
    protected void logOncePerMinute(@Nullable Level level, @Nullable Level secondaryLevel, String message, Exception throwable){
        LogUtil.logOncePerMinute(logger, level, secondaryLevel, message, throwable);
    }
    
    /**
     * A helper method to quickly log messages to the save and forward logs.
     * @param level The log level of the message
     * @param message The message to add to the log.
     */
    protected void writeLog(Level level, String message, Exception throwable){
        LogUtil.logOnce(logger, level, message, throwable);
    }
}
