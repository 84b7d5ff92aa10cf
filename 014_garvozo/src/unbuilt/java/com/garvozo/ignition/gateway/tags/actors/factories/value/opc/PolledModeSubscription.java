/*
 * Reads OPC values for a tag group by polling: nodes are grouped into one PolledSubscription per
 * server name. Each subscription runs a chain in which poll reads all its nodes in one request,
 * gives each actor its value, and then schedules the next poll one rate later. Work is submitted
 * only through executeImmediately and scheduleNormally, and futures holds at most one pending
 * timed poll per subscription so chains don't stack. startup must run before subscribe, modify or
 * any scheduling, because they read properties. The outer monitor guards futures, shutdown and
 * enabled, and each subscription's own lock guards its nodes and dirty flag; that lock must be
 * taken before the monitor, never while holding it.
 */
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
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode;
import com.garvozo.ignition.gateway.tags.actors.factories.value.opc.OpcActorFactory.OpcActor;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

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

import javax.annotation.Nullable;

import org.apache.log4j.Level;

public class PolledModeSubscription implements TagGroupSubscription {

    private final LoggerEx logger;

    /**
     * Set by startup and replaced by modify; only OpcRateMS is read from it here.
     */
    private volatile PropertySet properties;

    // executors queue is touched by a synchronized lock, should be somewhat safe
    private volatile boolean shutdown = false;

    /**
     * The subscriptions.
     */
    private final ConcurrentMap<String, PolledSubscription> subscriptions = Maps.newConcurrentMap();

    /**
     * The pending scheduled poll for each subscription object.
     */
    private final ConcurrentMap<PolledSubscription, ScheduledFuture<?>> futures = Maps.newConcurrentMap();

    private final OpcConnectionManager opcManager;

    private final ExecutorService executor;
    private final ScheduledExecutorService scheduledExecutor;

    private final ProviderContext context;
    private final String subscriptionName;
    private final TagGroupMode mode;

    /**
     * Starts as whether the redundancy state is warm; while false, poll returns before reading or
     * rescheduling, which ends each chain.
     */
    private boolean enabled = false;

    public PolledModeSubscription(ProviderContext context, String subscriptionName, TagGroupMode mode) {
        logger = LoggerEx.newBuilder()
            .mdcContext("subscriptionName", subscriptionName)
            .build("tags.execution.actors.opc.polledreads");


        this.context = context;
        this.subscriptionName = subscriptionName;
        this.mode = mode;

        enabled = context.getGatewayContext().getRedundancyManager().getCurrentState().getActivityLevel().isWarm();
        opcManager = context.getGatewayContext().getOpcManager();
        executor = context.getGatewayContext().getExecutorService();
        scheduledExecutor = context.getGatewayContext().getScheduledExecutorService();
    }

    @Override
    public OpcDataMode getDataMode() {
        return OpcDataMode.Polled;
    }

    @Override
    public synchronized void setEnabled(boolean value) {
        // Acts only on a real change: enabling restarts every chain with an immediate poll, and
        // disabling cancels the pending timed polls.
        if (enabled != value) {
            logger.debugf("Polled subscription enabled changed, value = %s", value);
            enabled = value;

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

    /**
    * Shutdown this subscription list.  This cancels any pending scheduled polls.
    */
    @Override
    public synchronized void shutdown() {
        shutdown = true;
        cancelAll();
        logger.debug("Polled subscription stopped.");
    }

    protected void cancelAll() {
        // Cancels without interrupting, so a read already under way runs to its end.
        futures.values().forEach(f -> f.cancel(false));
        futures.clear();
    }

    @Override
    public synchronized void modify(PropertySet properties) {
        this.properties = properties;

        // canel the futures with the old rate, they'll be rescheduled.
        futures.forEach((subscription, future) -> {
            // A successful cancel means that subscription was waiting on the old rate; with a
            // positive new rate it is polled at once.
            if (future.cancel(false)) {
                int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
                if (rate > 0) {
                    executeImmediately(subscription);
                }
            }
        });
        futures.clear();

        // schedule the subscriptions with a new timer
        int rate = properties.get(OpcTagGroupProperties.OpcRateMS);
        // With a positive rate every subscription is polled now and rescheduled at the new rate
        // from there; with zero or less no futures remain and each chain stops.
        if (rate > 0) {
            subscriptions.values().forEach(this::executeImmediately);
        }
    }

    @Override
    public boolean contains(OpcActor node) {
        // Locks the map object rather than the monitor, the same as getNodes; the per-subscription
        // lock is not taken here.
        synchronized (subscriptions) {
            return subscriptions.values().stream().anyMatch(s -> s.contains(node));
        }
    }

    @Override
    public void subscribe(List<OpcActor> nodes) {
        // Read once per call; with a rate of zero or less the nodes are still added and polled
        // once by addNodes, but no recurring timer is started.
        int rate = properties.get(OpcTagGroupProperties.OpcRateMS);

        Map<String, List<OpcActor>> grouped = nodes.stream()
                .collect(Collectors.groupingBy(OpcSubscriptionNode::getServerName));

        grouped.forEach((serverName, ns) -> {
            // One PolledSubscription per server name; it stays in the map even after all its nodes
            // are removed.
            PolledSubscription subscription = subscriptions.computeIfAbsent(serverName, name -> new PolledSubscription(name));

            subscription.addNodes(ns);


            if (rate > 0) {
                // Adds a pending poll one rate from now, unless futures already holds one for this
                // subscription.
                scheduleNormally(subscription);
            }
        });
    }

    @Override
    public void unsubscribe(List<OpcActor> nodes) {
        Map<String, List<OpcActor>> grouped = nodes.stream()
                .collect(Collectors.groupingBy(OpcSubscriptionNode::getServerName));

        grouped.forEach((serverName, ns) -> {
            // Server names with no subscription are ignored.
            PolledSubscription subscription = subscriptions.get(serverName);
            if (subscription != null)
                subscription.removeNodes(ns);
        });
    }

    @Nullable
    @Override
    public TagGroupMode getMode() {
        return mode;
    }

    @Override
    public List<OpcActor> getNodes() {
        // Builds a snapshot, holding each subscription's lock only while its set is copied.
        List<OpcActor> nodes = Lists.newArrayList();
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
        // Falls back to 1000 ms when the property is unset, which converts to 1,000,000,000 ns;
        // zero or negative rates give zero or negative nanos, and scheduleNormally then schedules
        // nothing.
        long rateMillis = properties.getNonNull(OpcTagGroupProperties.OpcRateMS, 1000);
        return TimeUnit.NANOSECONDS.convert(rateMillis, TimeUnit.MILLISECONDS);
    }

    private synchronized void scheduleNormally(PolledSubscription subscription) {
        if (!shutdown) {
            logger.tracef("Schedule normally: %s", subscription);

            long rateNano = getRateNanos();
            // A subscription already in futures keeps its existing pending poll, so repeated calls
            // don't stack timers.
            if (rateNano > 0 && !futures.containsKey(subscription)) {
                // The timer goes through executeImmediately rather than calling poll, so the read
                // runs on the general executor and the futures bookkeeping stays under the
                // monitor.
                ScheduledFuture<?> future = scheduledExecutor.schedule(() -> {
                    executeImmediately(subscription);
                }, getRateNanos(), TimeUnit.NANOSECONDS);
                futures.put(subscription, future);
            } else {
                logger.tracef("Skipped - Subscription '%s' already present, or set to async", subscription);
            }
        }
    }

    @Override
    public synchronized void polledExecute() {
        // Polls every subscription now, regardless of the configured rate.
        if (!shutdown) {
            subscriptions.values().forEach(this::executeImmediately);
        }
    }

    private synchronized void executeImmediately(PolledSubscription subscription) {
        if (!shutdown) {
            logger.tracef("Execute immediately: %s", subscription);

            // The pending timer is taken out first; if cancel fails, that timer has already fired
            // or finished, so no second poll is submitted here.
            ScheduledFuture<?> future = futures.remove(subscription);
            if (future == null || future.cancel(false)) {
                executor.execute(() -> poll(subscription));
            }
        }
    }

    private void poll(PolledSubscription subscription) {

        // The shutdown and enabled check and the removal of the pending future happen under the
        // monitor, but the read runs outside it, so a slow server doesn't block subscribe, modify
        // or the other subscriptions.
        synchronized (this) {
            logger.tracef("Executing poll, shutdown=%s, enabled=%s, subscription=%s", shutdown, enabled, subscription);

            if (shutdown || !enabled)
                return;

            futures.remove(subscription);
        }

        try {

            // lock to ensure consistency in the nodes dirty flag and remove at end
            subscription.lock.lock();

            // Copy the list here so we only have to lock for a short time.
            List<OpcActor> nodes = Lists.newArrayList(subscription.nodes);

            // Only alters state we care about under a lock.
            subscription.dirty = false;

            subscription.lock.unlock();

            // An empty subscription returns without scheduling, so its chain stays stopped until
            // addNodes triggers it again.
            if (nodes.isEmpty())
                return;

            // Read all nodes from the OPC manager
            long startNanos = System.nanoTime();

            // One read for all nodes of this server; results are matched back by index, so this
            // relies on read returning one value per id in request order.
            List<QualifiedValue> values = opcManager.read(
                    nodes.stream()
                            .map(OpcActor::getServerNodeId)
                            .collect(Collectors.toList()));

            long durationNanos = System.nanoTime() - startNanos;
            // Truncates toward zero: 2,700,000 ns becomes 2 ms.
            long durationMillis = TimeUnit.MILLISECONDS.convert(durationNanos, TimeUnit.NANOSECONDS);

            logger.debugf("serverName=%s, subscriptionName=%s, nodeCount=%s, duration=%sms",
                          subscription.serverName , subscriptionName, nodes.size(), durationMillis);

            // match up results to actor
            for (int i = 0; i < nodes.size(); i++) {
                OpcActor node = nodes.get(i);
                QualifiedValue value = values.get(i);
                node.setValue(value);
            }

            try {
                subscription.lock.lock();

                // dirty was cleared before the read, so true here means addNodes ran during it;
                // the new nodes are read at once instead of after a full rate.
                if (subscription.dirty) {
                    executeImmediately(subscription);
                } else if (!subscription.nodes.isEmpty()) {
                    // Otherwise the next poll waits one rate; a subscription emptied during the
                    // read is left unscheduled.
                    scheduleNormally(subscription);
                }
            } finally {
                subscription.lock.unlock();
            }


        } catch (Throwable t) {
            // The failure is logged through the throttled helper and the next poll is still
            // scheduled, so one bad read doesn't end the chain.
            LogUtil.logOncePerMinute(logger, Level.ERROR, "Unexpected exception executing polled OPC read.", t);
            scheduleNormally(subscription);
        }
    }

    /**
     * Per-server group of actors; nodes is an identity set, so actors match by reference and
     * adding the same instance twice keeps one entry.
     */
    private class PolledSubscription {

        /**
         * Set when nodes are added and cleared at the start of each read, both under lock.
         */
        private volatile boolean dirty = false;

        private final AssertLock lock = new AssertLock();
        private final Set<OpcActor> nodes = Sets.newIdentityHashSet();
        private final String serverName;

        PolledSubscription(String serverName) {
            this.serverName = serverName;
        }

        public boolean contains(OpcActor node) {
            return nodes.contains(node);
        }

        /**
         * Adds the nodes, marks the subscription dirty and triggers an immediate poll.
         */
        private void addNodes(List<OpcActor> nodesToAdd) {
            try {
                lock.lock();
                nodes.addAll(nodesToAdd);
                dirty = true;

                // Cancels any pending timer and polls at once, so new nodes get values without
                // waiting a full rate; the monitor is entered while the subscription lock is held,
                // which is the allowed order.
                synchronized (PolledModeSubscription.this) {
                    ScheduledFuture<?> future = futures.remove(this);
                    if (future == null || future.cancel(false)) {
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

                // Only the removal that empties the set cancels the pending poll; otherwise the
                // remaining nodes keep their schedule.
                if (nodes.isEmpty()) {
                    synchronized (PolledModeSubscription.this) {
                        ScheduledFuture<?> future = futures.remove(this);
                        if (future != null)
                            future.cancel(false);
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

    /**
     * Wraps a fair ReentrantLock; with assertions enabled it fails if the calling thread holds the
     * outer monitor, enforcing the lock-then-monitor order so poll and the synchronized methods
     * can't deadlock.
     */
    private class AssertLock {

        private final ReentrantLock lock = new ReentrantLock(true);

        private void lock() {
            // not really the right way to test this as the client could've locked it
            // but there's a lot of boilerplace code outside that we'd have to put asserts in to lock away. no thanks.
            assert !Thread.holdsLock(PolledModeSubscription.this);
            lock.lock();
        }

        private void unlock() {
            assert !Thread.holdsLock(PolledModeSubscription.this);
            lock.unlock();
        }

    }

}
