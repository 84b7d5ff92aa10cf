/*
 * Accumulates historical records into one transaction for a forwarder, flattening nested
 * transactions and remembering which loggers the records named. On completion it reports the
 * forwarded count to an optional metric; that count is the total minus the bad-record count the
 * subclass supplies. On failure it bumps the attempt counter and logs through a rate-limited
 * helper. Log output goes to each collected logger name, falling back to the base logger when none
 * was collected.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public abstract class AbstractBulkForwardTransaction implements ForwardTransaction {
    private int attempt = 0;
    private BasicDataTransaction data;
    /**
     * Distinct logger names taken from added leaf records; being a set, each logger gets one
     * message per log call even when many records name it.
     */
    private Set<String> loggers = new HashSet<>();
    private String baseLogger;
    private StatMetric forwardMetric;
    private long timestamp;

    public AbstractBulkForwardTransaction(String baseLogger, StatMetric forwardMetric, long timestamp) {
        this.timestamp = timestamp;
        this.forwardMetric = forwardMetric;
        this.data = new BasicDataTransaction(baseLogger);
        this.baseLogger = baseLogger;
    }

    /**
     * Sets the number of forwarding attempts that have occurred so far.
     */
    public void setCurrentAttemptCount(int value) {
        attempt = value;
    }

    /**
     * A DataTransaction is unwrapped recursively, so only leaf records reach the inner transaction
     * and only their logger names are collected.
     */
    public void addData(HistoricalData value) {
        if (value instanceof DataTransaction) {
            for (HistoricalData d : ((DataTransaction) value).getData()) {
                this.addData(d);
            }
        } else {
            data.addData(value);
            // Null and empty names are skipped so they never trigger a lookup of a blank logger.
            if (value.getLoggerName() != null && !"".equals(value.getLoggerName()))
                loggers.add(value.getLoggerName());
        }
    }


    /**
     * Count the number of forwarding attempts that have occurred so far.
     */
    public int getAttemptCount() {
        return attempt;
    }

    /**
     * Returns the timestamp associated with this transaction.
     */
    public long getTimestamp() {
        return timestamp;
    }

    protected void setTimestamp(long value) {
        timestamp = value;
    }

    /**
     * Write a message to the loggers of the contained data, or to the base logger if there are none.
     */
    protected void writeLog(Level pr, String message, Exception e) {
        // With an empty set the message goes once to the base logger given at construction.
        if (loggers.size() > 0) {
            for (String logName : loggers) {
                writeLog(LogManager.getLogger(logName), pr, message, e);
            }
        } else
            writeLog(LogManager.getLogger(baseLogger), pr, message, e);
    }

    protected void logOncePerMinute(@Nullable Level level1, @Nullable Level level2, String message, Exception e) {
        if (loggers.size() > 0) {
            for (String logName : loggers) {
                LogUtil.logOncePerMinute(LoggerEx.newBuilder().build(logName), level1, level2, message, e);
            }
        } else
            LogUtil.logOncePerMinute(LoggerEx.newBuilder().build(baseLogger), level1, level2, message, e);
    }

    protected void writeLog(Logger log, Priority pr, String message, Exception e) {
        log.log(pr, message, e);
    }

    @Override
    public HistoricalData getData() {
        return data;
    }

    public abstract int badDataCount();

    @Override
    public int markComplete() {
        // Bad records are subtracted from the total, e.g. 10 records with 3 bad returns 7, and 7
        // is recorded in the metric at this transaction's timestamp.
        int forwardedCount = data.getDataCount() - badDataCount();
        writeLog(Level.DEBUG, "Historical forward transaction completed successfully.", null);
        if (forwardMetric != null) {
            forwardMetric.update(timestamp, forwardedCount);
        }
        return forwardedCount;
    }

    /**
     * Mark the transaction as having failed, counting the attempt and logging the error.
     *
     * @return the number of bad records in the transaction.
     */
    @Override
    public int markFailed(Exception err) {
        // The attempt is counted before logging; the helper is handed ERROR and DEBUG levels, and
        // the method returns the bad-record count rather than the full size.
        attempt++;
        logOncePerMinute(Level.ERROR, Level.DEBUG, "Error forwarding data", err);
        return badDataCount();
    }

}
