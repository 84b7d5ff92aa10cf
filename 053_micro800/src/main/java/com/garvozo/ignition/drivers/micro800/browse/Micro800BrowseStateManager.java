/*
 * Keeps a device's browse result and runs at most one browse at a time through a three-state
 * machine held in an atomic reference. Idle means no browse, Browsing means a browse is in flight,
 * and Browsed means a result is cached together with its hash. getBrowseState starts a browse from
 * Idle and otherwise returns the current future, so concurrent callers share one browse.
 * compareBrowseHash checks a freshly read hash against the cached one and, when they differ,
 * notifies listeners and starts a new browse; setIdle drops the cached result so the next call
 * browses again.
 */
package com.garvozo.ignition.drivers.micro800.browse;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.Micro800Device;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

public class Micro800BrowseStateManager {
    private final LoggerEx logger;
    private final Micro800Device device;

    /**
     * Starts in Idle so the first getBrowseState call triggers a browse.
     */
    private final AtomicReference<State> state = new AtomicReference<>(new Idle());
    /**
     * A copy-on-write list lets listeners be added or removed while a notification is iterating
     * over them.
     */
    private final List<BrowseStateListener> listeners = Lists.newCopyOnWriteArrayList();

    public Micro800BrowseStateManager(Micro800Device device) {
        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", device.getDeviceContext().getName())
            .build(getClass().getName());

        this.device = device;
    }

    public CompletableFuture<Micro800BrowseState> getBrowseState() {
        var currentState = state.get();

        if (currentState instanceof Idle) {
            var future = new CompletableFuture<Micro800BrowseState>();
            var nextState = new Browsing(future);

            // Only the caller whose swap from Idle to Browsing succeeds starts a browse; a caller
            // that loses re-reads the state and gets the winner's future.
            if (state.compareAndSet(currentState, nextState)) {
                // The handler is registered before the browse starts, so the state still moves on
                // if the browse completes at once.
                nextState.future.whenComplete((result, ex) -> {
                    if (result != null) {
                        // The same future is kept, so later callers get the completed result
                        // without browsing again.
                        state.set(new Browsed(result.getBrowseHash(), future));
                        listeners.forEach(l -> l.onBrowseCompleted(result));
                    } else {
                        // A failed browse returns the state to Idle, so the next call retries
                        // instead of reusing the failure.
                        state.set(new Idle());
                        listeners.forEach(l -> l.onBrowseFailed(ex));
                    }
                });

                return browse(future);
            }
            // Another thread changed the state first, so the state is read again and whatever it
            // now holds is returned.
            return getBrowseState();
        } else if (currentState instanceof Browsing) {
            return ((Browsing) currentState).future;
        } else if (currentState instanceof Browsed) {
            return ((Browsed) currentState).future;
        } else {
            // Only reached by a State type not handled above.
            throw new IllegalStateException(currentState.getClass().getSimpleName());
        }
    }

    /**
     * Acts only in Browsed; while Idle or Browsing the new hash is ignored. For example, a cached
     * 42 and a new 43 tell listeners (42, 43), reset the state and start a new browse.
     */
    public void compareBrowseHash(Long newBrowseHash) {
        var currentState = state.get();
        if (currentState instanceof Browsed) {
            Long oldBrowseHash = ((Browsed) currentState).browseHash;
            if (!oldBrowseHash.equals(newBrowseHash)) {
                logger.debug("New browse hash detected");
                listeners.forEach(l -> l.onBrowseHashChanged(oldBrowseHash, newBrowseHash));
                // Resetting to Idle before calling getBrowseState makes that call start a new
                // browse rather than return the cached one.
                state.set(new Idle());
                getBrowseState();
            }
        }
    }

    /**
     * Each browse uses a new Micro800Browse, so no symbols carry over from an earlier browse.
     */
    private CompletableFuture<Micro800BrowseState> browse(CompletableFuture<Micro800BrowseState> future) {
        new Micro800Browse(device, logger).browse().whenComplete((browse, ex) -> {
            if (browse != null) {
                Micro800BrowseState browseState = new Micro800BrowseState(
                    browse.getGlobalSymbols(),
                    browse.getBrowseHash()
                );
                future.complete(browseState);
            } else {
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    public void addBrowseStateListener(BrowseStateListener listener) {
        listeners.add(listener);
    }

    public void removeBrowseStateListener(BrowseStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts no browse; the next getBrowseState call does that. A browse already in flight still
     * sets Browsed or Idle when it finishes.
     */
    public void setIdle() {
        state.set(new Idle());
    }

    /**
     * Callbacks run inside the browse future's completion handler, after the state has already
     * been updated.
     */
    public interface BrowseStateListener {
        void onBrowseCompleted(Micro800BrowseState browseState);

        void onBrowseFailed(Throwable cause);

        void onBrowseHashChanged(long oldBrowseHash, long newBrowseHash);
    }

    private interface State {
    }

    private static class Idle implements State {
    }

    private static class Browsing implements State {
        CompletableFuture<Micro800BrowseState> future;

        public Browsing(CompletableFuture<Micro800BrowseState> future) {
            this.future = future;
        }
    }

    /**
     * Holds the hash that compareBrowseHash checks against and the completed future returned to
     * later callers.
     */
    private static class Browsed implements State {
        private final long browseHash;

        CompletableFuture<Micro800BrowseState> future;

        public Browsed(long browseHash, CompletableFuture<Micro800BrowseState> future) {
            this.browseHash = browseHash;
            this.future = future;
        }
    }
}
