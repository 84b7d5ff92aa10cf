/*
 * Creates one value of type T lazily on first demand and tears it down on request, coordinating
 * concurrent callers through a single atomic state. The get method moves from Uninitialized to
 * Initializing by installing a lazy Deferred with compareAndSet, so only the winning caller runs
 * initializeObject. Other callers await that same Deferred or read the Initialized value. The
 * uninitialize method installs an Uninitializing Deferred that runs uninitializeObject and then
 * resets the state to Uninitialized, and get waits for that before starting over. Async and
 * blocking variants wrap the suspend functions.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.future.future
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class ManagedObject<T> {

    private val state = AtomicReference<State>(State.Uninitialized)

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    suspend fun get(): T {
        return when (val currentState = state.get()) {
            is State.Uninitialized -> {
                // The coroutine is started lazily so initializeObject runs only if this caller
                // wins the compareAndSet below; a losing Deferred is never awaited and so never
                // runs.
                val deferred: Deferred<T> = GlobalScope.async(coroutineContext(), CoroutineStart.LAZY) {
                    val o: T = initializeObject()
                    state.set(State.Initialized(o))
                    o
                }
                @Suppress("UNCHECKED_CAST")
                val nextState = State.Initializing(deferred) as State.Initializing<Any?>
                // A failed compareAndSet means another caller changed the state first, so get
                // retries against whatever state is now current.
                if (state.compareAndSet(currentState, nextState)) {
                    try {
                        deferred.await()
                    } catch (t: Throwable) {
                        // Resetting lets a later get retry initialization. Callers awaiting this
                        // Deferred in the Initializing branch receive the same exception.
                        state.set(State.Uninitialized)
                        throw t
                    }
                } else get()
            }
            is State.Initializing<*> -> {
                @Suppress("UNCHECKED_CAST")
                val deferred = currentState.deferred as Deferred<T>
                deferred.await()
            }
            is State.Initialized<*> -> {
                @Suppress("UNCHECKED_CAST")
                currentState.value as T
            }
            is State.Uninitializing -> {
                // Wait for the pending uninitialization to finish, ignoring its outcome, then start over.
                try {
                    currentState.deferred.await()
                } catch (t: Throwable) {
                }
                get()
            }
        }
    }

    fun getAsync(): CompletableFuture<T> {
        // The future completes with the value, or exceptionally if initialization throws.
        return GlobalScope.future { get() }
    }

    fun getBlocking(): T {
        // Blocks the calling thread until the value is ready or initialization fails.
        return runBlocking { get() }
    }

    suspend fun initialize() {
        get()
    }

    fun initializeAsync(): CompletableFuture<Unit> {
        return GlobalScope.future { initialize() }
    }

    fun initializeBlocking() {
        runBlocking { initialize() }
    }

    /**
     * Returns at once when nothing is initialized, and joins any teardown already in progress
     * rather than starting a second one.
     */
    suspend fun uninitialize() {
        when (val currentState = state.get()) {
            is State.Uninitialized ->
                return
            is State.Uninitializing ->
                currentState.deferred.await()
            is State.Initializing<*> -> {
                @Suppress("UNCHECKED_CAST")
                val cs = currentState as State.Initializing<T>
                // Waits for the in-flight initialization and then tears down its result. A failed
                // initialization is only logged, and finally resets the state in every case.
                val deferred = GlobalScope.async(coroutineContext(), CoroutineStart.LAZY) {
                    try {
                        val t = cs.deferred.await()
                        uninitializeObject(t)
                    } catch (throwable: Throwable) {
                        logger.warn("Error uninitializing: {}", throwable.message, throwable)
                    } finally {
                        state.set(State.Uninitialized)
                    }
                }
                val nextState = State.Uninitializing(deferred)
                // The retry pattern is the same as in get: on a lost race, re-read the state and
                // decide again.
                if (state.compareAndSet(currentState, nextState)) {
                    deferred.await()
                } else uninitialize()
            }
            is State.Initialized<*> -> {
                @Suppress("UNCHECKED_CAST")
                val cs = currentState as State.Initialized<T>
                val deferred = GlobalScope.async(coroutineContext(), CoroutineStart.LAZY) {
                    try {
                        uninitializeObject(cs.value)
                    } catch (throwable: Throwable) {
                        logger.warn("Error uninitializing: {}", throwable.message, throwable)
                    } finally {
                        state.set(State.Uninitialized)
                    }
                }
                val nextState = State.Uninitializing(deferred)
                if (state.compareAndSet(currentState, nextState)) {
                    deferred.await()
                } else uninitialize()
            }
        }
    }

    fun uninitializeAsync(): CompletableFuture<Unit> {
        return GlobalScope.future { uninitialize() }
    }

    fun uninitializeBlocking() {
        runBlocking { uninitialize() }
    }

    /**
     * Both the initialization and teardown coroutines run on this context, which subclasses may
     * override.
     */
    protected open fun coroutineContext(): CoroutineContext {
        return Dispatchers.IO
    }

    /**
     * Any exception thrown here reaches every caller awaiting the current initialization.
     */
    protected abstract suspend fun initializeObject(): T

    /**
     * Does nothing by default. Exceptions from overrides are logged and are not rethrown to
     * uninitialize callers.
     */
    protected open suspend fun uninitializeObject(value: T) {

    }

    /**
     * The Initializing and Uninitializing states carry the Deferred that concurrent callers await,
     * while Initialized carries the finished value.
     */
    private sealed class State {
        object Uninitialized : State()
        data class Initializing<T>(internal val deferred: Deferred<T>) : State()
        data class Initialized<T>(internal val value: T) : State()
        data class Uninitializing(internal val deferred: Deferred<Unit>) : State()
    }
}
