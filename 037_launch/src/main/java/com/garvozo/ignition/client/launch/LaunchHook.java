package com.garvozo.ignition.client.launch;

/**
 * The entry point of a launched application (client or designer). The bootstrap's StartupStep loads
 * the class named by the launch context's main class from the downloaded jars, instantiates it
 * with its no-argument constructor and calls, in this order: {@link #staticSetup()} (only on the
 * first launch in this JVM), {@link #setup(LaunchStep, LaunchContext)} on the launch thread, and
 * {@link #startup()} on a thread of its own.
 */
public interface LaunchHook {

    /**
     * One-time, JVM-wide setup (look and feel, static state). Called only for the first launch of
     * the process, not when the bootstrap relaunches in the same JVM.
     */
    void staticSetup();

    /**
     * Prepares the application with the launch's context; the step can report progress.
     */
    void setup(LaunchStep step, LaunchContext launch) throws Exception;

    /**
     * Starts the application.
     */
    void startup();
}
