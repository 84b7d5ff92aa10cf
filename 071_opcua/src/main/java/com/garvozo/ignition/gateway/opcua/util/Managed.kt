/*
 * Manages one lazily built value of type T through four states: Uninitialized, Initializing,
 * Initialized and Uninitializing. get() starts the initializer inside the given scope and
 * publishes the pending deferred, so concurrent callers await the same result instead of starting
 * their own. uninitialize() first waits for any initialization in progress, then runs the
 * uninitializer and returns the state to Uninitialized. Every transition is a compareAndSet on one
 * shared reference, and a caller that loses the race re-reads the state and tries again.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class Managed<T>(
    private val scope: CoroutineScope,
    private val initializer: suspend () -> T,
    private val uninitializer: suspend (T) -> Unit = {}
) {
    // Starts as Uninitialized; each change of state below is a compareAndSet against the exact
    // object that was read.
    private val stateRef = AtomicReference<State>(State.Uninitialized)

    val state: State get() = stateRef.get()
    val initialized: Boolean get() = state is State.Initialized<*>

    suspend fun get(): T {
        val state = stateRef.get()

        return when (state) {
            State.Uninitialized -> {
                // lateinit because the deferred body must compare against the state object that
                // wraps it, which is only built afterwards.
                lateinit var initializingState: State.Initializing<T>

                // LAZY start keeps the body from running until await(), so initializingState is
                // assigned first, and a deferred that loses the race is never started.
                val deferred = scope.async (start = CoroutineStart.LAZY) {
                    val value = try {
                        initializer()
                    } catch (t: Throwable) {
                        stateRef.compareAndSet(initializingState, State.Uninitialized)
                        throw t
                    }
                    check(stateRef.compareAndSet(initializingState, State.Initialized(value)))
                    value
                }

                initializingState = State.Initializing(deferred)

                if (stateRef.compareAndSet(state, initializingState)) {
                    try {
                        return deferred.await()
                    } catch (t: Throwable) {
                        // A failed or cancelled initializer returns the state to Uninitialized so
                        // a later get() retries instead of hanging on a dead deferred; a cancelled
                        // caller leaves a running initializer to finish and publish its value.
                        if (deferred.isCompleted) stateRef.compareAndSet(initializingState, State.Uninitialized)
                        throw t
                    }
                } else return get() // another caller changed the state first; retry
            }
            is State.Initializing<*> -> state.deferred.await() as T
            is State.Initialized<*> -> state.value as T
            is State.Uninitializing -> {
                // The outcome of teardown is ignored; the state is read again afterwards, normally
                // finding Uninitialized and building a new value.
                runCatching { state.deferred.await() }
                return get()
            }
        }
    }

    suspend fun initialize() {
        get()
    }

    suspend fun uninitialize() {
        when (val state = stateRef.get()) {
            State.Uninitialized -> {return}
            is State.Uninitializing -> {state.deferred.await(); return}
            is State.Initializing<*> -> {
                // Lets the pending initialization finish or fail, then decides again from whatever
                // state it left.
                runCatching { state.deferred.await() }
                uninitialize()
                return
            }
            is State.Initialized<*> -> {
                lateinit var uninitializingState: State.Uninitializing

                val deferred = scope.async (start = CoroutineStart.LAZY) {
                    state.value as T
                    
                    // A failing uninitializer is swallowed, so the state still returns to
                    // Uninitialized.
                    runCatching {
                        uninitializer(state.value)
                    }
                    check(stateRef.compareAndSet(uninitializingState, State.Uninitialized))
                }

                uninitializingState = State.Uninitializing(deferred)

                // If another caller moved the state first, the recursive call handles the new
                // state.
                if (stateRef.compareAndSet(state, uninitializingState)) {
                    deferred.await()
                } else uninitialize()
            }
        }
    }

    sealed class State {
        object Uninitialized: State()
        data class Uninitializing(internal val deferred: Deferred<Unit>) : State()
        data class Initializing<T>(internal val deferred: Deferred<T>) : State()
        data class Initialized<T>(internal val value: T) : State()
    }
}
