package com.garvozo.ignition.gateway.tags.actors.factories.alarming;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.AbstractNodePropertyManager;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AlarmRuntimeProps extends AbstractNodePropertyManager {

    private static final LoggerEx LOGGER = TagLoggers.EXEC_SUBSCRIPTIONS.createSubLogger("alarms");

    // alarm stats, exposed as actual properties for lookup, with defaults

    /**
     * # of acknowledged alarms that are currently active
     */
    public static final AlarmRuntimeProp<Integer> ActiveAckCount = new AlarmRuntimeProp<>(
        "activeAckCount", Integer.class, 0, AlarmStateSummary::getActiveAcked
    );

    /**
     * # of unacknowledged alarms that are currently active
     */
    public static final AlarmRuntimeProp<Integer> ActiveUnackCount = new AlarmRuntimeProp<>(
        "activeUnackCount", Integer.class, 0, AlarmStateSummary::getActiveUnacked
    );

    /**
     * # of cleared, unacknowledged alarms
     */
    public static final AlarmRuntimeProp<Integer> ClearUnackCount = new AlarmRuntimeProp<>(
        "clearUnackCount", Integer.class, 0, AlarmStateSummary::getClearedUnacked
    );

    /**
     * # of shelved alarms
     */
    public static final AlarmRuntimeProp<Integer> ShelvedCount = new AlarmRuntimeProp<>(
        "shelvedCount", Integer.class, 0, AlarmStateSummary::getShelvedCount
    );

    /**
     * If any actives exist for this event source
     */
    public static final AlarmRuntimeProp<Boolean> HasActive = new AlarmRuntimeProp<>(
        "hasActive", Boolean.class, Boolean.FALSE, AlarmStateSummary::hasActive
    );

    /**
     * If any unacknowledged alarms exist for this event source
     */
    public static final AlarmRuntimeProp<Boolean> HasUnacknowledged = new AlarmRuntimeProp<>(
        "hasUnacknowledged", Boolean.class, Boolean.FALSE, AlarmStateSummary::hasUnacknowledged
    );

    // intentionally not exposed in browse
    public static final AlarmRuntimeProp<Boolean> LegacyIsAcked = new AlarmRuntimeProp<>(
        "_isAcked", Boolean.class, Boolean.FALSE, s -> !s.hasUnacknowledged()
    );

    /**
     * Priority value of the unacked alarm with the highest priority, or null if there is none
     */
    public static final AlarmRuntimeProp<Integer> HighestUnackedPriority = new AlarmRuntimeProp<>(
        "highestUnackedPriority", Integer.class, null, unwrapPriority(AlarmStateSummary::getHighestUnacked)
    );

    /**
     * Priority value of the acked alarm with the highest priority, or null if there is none
     */
    public static final AlarmRuntimeProp<Integer> HighestAckedPriority = new AlarmRuntimeProp<>(
        "highestAckedPriority", Integer.class, null, unwrapPriority(AlarmStateSummary::getHighestAcked)
    );

    /**
     * Priority value of the active alarm with highest priority, or null if there is none
     */
    public static final AlarmRuntimeProp<Integer> HighestActivePriority = new AlarmRuntimeProp<>(
        "highestActivePriority", Integer.class, null, unwrapPriority(AlarmStateSummary::getHighestActivePriority)
    );

    /**
     * Name of the unack alarm with the highest priority
     */
    public static final AlarmRuntimeProp<String> HighestUnackedName = new AlarmRuntimeProp<>(
        "highestUnackedName", String.class, null, AlarmStateSummary::getHighestUnackedName
    );

    /**
     * Name of the ack alarm with the highest priority
     */
    public static final AlarmRuntimeProp<String> HighestAckedName = new AlarmRuntimeProp<>(
        "highestAckedName", String.class, null, AlarmStateSummary::getHighestAckedName
    );

    /**
     * Name of the active alarm with the highest priority
     */
    public static final AlarmRuntimeProp<String> HighestActiveName = new AlarmRuntimeProp<>(
        "highestActiveName", String.class, null, AlarmStateSummary::getHighestActiveName
    );

    /**
     * Time of the most recently active alarm, or null if none is known.
     */
    public static final AlarmRuntimeProp<Date> LastActiveTime = new AlarmRuntimeProp<>(
        "lastActiveTime", Date.class, null, s -> s.getMostRecentActiveTime() == null ? null : new Date(s.getMostRecentActiveTime())
    );

    // in this case, the key and name are the same, but lowercased
    public final static Map<String, AlarmRuntimeProp<?>> PROPERTIES = new HashMap<>();
    static {
        // Collects every AlarmRuntimeProp constant of this class, keyed by its lowercased name,
        // e.g. "activeAckCount" becomes "activeackcount"; lookups elsewhere lowercase too, so
        // matching is case-insensitive.
        Arrays.stream(
            PropertyUtils.values(AlarmRuntimeProps.class, AlarmRuntimeProp.class)
        ).forEach(p -> PROPERTIES.put(p.getName().toLowerCase(), p));
    }


    public static void registerLegacyRemappers() {
        TagPropertyDirectory d = TagPropertyDirectory.getInstance();
        // Each legacy TagProp is redirected to the matching property under the tag's "alarms"
        // child, so old paths keep resolving.
        d.registerRemapper(TagProp.AlarmActiveAckCount, new AlertStatusRemapper(ActiveAckCount));
        d.registerRemapper(TagProp.AlarmActiveUnackCount, new AlertStatusRemapper(ActiveUnackCount));
        d.registerRemapper(TagProp.AlarmClearUnackCount, new AlertStatusRemapper(ClearUnackCount));
        d.registerRemapper(TagProp.AlarmShelvedCount, new AlertStatusRemapper(ShelvedCount));
        d.registerRemapper(TagProp.AlertActive, new AlertStatusRemapper(HasActive));
        // The legacy acknowledged flag maps to _isAcked, the inverse of hasUnacknowledged, which
        // is left out of published properties by its leading underscore.
        d.registerRemapper(TagProp.AlertAcknowledged, new AlertStatusRemapper(LegacyIsAcked));
        d.registerRemapper(TagProp.AlarmHighestAckName, new AlertStatusRemapper(HighestAckedName));
        d.registerRemapper(TagProp.AlarmHighestAckPriority, new AlertStatusRemapper(HighestAckedPriority));
        d.registerRemapper(TagProp.AlarmHighestUnackName, new AlertStatusRemapper(HighestUnackedName));
        d.registerRemapper(TagProp.AlarmHighestUnackPriority, new AlertStatusRemapper(HighestUnackedPriority));
        // Legacy severity and state map to the highest active alarm's priority and name.
        d.registerRemapper(TagProp.AlertCurrentSeverity, new AlertStatusRemapper(HighestActivePriority));
        d.registerRemapper(TagProp.AlertCurrentState, new AlertStatusRemapper(HighestActiveName));
        d.registerRemapper(TagProp.AlertActiveTime, new AlertStatusRemapper(LastActiveTime));

        // register an alias to map TagProp.AlertExecEnabled to WellKnownTagProps.AlarmEvalEnabled
        d.registerAlias(TagProp.AlertExecEnabled.getName(), WellKnownTagProps.AlarmEvalEnabled.getName());
    }


    public boolean contains(Property<?> prop) {
        // Membership is by lowercased name, so any Property whose name matches one of these, in
        // any case, counts.
        return PROPERTIES.containsKey(prop.getName().toLowerCase());
    }

    protected LoggerEx getLogger() {
        return LOGGER;
    }

    /**
     * Stays null until the first updateState call; until then getPropertyValue returns null for
     * every property.
     */
    AlarmStateSummary currentState = null;

    private static Function<AlarmStateSummary, Integer> unwrapPriority(Function<AlarmStateSummary, AlarmPriority> fx) {
        return (alarmStateSummary) -> {
            AlarmPriority priority = fx.apply(alarmStateSummary);
            // Priority is reported as its integer value; with no alarm in that category the
            // property value is null.
            if (priority != null) return priority.getIntValue();
            return null;
        };
    }

    /**
     * Every update notifies all subscriptions; the change-tracking wrapper added in subscribe
     * holds back those whose value did not change.
     */
    public void updateState(AlarmStateSummary newState) {
        this.currentState = newState;
        this.fireAllSubscriptions();
    }

    /**
     * Get the set of all published properties for this class, excluding those whose names start with an underscore.
     */
    protected Collection<? extends Property<?>> getPublishedProperties() {
        // Names starting with "_" are internal aliases such as _isAcked and stay hidden from the
        // published set.
        return PROPERTIES.values().stream()
            .filter(p -> !p.getName().startsWith("_"))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset) {
        // Reports Good without adding any results, so browsing this manager lists nothing.
        return QualityCode.Good;
    }

    protected Property<?> getDefaultSubscriptionProp() {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // Unknown property names, a null property and a missing state all give null rather than
        // PropertyNotFoundException.
        AlarmRuntimeProp p = currentState != null && prop != null ? PROPERTIES.get(prop.getName().toLowerCase()) : null;
        if (p == null) return null;
        // Unchecked cast: the caller's Property type must match the producer's result type, e.g.
        // Integer for activeAckCount.
        return (T) p.getValue(currentState);
    }

    @Override
    public void subscribe(Property<?> prop, NodeSubscription sub) {
        // Wrap the subscription so we won't notify subscriptions 
        // when the value doesn't actually change
        ChangeTrackingNodeSubscription newSub = new ChangeTrackingNodeSubscription(sub,false);
        super.subscribe(prop, newSub);
    }


    public static class AlarmRuntimeProp<T> extends BasicProperty<T> {

        Function<AlarmStateSummary, T> producer;
        /**
         * The default value is passed to the base property; the producer supplies the live value
         * from a state summary.
         */
        public AlarmRuntimeProp(String id, Class<T> clazz, T defaultValue, Function<AlarmStateSummary, T> producer) {
            super(id, clazz, defaultValue);
            this.producer = producer;
        }

        public T getValue(AlarmStateSummary state) {
            return this.producer.apply(state);
        }

    }

    /**
     * Map a legacy TagProp path to the equivalent alarms property under a host tag.
     */
    protected static class AlertStatusRemapper implements Function<TagPath, TagPath> {

        Property<?> modern;

        public AlertStatusRemapper(Property<?> modern) {
            this.modern = modern;
        }

        @Override
        public TagPath apply(TagPath path) {
            // For example, a legacy path for AlarmActiveAckCount on a tag becomes that tag's path
            // plus "alarms" plus "activeAckCount".
            return path.getChildPath("alarms").getChildPath(new BasicProperty(this.modern));
        }
    }

}
