package com.garvozo.ignition.gateway.alarming.aggregation;

import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmAggregator;
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmObserver;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;
import com.garvozo.ignition.gateway.alarming.evaluation.BasicAlarmStateSummary;
import com.garvozo.ignition.gateway.alarming.status.AlarmStateListener;
import com.garvozo.ignition.gateway.alarming.status.AlarmStateModel;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Aggregation system for alarms. We keep track of current subscribers and update them whenever the state of an alarm they are subscribed to changes.
 */
public class AlarmAggregatorImpl implements AlarmStateListener, AlarmAggregator {
    private static final LoggerEx log = LoggerEx.newBuilder().build("alarm.Aggregator");

    private final AlarmStateModel alarmStateModel;

    /**
     * Holds one group per distinct path; a null path is the system-wide group that matches every
     * alarm.
     */
    private final Map<AlarmAggregatorFilterKey, FilteredAlarmAggregatorGroup> filterToGroupMap =
            new ConcurrentHashMap<>();

    private final Executor executor;
    private final ScheduledExecutorService scheduler;
    private final long debounceTimeMs;

    public AlarmAggregatorImpl(
        ScheduledExecutorService scheduler,
        AlarmStateModel alarmStateModel,
        Executor executor,
        long debounceTimeMs
    ) {
        this.scheduler = scheduler;
        this.alarmStateModel = alarmStateModel;
        this.executor = executor;
        this.debounceTimeMs = debounceTimeMs;
    }

    public static AlarmAggregatorImpl create(
        ScheduledExecutorService scheduler,
        AlarmStateModel alarmStateModel
    ) {
        var executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("alarm-aggregator-subs"));
        var debounceTimeMs = 100L;
        return new AlarmAggregatorImpl(scheduler, alarmStateModel, executor, debounceTimeMs);
    }

    @Override
    public void subscribe(@Nullable QualifiedPath path, Consumer<AlarmStateSummary> subscriber) {
        var filter = new AlarmAggregatorFilterKey(path);

        // The map is already concurrent, but this lock keeps group creation, subscriber changes
        // and alarm add/remove notifications from interleaving.
        synchronized (filterToGroupMap) {
            filterToGroupMap.computeIfAbsent(filter, key -> {
                // The group starts out watching the alarms already under the path, and adding the
                // subscriber then schedules an initial summary for it.
                Set<Alarm> filteredAlarms = alarmStateModel.getNestedAlarms(path);
                return new FilteredAlarmAggregatorGroup(filteredAlarms, executor, scheduler, debounceTimeMs);
            }).addSubscriber(subscriber);
        }
    }

    @Override
    public void unsubscribe(@Nullable QualifiedPath path, Consumer<AlarmStateSummary> subscriber) {
        synchronized (filterToGroupMap) {
            // A null path removes the subscriber from every group, dropping groups that are left empty.
            if (path != null) {
                var filter = new AlarmAggregatorFilterKey(path);
                filterToGroupMap.computeIfPresent(filter, (key, group) -> {
                    group.removeSubscriber(subscriber);

                    if (group.isEmpty()) {
                        // Returning null from computeIfPresent removes the entry from the map.
                        return null;
                    }
                    return group;
                });
            } else {
                filterToGroupMap.entrySet().removeIf(entry -> {
                    var group = entry.getValue();
                    group.removeSubscriber(subscriber);

                    return group.isEmpty();
                });
            }
        }
    }

    @Override
    public void onAlarmAdded(Alarm addedAlarm) {
        // Any group whose path is the alarm's path or an ancestor of it starts observing the new
        // alarm.
        synchronized (filterToGroupMap) {
            filterToGroupMap.entrySet()
                .stream()
                .filter(entry -> alarmMatchesFilter(addedAlarm, entry.getKey()))
                .map(Map.Entry::getValue)
                .forEach(group -> group.subscribeToAlarm(addedAlarm));
        }
    }

    @Override
    public void onAlarmRemoved(Alarm removedAlarm) {
        synchronized (filterToGroupMap) {
            filterToGroupMap.entrySet()
                .stream()
                .filter(entry -> alarmMatchesFilter(removedAlarm, entry.getKey()))
                .map(Map.Entry::getValue)
                .forEach(group -> group.unsubscribeFromAlarm(removedAlarm));
        }
    }

    private boolean alarmMatchesFilter(Alarm alarm, AlarmAggregatorFilterKey filter) {
        // if path subtree filter is null we match on all alarms (this is a system level aggregator)
        if (filter.qualifiedPath() == null) {
            return true;
        }
        // if the alarms qualified path is a child of the filter path, then we match
        return filter.qualifiedPath().isAncestorOf(alarm.getPath());
    }

    /**
     * The listener is registered before reconciling, so alarms added in between are not missed;
     * subscribeToAlarm ignores duplicates.
     */
    public void startup() {
        alarmStateModel.addStateListener(this);

        // Reconcile any existing subscriptions with alarms that already exist in the tree.
        synchronized (filterToGroupMap) {
            for (var entry : filterToGroupMap.entrySet()) {
                var filterPath = entry.getKey().qualifiedPath();
                var treeAlarms = alarmStateModel.getNestedAlarms(filterPath);

                if (!treeAlarms.isEmpty()) {
                    var group = entry.getValue();
                    for (var alarm : treeAlarms) {
                        group.subscribeToAlarm(alarm);
                    }
                    log.debugf(
                            "startup() reconciled group for path='%s': added %d alarms from tree",
                            filterPath,
                            treeAlarms.size());
                }
            }
        }
    }

    public void shutdown() {
        alarmStateModel.removeStateListener(this);
    }

    protected record AlarmAggregatorFilterKey(QualifiedPath qualifiedPath) {}

    /**
     * Subscription group for aggregated alarms that match a filter.
     * When a subscriber is added we send them the current summary of the alarms that match their filter.
     * If an alarm matching the filter is added, then we subscribe to it.
     * When an alarm matching the filter has an update to its {@link AlarmStateSummary}, we re-summarize all the alarms that match the filter.
     * When an alarm matching the filter is removed, then we unsubscribe from it.
     */
    private static class FilteredAlarmAggregatorGroup {
        // Subscribers to this filtered group
        private final Set<Consumer<AlarmStateSummary>> subscribers =
                new CopyOnWriteArraySet<>();
        /**
         * An identity map is used so that each Alarm object gets exactly one subscription,
         * whatever Alarm.equals does.
         */
        private final Map<Alarm, AlarmSubscription> alarmToAlarmSubscriptionMap =
                Collections.synchronizedMap(new IdentityHashMap<>());
        private final Executor executor;
        private final ScheduledExecutorService scheduler;
        private final AtomicBoolean isScheduled = new AtomicBoolean();
        private final long debounceTimeMs;

        private FilteredAlarmAggregatorGroup(
            Set<Alarm> filteredAlarms,
            Executor executor,
            ScheduledExecutorService scheduler,
            long debounceTimeMs
        ) {
            this.executor = executor;
            this.scheduler = scheduler;
            this.debounceTimeMs = debounceTimeMs;

            for (var alarm : filteredAlarms) {
                alarmToAlarmSubscriptionMap.put(alarm, new AlarmSubscription(alarm, this));
            }
        }

        private void addSubscriber(Consumer<AlarmStateSummary> subscriber) {
            // Add the new subscriber to the set of subscribers.
            subscribers.add(subscriber);

            // Send the current summary of this group's alarms.
            notifySubscribers();
        }

        private void removeSubscriber(Consumer<AlarmStateSummary> subscriber) {
            // When the last subscriber leaves, observers are taken off every alarm and the map is
            // emptied, which lets the aggregator drop the group.
            synchronized (subscribers) {
                // Remove the subscriber
                subscribers.remove(subscriber);

                // If there are no subscribers left, we can unsubscribe from all alarms
                if (subscribers.isEmpty()) {
                    alarmToAlarmSubscriptionMap.values().forEach(AlarmSubscription::remove);
                    alarmToAlarmSubscriptionMap.clear();
                }
            }
        }

        private void subscribeToAlarm(Alarm alarm) {
            boolean alarmAdded;
            synchronized (alarmToAlarmSubscriptionMap) {
                alarmAdded = !alarmToAlarmSubscriptionMap.containsKey(alarm);
                if (alarmAdded) {
                    alarmToAlarmSubscriptionMap.put(alarm, new AlarmSubscription(alarm, this));
                }
            }
            if (alarmAdded) {
                notifySubscribers();
            }
        }

        private void unsubscribeFromAlarm(Alarm alarm) {
            synchronized (alarmToAlarmSubscriptionMap) {
                var subscription = alarmToAlarmSubscriptionMap.remove(alarm);
                if (subscription != null) {
                    subscription.remove();
                    notifySubscribers();
                }
            }
        }

        private void notifySubscribers() {
            // Debounce: only one notification is pending at a time, so a burst of changes within
            // debounceTimeMs (100 ms by default) produces a single summary.
            if (isScheduled.compareAndSet(false, true)) {
                // Debounce the notification
                scheduler.schedule(
                    () -> {
                        // The flag is cleared before the work is handed to the executor, so a
                        // change that arrives during summarizing schedules another round instead
                        // of being lost.
                        isScheduled.set(false);
                        executor.execute(() -> {
                            // Subscribers are copied at the moment of running, so anyone who
                            // joined during the debounce window also receives this summary.
                            var subscribersSnapshot = new HashSet<>(subscribers);
                            summarizeAndNotify(subscribersSnapshot);
                        });
                    },
                    debounceTimeMs,
                    TimeUnit.MILLISECONDS
                );
            }
        }

        public void triggerReAggregation() {
            notifySubscribers();
        }

        private void summarizeAndNotify(Set<Consumer<AlarmStateSummary>> subscribersSnapshot) {
            // The summary is built from each alarm's live state at the time of the run, not from
            // the cached state in its subscription.
            List<Alarm> alarms;
            synchronized (alarmToAlarmSubscriptionMap) {
                alarms = List.copyOf(alarmToAlarmSubscriptionMap.keySet());
            }
            var alarmStateSummary = BasicAlarmStateSummary.fromStates(
                    alarms.stream().map(Alarm::getState).toList()
            );

            // Notify every subscriber in the snapshot
            subscribersSnapshot.forEach(subscriber -> subscriber.accept(alarmStateSummary));
        }

        private boolean isEmpty() {
            return subscribers.isEmpty() && alarmToAlarmSubscriptionMap.isEmpty();
        }
    }

    /**
     * Subscription to an alarm. Whenever the alarm's state summary changes we trigger a re-aggregation of its group.
     */
    private static class AlarmSubscription implements AlarmObserver {
        private final Alarm alarm;
        private final FilteredAlarmAggregatorGroup alarmAggregatorGroup;
        /**
         * The last seen state, used to ignore observer callbacks that leave the summary unchanged.
         */
        private AlarmStateSummary alarmStateSummary;

        private AlarmSubscription(Alarm alarm, FilteredAlarmAggregatorGroup alarmAggregatorGroup) {
            this.alarm = alarm;
            this.alarmAggregatorGroup = alarmAggregatorGroup;
            this.alarmStateSummary = alarm.getState();

            // Registering as an observer is a side effect of construction; remove() must be called
            // to detach it.
            alarm.addAlarmObserver(this);
        }

        public void remove() {
            alarm.removeAlarmObserver(this);
        }

        @Override
        public void alarmConfigurationChanged(String alarmName, PropertyValue value) {
            // Update the alarm state and notify subscribers
            this.updateStateAndNotifySubscribers();
        }

        @Override
        public void alarmTransitioned(AlarmEvent event, AlarmStateTransition transition) {
            // Update the alarm state and notify subscribers
            this.updateStateAndNotifySubscribers();
        }

        @Override
        public void shelvedStateChanged() {
            // Update the alarm state and notify subscribers
            this.updateStateAndNotifySubscribers();
        }

        private void updateStateAndNotifySubscribers() {
            AlarmStateSummary summary = alarm.getState();

            // If the current alarm state is the same as the last, stop processing
            if (alarmStateSummary.equals(summary)) {
                return;
            }

            // update the last saved alarm state
            alarmStateSummary = summary;

            // Trigger another aggregation of all the summaries for our alarms
            alarmAggregatorGroup.triggerReAggregation();
        }
    }
}
