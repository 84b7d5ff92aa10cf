// Stands in for com.garvozo.metro.impl.queues.JobDump of the gateway network library.
package com.garvozo.metro.impl.queues;

/**
 * One task of a queue, as a queue dump lists it.
 *
 * @param taskId the task's id
 * @param intent the intent the message is for
 * @param description the diagnostic name of the message
 * @param state "pending" (not sent) or "outstanding" (sent, waiting for its answer)
 * @param ageMillis how long the task has been in the queue
 */
public record JobDump(long taskId, String intent, String description, String state, long ageMillis) {
}
