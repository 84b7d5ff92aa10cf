// Stands in for com.garvozo.metro.api.MessageQueueStatus of the gateway network library.
package com.garvozo.metro.api;

/**
 * What a message queue holds and has done, at one moment.
 */
public class MessageQueueStatus {
    private final String id;
    private final String displayName;
    private final QueuePriority priority;
    private final int pendingTasks;
    private final int outstandingTasks;
    private final double insertRate;
    private final double avgSendDuration;
    private final long totalCount;
    private final boolean paused;

    public MessageQueueStatus(String id, String displayName, QueuePriority priority, int pendingTasks,
                              int outstandingTasks, double insertRate, double avgSendDuration, long totalCount,
                              boolean paused) {
        this.id = id;
        this.displayName = displayName;
        this.priority = priority;
        this.pendingTasks = pendingTasks;
        this.outstandingTasks = outstandingTasks;
        this.insertRate = insertRate;
        this.avgSendDuration = avgSendDuration;
        this.totalCount = totalCount;
        this.paused = paused;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public QueuePriority getPriority() {
        return priority;
    }

    /**
     * Tasks waiting to be sent.
     */
    public int getPendingTasks() {
        return pendingTasks;
    }

    /**
     * Tasks sent and waiting for their answer.
     */
    public int getOutstandingTasks() {
        return outstandingTasks;
    }

    /**
     * Tasks added per second, over the last minute.
     */
    public double getInsertRate() {
        return insertRate;
    }

    /**
     * Mean time from sending to completion, in nanoseconds.
     */
    public double getAvgSendDuration() {
        return avgSendDuration;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public boolean isPaused() {
        return paused;
    }
}
