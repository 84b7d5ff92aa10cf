package com.garvozo.ignition.gateway.tags.evaluation;

/**
 * Why the tag actor is removed.
 */
public enum ShutdownReason {
    /**
     * Regular, temporary shutdown as when a node's configuration has changed.
     */
    Normal,
    /**
     * The node's configuration is invalid: no such valid implementation of Value Evaluator can (now) be found.
     */
    Invalid,
    /**
     * The node is about to be deleted.
     */
    Deleted,
    /**
     * The TagProviderGateway is restarting (usually in association with a shutdown).
     */
    Restart,
    /**
     * A proposed change to a node's configuration was rejected; but the current config was found to be invalid
     */
    AttemptConfiguration
}
