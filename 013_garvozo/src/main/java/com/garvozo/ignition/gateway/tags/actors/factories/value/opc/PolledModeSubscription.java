package com.garvozo.ignition.gateway.tags.actors.factories.value.opc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory.OpcActor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

/**
 * A Polled TagGroup subscription.
 * The subscription can run either synchronously or asynchronously.
 * For Async execution, a task is scheduled normally at the given rate.
 * For Sync execution, we execute only if told to by the actor framework as part of the cluster read phase.
 */
public class PolledModeSubscription implements TagGroupSubscription {

    /**
     * One poller per server name; futures holds at most one pending scheduled task per
     * PolledSubscription, and its presence is what stops double scheduling.
     */
    private final LoggerEx logger;
    private final OpcConnectionManager opcManager;
    private final ExecutorService executor;
    private final ScheduledExecutorService scheduledExecutor;
    private volatile PropertySet properties;
    private volatile boolean shutdown = false;
    private final ConcurrentMap<String, PolledSubscription> subscriptions = Maps.newConcurrentMap();
    private final ConcurrentMap<PolledSubscription, ScheduledFuture<?>> futures = Maps.newConcurrentMap();
    private final String subscriptionName;
    private final TagGroupMode mode;
    /**
     * Starts enabled only when the redundancy state is at least warm.
     */
    private boolean enabled = false;

    public PolledModeSubscription(GatewayContext context, String subscriptionName, TagGroupMode mode) {
        this.logger = LoggerEx.newBuilder().mdcContext("subscriptionName", subscriptionName)
            .build("tags.execution.actors.opc.polledreads");
        this.subscriptionName = subscriptionName;
        this.mode = mode;
        this.enabled = context.getRedundancyManager().getCurrentState().getActivityLevel().isWarm();
        this.opcManager = context.getOpcManager();
        this.executor = context.getExecutorService();
        this.scheduledExecutor = context.getScheduledExecutorService();
    }

    @Override
    public OpcDataMode getDataMode() {
        return OpcDataMode.Polled;
    }

    @Override
    public synchronized void setEnabled(boolean value) {
        if (enabled != value) {
            logger.debugf("Polled subscription enabled changed, value = %s", value);
            enabled = value;
            // propagate the enabled flag to all the nodes (even if they haven't been subscribed yet)
            subscriptions.values()
                .stream()
                .flatMap(sub -> sub.nodes.stream())
                .forEach(actor -> actor.setEnabled(enabled));
            // Re-enabling polls every server at once instead of waiting a full period.
            if (enabled) {
                subscriptions.values().forEach(this::executeImmediately);
            } else {
                cancelAll();
            }
        }

    }

    @Override
    public synchronized void startup(PropertySet properties) {
        this.properties = properties;
        logger.debug("Polled subscription started.");
    }

    @Override
    public synchronized void shutdown() {
        shutdown = true;
        cancelAll();
        logger.debug("Polled subscription stopped.");
    }

    protected void cancelAll() {
        futures.values().forEach(f -> f.cancel(false));
        futures.clear();
    }

    /**
     * A future whose cancel fails is already running, and that poll reschedules itself, so only
     * cancelled ones are restarted here.
     */
    @Override
    public synchronized void modify(PropertySet properties) {
        this.properties = properties;

        // cancel all, then try and reschedule if necessary
        futures.forEach((subscription, future) -> {
            if (future.cancel(false)) {
                int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
                if (rate > 0) {
                    executeImmediately(subscription);
                }
            }
        });
        futures.clear();

        // A rate of zero or below leaves polling to polledExecute, driven by the cluster read
        // phase.
        int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
        if (rate > 0) {
            subscriptions.values().forEach(this::executeImmediately);
        }
    }

    @Override
    public boolean contains(OpcActor node) {
        synchronized (subscriptions) {
            return subscriptions.values().stream().anyMatch(s -> s.contains(node));
        }
    }

    @Override
    public void subscribe(List<OpcActor> nodes) {
        // properties must be set by startup before subscribe, or this throws.
        int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
        Map<String, List<OpcActor>> grouped = nodes.stream()
            .collect(Collectors.groupingBy(OpcActor::getServerName));
        grouped.forEach((serverName, ns) -> {
            PolledSubscription subscription = subscriptions.computeIfAbsent(serverName,
                key -> new PolledSubscription(key));
            subscription.addNodes(ns);
            if (rate > 0) {
                scheduleNormally(subscription);
            }
        });
    }

    @Override
    public void unsubscribe(List<OpcActor> nodes) {
        Map<String, List<OpcActor>> grouped = nodes.stream()
            .collect(Collectors.groupingBy(OpcActor::getServerName));
        grouped.forEach((serverName, ns) -> {
                PolledSubscription subscription = subscriptions.get(serverName);
                if (subscription != null) {
                    subscription.removeNodes(ns);
                }
            }
        );
    }

    @Override
    public @Nullable TagGroupMode getMode() {
        return mode;
    }

    @Override
    public List<OpcActor> getNodes() {
        List<OpcActor> nodes = Lists.newArrayList();

        // Each subscription's lock is taken and released one at a time, never while holding this
        // object's monitor, as AssertLock checks.
        synchronized (subscriptions) {
            for (PolledSubscription subscription : subscriptions.values()) {
                subscription.lock.lock();
                nodes.addAll(subscription.nodes);
                subscription.lock.unlock();
            }
        }
        return nodes;
    }

    private synchronized long getRateNanos() {
        // A missing rate falls back to 1000 ms, giving 1,000,000,000 ns.
        long rateMillis = properties.getNonNull(OpcTagGroupProperties.OpcRateMS, 1000);
        return TimeUnit.NANOSECONDS.convert(rateMillis, TimeUnit.MILLISECONDS);
    }

    private synchronized void scheduleNormally(PolledSubscription subscription) {
        if (!shutdown) {
            logger.tracef("Schedule normally: %s", subscription);
            long rateNano = getRateNanos();
            // if rate <= 0, we're already Sync'd with cluster read
            if (rateNano > 0L && !futures.containsKey(subscription)) {
                ScheduledFuture<?> future = scheduledExecutor.schedule(
                    () -> executeImmediately(subscription),
                    getRateNanos(),
                    TimeUnit.NANOSECONDS
                );
                futures.put(subscription, future);
            } else {
                logger.tracef("Skipped - Subscription '%s' already present, or set to async", subscription);
            }
        }
    }

    @Override
    public synchronized void polledExecute() {
        if (!shutdown) {
            subscriptions.values().forEach(this::executeImmediately);
        }
    }

    /**
     * Runs only if there was no pending future or it was cancelled in time; a future that already
     * fired will poll on its own.
     */
    private synchronized void executeImmediately(PolledSubscription subscription) {
        if (!shutdown) {
            logger.tracef("Execute immediately: %s", subscription);
            ScheduledFuture<?> future = futures.remove(subscription);
            if (future == null || future.cancel(false)) {
                executor.execute(() -> poll(subscription));
            }
        }
    }

    /*
    Important - this assumes that only one active task is scheduled at a time, which is assured by tracking futures.
    Calls to poll() in this case are executing in parallel on multiple executor threads, so we must synchronize
    to assure the correct state changes.
    */
    private void poll(PolledSubscription subscription) {
        // Removing the future here lets new scheduling requests from the read below go through.
        synchronized (this) {
            logger.tracef("Executing poll, shutdown=%s, enabled=%s, subscription=%s", shutdown, enabled, subscription);
            if (shutdown || !enabled) {
                return;
            }

            futures.remove(subscription);
        }
        try {
            subscription.lock.lock();
            // not calling this for every node keeps our iteration inside the lock
            List<OpcActor> nodes = Lists.newArrayList(subscription.nodes);
            subscription.dirty = false;
            subscription.lock.unlock();

            if (nodes.isEmpty()) {
                // no need to cancel the timer because it was already removed above
                return;
            }

            long startNanos = System.nanoTime();

            List<QualifiedValue> values = opcManager.read(nodes
                .stream()
                .map(OpcActor::getServerNodeId)
                .collect(Collectors.toList()));

            long durationNanos = System.nanoTime() - startNanos;
            long durationMillis = TimeUnit.MILLISECONDS.convert(durationNanos, TimeUnit.NANOSECONDS);
            logger.debugf("serverName=%s, subscriptionName=%s, nodeCount=%s, duration=%sms",
                subscription.serverName,
                subscriptionName,
                nodes.size(),
                durationMillis);

            // Results are matched to nodes by position, so the read must return one value per node
            // id in order.
            for (int i = 0; i < nodes.size(); i++) {
                OpcActor node = nodes.get(i);
                QualifiedValue value = values.get(i);
                node.setValue(value);
            }

            /*
            finally, reschedule this subscription.
            lock assures that if our nodes set changed again, we reschedule the task
            on completion it's obvious the latest poll didn't see the removed node,
            but there might be a node still remaining.
            if we were given new nodes while executing, just run again now so that we can
            trigger the accompanying read phase
            */
            try {
                subscription.lock.lock();
                // Nodes added during the read poll again at once rather than waiting a full
                // period.
                if (subscription.dirty) {
                    executeImmediately(subscription);
                } else {
                    if (!subscription.nodes.isEmpty()) {
                        scheduleNormally(subscription);
                    }
                }
            } finally {
                subscription.lock.unlock();
            }

        } catch (Throwable t) {
            // Errors are logged at most once a minute, and scheduling again keeps polling alive
            // after a failed read.
            LogUtil.logOncePerMinute(logger, Level.ERROR, "Unexpected exception executing polled OPC read.", t);
            // reschedule if we routed here without rescheduling
            scheduleNormally(subscription);
        }
    }

    /**
     * All nodes of one OPC server; dirty and nodes are changed only under lock.
     */
    private class PolledSubscription {

        // tracks if we had a change while we were processing on the scheduler thread and need to reschedule
        private volatile boolean dirty = false;
        private final AssertLock lock = new AssertLock();

        /**
         * Identity set, so actors are matched by reference, not equals.
         */
        private final Set<OpcActor> nodes = Sets.newIdentityHashSet();
        private final String serverName;

        PolledSubscription(String serverName) {
            this.serverName = serverName;
        }

        public boolean contains(OpcActor node) {
            return nodes.contains(node);
        }

        private void addNodes(List<OpcActor> nodesToAdd) {
            /*
            we expect new nodes to be zero or small amount,
            we add the nodes in a synchronized block and reschedule our poll immediately.
            */
            try {
                lock.lock();
                nodes.addAll(nodesToAdd);
                dirty = true; // we have a new node, we will need to re-schedule the next time normally.
                // The outer monitor is taken while holding lock, but executeImmediately only hands
                // poll to the executor, so AssertLock is not hit here.
                synchronized (PolledModeSubscription.this) {
                    ScheduledFuture<?> future = futures.remove(this);
                    if ((future == null || future.cancel(false))) {
                        executeImmediately(this);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        private void removeNodes(List<OpcActor> nodesToRemove) {
            try {
                lock.lock();
                nodes.removeAll(nodesToRemove);

                // if nodes is empty, cancel any pending poll
                if (nodes.isEmpty()) {
                    synchronized (PolledModeSubscription.this) {
                        // if the task hasn't run at all, cancel it.
                        ScheduledFuture<?> future = futures.remove(this);
                        if (future != null) {
                            future.cancel(false);
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public String toString() {
            return String.format("PolledSubscription[server=%s, nodeCount=%d", serverName, nodes.size());
        }
    }

    private class AssertLock {

        /**
         * Fair lock, so a long poll can't starve node additions and removals.
         */
        private final ReentrantLock lock = new ReentrantLock(true);

        private void lock() {
            // assert we don't hold the owning subscription's monitor
            assert !Thread.holdsLock(PolledModeSubscription.this);
            lock.lock();
        }

        private void unlock() {
            // assert we don't hold the owning subscription's monitor
            assert !Thread.holdsLock(PolledModeSubscription.this);
            lock.unlock();
        }
    }

}
