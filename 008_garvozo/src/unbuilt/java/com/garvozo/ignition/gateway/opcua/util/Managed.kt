package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Holds a value created by initializer and released by uninitializer, both run in scope;
 * concurrent callers share one run of each.
 */
class Managed<T : Any>(
    private val scope: CoroutineScope,
    private val initializer: suspend () -> T,
    private val uninitializer: suspend (T) -> Unit = {},
) {
    // Lifecycle states; transitions are made atomically through stateRef.
    sealed class State {
        object Uninitialized : State()
        data class Initializing<T>(internal val deferred: Deferred<T>) : State()
        data class Initialized<T>(internal val value: T) : State()
        data class Uninitializing(internal val deferred: Deferred<Unit>) : State()
    }

    // compareAndSet compares by reference, not equals, so each state object is its own token even
    // when data classes compare equal.
    private val stateRef = AtomicReference<State>(State.Uninitialized)

    val state: State get() = stateRef.get()

    val initialized: Boolean get() = stateRef.get() is State.Initialized<*>

    /**
     * Get the current Managed value, or initialize it if there isn't one.
     *
     * While the value is initializing, waits for that initialization to complete and returns its value.
     * If initialization fails, the state returns to uninitialized and the exception is thrown.
     * While the value is uninitializing, waits for that to finish (ignoring failures) and then
     * starts a new initialization.
     */
    suspend fun get(): T {
        // TODO: does this spin and hog on the CPU too frequently?
        return when (val s = stateRef.get()) {
            is State.Initialized<*> -> {
                @Suppress("UNCHECKED_CAST") // Type check is covered by `is` (albeit erased)
                s.value as T
            }

            is State.Initializing<*> -> {
                @Suppress("UNCHECKED_CAST") // Type check is covered by `is` (albeit erased)
                (s as State.Initializing<T>).deferred.await()
            }

            is State.Uninitializing -> {
                // Wait for uninitialization to finish, ignoring failures, then retry.
                runCatching { s.deferred.await() }
                get()
            }

            State.Uninitialized -> {
                // The async body needs the state object that wraps its own deferred; it reads it
                // only after the lazy start, which happens after line 65.
                lateinit var initializing: State.Initializing<T>

                // LAZY keeps initializer from running before this state is published; if the CAS
                // below loses, the deferred is never started.
                val deferred = scope.async(start = CoroutineStart.LAZY) {
                    try {
                        initializer()
                    } catch (exception: Throwable) {
                        // Initialization failed; return to the uninitialized state and rethrow.
                        stateRef.compareAndSet(initializing, State.Uninitialized)
                        throw exception
                    }.also { value ->
                        // Publish the value; nothing else may have replaced our initializing state.
                        check(stateRef.compareAndSet(initializing, State.Initialized(value)))
                    }
                }
                initializing = State.Initializing<T>(deferred)

                if (stateRef.compareAndSet(s, initializing)) {
                    try {
                        // Awaiting starts the lazy coroutine.
                        deferred.await()
                    } catch (exception: Throwable) {
                        // If initialization has ended, make sure the state is back to uninitialized;
                        // a cancelled caller leaves a running initialization to finish. Rethrow.
                        if (deferred.isCompleted) stateRef.compareAndSet(initializing, State.Uninitialized)
                        throw exception
                    }
                } else {
                    // Our state already changed. Retry.
                    get()
                }
            }
        }
    }

    /** Initializes the value like [get], discarding the result. */
    suspend fun initialize() {
        get()
    }

    // Releases the current value, waiting out any in-flight initialization or uninitialization
    // first; returns at once if uninitialized.
    suspend fun uninitialize() {
        when (val s = stateRef.get()) {
            State.Uninitialized -> return

            is State.Uninitializing -> s.deferred.await()

            is State.Initializing<*> -> {
                // Wait for initialization to settle, ignoring failures, then retry.
                runCatching { s.deferred.await() } // Swallow exception
                // Initialization has now settled to Initialized or Uninitialized, so the retry
                // either tears it down or returns.
                uninitialize()
            }

            is State.Initialized<*> -> {
                @Suppress("UNCHECKED_CAST") // Type check is covered by `is` (albeit erased)
                val value = s.value as T

                lateinit var uninitializing: State.Uninitializing

                val deferred = scope.async(start = CoroutineStart.LAZY) {
                    // Failures are ignored so the state always returns to Uninitialized.
                    runCatching { uninitializer(value) }
                    check(stateRef.compareAndSet(uninitializing, State.Uninitialized))
                }
                uninitializing = State.Uninitializing(deferred)

                if (stateRef.compareAndSet(s, uninitializing)) {
                    deferred.await()
                } else {
                    // Our state already changed. Retry.
                    uninitialize()
                }
            }
        }
    }
}
