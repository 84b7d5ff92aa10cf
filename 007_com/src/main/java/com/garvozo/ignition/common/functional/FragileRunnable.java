package com.garvozo.ignition.common.functional;

/**
 * A {@link Runnable} that allows for the possibility of a
 * checked exception being thrown by {@link FragileRunnable#run()}.
 *
 * @param <E> the type of possible checked exception that could
 *            be thrown during the execution of the runnable.
 */
@FunctionalInterface
public interface FragileRunnable<E extends Throwable> {
    /**
     * Lets a lambda throw the checked E, which Runnable.run cannot declare.
     */
    void run() throws E;
}
