package com.garvozo.ignition.gateway.licensing.cloud;

/**
 * The result of a submission of a usage record to the cloud provider.
 */
public enum CloudUsageSubmissionResult {
    /**
     * The usage record is valid and accepted by the cloud provider
     */
    VALID,

    /**
     * The record may be retried for submission.
     */
    DEFERRED_RETRYABLE,

    /**
     * The remote call failed and may be retried.
     */
    FAILED_RETRYABLE,

    /**
     * The record should be discarded.
     */
    FAILED_DISCARD,

    /**
     * Another type of error. The record should be discarded and should not be retried.
     */
    INVALID
}
