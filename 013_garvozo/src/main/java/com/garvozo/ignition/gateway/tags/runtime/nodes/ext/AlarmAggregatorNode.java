/*
 * Exposes one field of an alarm summary for a tag path as a subscribable node. The static
 * properties name the fields that can be selected, and nodeToSummaryMap maps each one to the
 * getter that reads it from an AlarmStateSummary. Setting a subscription registers a consumer with
 * the AlarmAggregator for the tag's provider and path. Every summary that consumer receives is
 * reduced to the selected field and pushed to the subscription as a new value. Setting a null
 * subscription unregisters the most recent consumer. isAlarmAggregatorNode lets callers check
 * whether a property is one of these fields before building a node for it.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import static java.util.Map.entry;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.alarming.AlarmAggregator;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.SubscriptionMonitor;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class AlarmAggregatorNode implements Node {
    /* Properties */
    public static final Property<Integer> ActiveCountCritical = new BasicProperty<>("activeCountCritical", Integer.class);
    public static final Property<Integer> ActiveCountHigh = new BasicProperty<>("activeCountHigh", Integer.class);
    public static final Property<Integer> ActiveCountMedium = new BasicProperty<>("activeCountMedium", Integer.class);
    public static final Property<Integer> ActiveCountLow = new BasicProperty<>("activeCountLow", Integer.class);
    public static final Property<Integer> ActiveCountDiagnostic = new BasicProperty<>("activeCountDiagnostic", Integer.class);
    public static final Property<Integer> UnackCountCritical = new BasicProperty<>("unackCountCritical", Integer.class);
    public static final Property<Integer> UnackCountHigh = new BasicProperty<>("unackCountHigh", Integer.class);
    public static final Property<Integer> UnackCountMedium = new BasicProperty<>("unackCountMedium", Integer.class);
    public static final Property<Integer> UnackCountLow = new BasicProperty<>("unackCountLow", Integer.class);
    public static final Property<Integer> UnackCountDiagnostic = new BasicProperty<>("unackCountDiagnostic", Integer.class);
    public static final Property<Boolean> HasActiveUnackedCritical = new BasicProperty<>("hasActiveUnackedCritical", Boolean.class);
    public static final Property<Boolean> HasActiveUnackedHigh = new BasicProperty<>("hasActiveUnackedHigh", Boolean.class);
    public static final Property<Boolean> HasActiveUnackedMedium = new BasicProperty<>("hasActiveUnackedMedium", Boolean.class);
    public static final Property<Boolean> HasActiveUnackedLow = new BasicProperty<>("hasActiveUnackedLow", Boolean.class);
    public static final Property<Boolean> HasActiveUnackedDiagnostic = new BasicProperty<>("hasActiveUnackedDiagnostic", Boolean.class);
    public static final Property<Integer> ActiveAckCount = new BasicProperty<>("activeAckCount", Integer.class);
    public static final Property<Integer> ActiveUnackCount = new BasicProperty<>("activeUnackCount", Integer.class);
    public static final Property<Integer> ClearUnackCount = new BasicProperty<>("clearUnackCount", Integer.class);
    public static final Property<Boolean> HasActive = new BasicProperty<>("hasActive", Boolean.class);
    public static final Property<Boolean> HasUnacknowledged = new BasicProperty<>("hasUnacknowledged", Boolean.class);
    public static final Property<String> HighestAckedName = new BasicProperty<>("highestAckedName", String.class);
    public static final Property<AlarmPriority> HighestAckedPriority = new BasicProperty<>("highestAckedPriority", AlarmPriority.class);
    public static final Property<String> HighestActiveName = new BasicProperty<>("highestActiveName", String.class);
    public static final Property<AlarmPriority> HighestActivePriority = new BasicProperty<>("highestActivePriority", AlarmPriority.class);
    public static final Property<String> HighestUnackedName = new BasicProperty<>("highestUnackedName", String.class);
    public static final Property<AlarmPriority> HighestUnackedPriority = new BasicProperty<>("highestUnackedPriority", AlarmPriority.class);
    public static final Property<Date> LastActiveTime = new BasicProperty<>("lastActiveTime", Date.class);
    public static final Property<Integer> ShelvedCount = new BasicProperty<>("shelvedCount", Integer.class);

    /**
     * The same table is built for every instance, with one getter per property. Map.ofEntries
     * throws on duplicate keys, so each property can appear only once.
     */
    private final Map<Property<?>, Function<AlarmStateSummary, ?>> nodeToSummaryMap = Map.ofEntries(
        entry(ActiveCountCritical, AlarmStateSummary::getActiveCountCritical),
        entry(ActiveCountHigh, AlarmStateSummary::getActiveCountHigh),
        entry(ActiveCountMedium, AlarmStateSummary::getActiveCountMedium),
        entry(ActiveCountLow, AlarmStateSummary::getActiveCountLow),
        entry(ActiveCountDiagnostic, AlarmStateSummary::getActiveCountDiagnostic),
        entry(UnackCountCritical, AlarmStateSummary::getUnackCountCritical),
        entry(UnackCountHigh, AlarmStateSummary::getUnackCountHigh),
        entry(UnackCountMedium, AlarmStateSummary::getUnackCountMedium),
        entry(UnackCountLow, AlarmStateSummary::getUnackCountLow),
        entry(UnackCountDiagnostic, AlarmStateSummary::getUnackCountDiagnostic),
        entry(HasActiveUnackedCritical, AlarmStateSummary::hasActiveUnackedCritical),
        entry(HasActiveUnackedHigh, AlarmStateSummary::hasActiveUnackedHigh),
        entry(HasActiveUnackedMedium, AlarmStateSummary::hasActiveUnackedMedium),
        entry(HasActiveUnackedLow, AlarmStateSummary::hasActiveUnackedLow),
        entry(HasActiveUnackedDiagnostic, AlarmStateSummary::hasActiveUnackedDiagnostic),
        entry(ActiveAckCount, AlarmStateSummary::getActiveAcked),
        entry(ActiveUnackCount, AlarmStateSummary::getActiveUnacked),
        entry(ClearUnackCount, AlarmStateSummary::getClearedUnacked),
        entry(HasActive, AlarmStateSummary::hasActive),
        entry(HasUnacknowledged, AlarmStateSummary::hasUnacknowledged),
        entry(HighestAckedName, AlarmStateSummary::getHighestAckedName),
        entry(HighestAckedPriority, AlarmStateSummary::getHighestAcked),
        entry(HighestActiveName, AlarmStateSummary::getHighestActiveName),
        entry(HighestActivePriority, AlarmStateSummary::getHighestActivePriority),
        entry(HighestUnackedName, AlarmStateSummary::getHighestUnackedName),
        entry(HighestUnackedPriority, AlarmStateSummary::getHighestUnacked),
        entry(LastActiveTime, s -> s.getMostRecentActiveTime() == null ? null : new Date(s.getMostRecentActiveTime())),
        entry(ShelvedCount, AlarmStateSummary::getShelvedCount)
    );

    /**
     * Holds the same 28 properties as the keys of nodeToSummaryMap. isAlarmAggregatorNode checks
     * this set, so a property added to one must also be added to the other.
     */
    public static final Set<Property<?>> ALARM_AGGREGATOR_PROPERTIES = new HashSet<>(
        Arrays.asList(
            ActiveCountCritical,
            ActiveCountHigh,
            ActiveCountMedium,
            ActiveCountLow,
            ActiveCountDiagnostic,
            UnackCountCritical,
            UnackCountHigh,
            UnackCountMedium,
            UnackCountLow,
            UnackCountDiagnostic,
            HasActiveUnackedCritical,
            HasActiveUnackedHigh,
            HasActiveUnackedMedium,
            HasActiveUnackedLow,
            HasActiveUnackedDiagnostic,
            ActiveAckCount,
            ActiveUnackCount,
            ClearUnackCount,
            HasActive,
            HasUnacknowledged,
            HighestAckedName,
            HighestAckedPriority,
            HighestActiveName,
            HighestActivePriority,
            HighestUnackedName,
            HighestUnackedPriority,
            LastActiveTime,
            ShelvedCount
        )
    );


    private final AlarmAggregator alarmAggregator;
    private final TagPath path;
    /**
     * Precondition: must be one of the 28 keys of nodeToSummaryMap. For any other property
     * getOrDefault returns null, and the first delivered summary fails with a
     * NullPointerException.
     */
    private final Property<?> alarmAggregatorType;
    /**
     * Replaced on each non-null subscription; the unsubscribe branch removes whichever consumer
     * was stored last.
     */
    private Consumer<AlarmStateSummary> subscriber;
    private final SubscriptionMonitor subscriptionMonitor;

    public AlarmAggregatorNode(
        AlarmManager alarmManager,
        TagPath tagPath,
        Property<?> alarmAggregatorType,
        SubscriptionMonitor subscriptionMonitor
    ) {
        // The aggregator is fetched once here and reused for every subscribe and unsubscribe.
        this.alarmAggregator = alarmManager.getAlarmAggregator();
        this.path = tagPath;
        this.alarmAggregatorType = alarmAggregatorType;
        this.subscriptionMonitor = subscriptionMonitor;
    }

    @Override
    public void setSubscription(@Nullable NodeSubscription subscription) {
        // The monitor is updated first, for both null and non-null subscriptions.
        subscriptionMonitor.setSubscription(subscription);
        if (subscription != null) {
            // The new consumer is stored before registering so a later null subscription can
            // unregister it.
            subscriber = createSubscriber(subscription);
            alarmAggregator.subscribe(getSubscriptionPath(), subscriber);
        } else {
            alarmAggregator.unsubscribe(null, subscriber);
        }
    }

    private Consumer<AlarmStateSummary> createSubscriber(NodeSubscription subscription) {
        // Each summary is wrapped as a plain value; no quality or timestamp is passed in this
        // call.
        return summary -> subscription.valueChanged(new BasicQualifiedValue(getValueForAggregatorType(summary)));
    }

    private Object getValueForAggregatorType(AlarmStateSummary summary) {
        // For example, with ActiveCountHigh selected, each summary yields its getActiveCountHigh
        // result.
        return nodeToSummaryMap.getOrDefault(alarmAggregatorType, null).apply(summary);
    }

    @Override
    public void setLeased(boolean value) {
        // Leases are not used for this node type.
    }

    public static boolean isAlarmAggregatorNode(Property<?> property) {
        return ALARM_AGGREGATOR_PROPERTIES.contains(property);
    }

    private QualifiedPath getSubscriptionPath() {
        // The tag path's source becomes the provider of the subscription path.
        QualifiedPath.Builder builder = new QualifiedPath.Builder().setProvider(path.getSource());
        // A zero-length path produces a provider-only path with no tag part.
        if (path.getPathLength() != 0) {
            builder.setTag(path.toStringPartial());
        }
        return builder.build();
    }
}
