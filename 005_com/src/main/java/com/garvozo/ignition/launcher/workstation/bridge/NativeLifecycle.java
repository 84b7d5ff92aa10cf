package com.garvozo.ignition.launcher.workstation.bridge;

public enum NativeLifecycle {
    /**
     * Initial or unrecognized state.
     * <p>
     * The client-provided string is {@code "unknown"}
     */
    UNKNOWN("unknown"),

    /**
     * Initializing the client.
     * <p>
     * The client-provided string is {@code "initializing"}
     */
    INITIALIZING("initializing"),

    /**
     * Authentication in progress.
     * <p>
     * The client-provided string is {@code "authenticating"}
     */
    AUTHENTICATING("authenticating"),

    /**
     * Connection to the gateway is in progress.
     * <p>
     * The client-provided string is {@code "connecting"}
     */
    CONNECTING("connecting"),

    /**
     * Loading phase is in progress, after connecting.
     * <p>
     * The client-provided string is {@code "loading"}
     */
    LOADING("loading"),

    /**
     * Synchronizing data from the gateway.
     * <p>
     * The client-provided string is {@code "synchronizing"}
     */
    SYNCHRONIZING("synchronizing"),

    /**
     * Running in a connected state.
     * <p>
     * The client-provided string is {@code "running-connected"}
     */
    RUNNING_CONNECTED("running-connected"),

    /**
     * Running in a disconnected state.
     * <p>
     * The client-provided string is {@code "running-disconnected"}
     */
    RUNNING_DISCONNECTED("running-disconnected");

    /**
     * Lowercase string the client sends for this state, compared without regard to case.
     */
    private final String clientLifecycle;

    NativeLifecycle(String clientLifecycle) {
        this.clientLifecycle = clientLifecycle;
    }

    /**
     * Case-insensitive match against a client-provided state string; a null argument gives false.
     */
    public boolean equalsState(String other) {
        return this.clientLifecycle.equalsIgnoreCase(other);
    }

    /**
     * Maps a client string to a state; null, empty or unrecognized values yield UNKNOWN rather
     * than an exception.
     */
    public static NativeLifecycle from(String value) {
        if (INITIALIZING.equalsState(value)) {
            return INITIALIZING;
        } else if (AUTHENTICATING.equalsState(value)) {
            return AUTHENTICATING;
        } else if (CONNECTING.equalsState(value)) {
            return CONNECTING;
        } else if (LOADING.equalsState(value)) {
            return LOADING;
        } else if (SYNCHRONIZING.equalsState(value)) {
            return SYNCHRONIZING;
        } else if (RUNNING_CONNECTED.equalsState(value)) {
            return RUNNING_CONNECTED;
        } else if (RUNNING_DISCONNECTED.equalsState(value)) {
            return RUNNING_DISCONNECTED;
        }
        return UNKNOWN;
    }

    /**
     * Returns true if the state occurs prior to {@code RUNNING_CONNECTED}.
     *
     * @param lifecycle the {@link NativeLifecycle} to check
     */
    public static boolean isStartupLifecycle(NativeLifecycle lifecycle) {
        // Relies on declaration order: UNKNOWN through SYNCHRONIZING count as startup, so
        // reordering or inserting constants changes this result.
        return lifecycle.ordinal() < NativeLifecycle.RUNNING_CONNECTED.ordinal();
    }
}
