/*
 * Publishes a tag's alarm summary as a set of read-only runtime properties that can be subscribed
 * to. Each property carries a function that pulls its value from an AlarmStateSummary. updateState
 * stores the latest summary and fires every subscription, after which getPropertyValue resolves a
 * requested property by lower-cased name and applies its function to that summary. Legacy alarm
 * tag properties are redirected to these through path remappers, which registerLegacyRemappers
 * must install in the shared property directory.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.alarming;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.sqltags.model.TagProp;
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
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AlarmRuntimeProps extends AbstractNodePropertyManager {

	private static final LoggerEx LOGGER = TagLoggers.EXEC_SUBSCRIPTIONS.createSubLogger("alarms");
	/**
	 * Counts default to 0 and flags to FALSE; the priority, name and time properties below default
	 * to null.
	 */
	public static final AlarmRuntimeProp<Integer> ActiveAckCount = new AlarmRuntimeProp<>("activeAckCount", Integer.class, 0, AlarmStateSummary::getActiveAcked);
	public static final AlarmRuntimeProp<Integer> ActiveUnackCount = new AlarmRuntimeProp<>("activeUnackCount", Integer.class, 0, AlarmStateSummary::getActiveUnacked);
	public static final AlarmRuntimeProp<Integer> ClearUnackCount = new AlarmRuntimeProp<>("clearUnackCount", Integer.class, 0, AlarmStateSummary::getClearedUnacked);
	public static final AlarmRuntimeProp<Integer> ShelvedCount = new AlarmRuntimeProp<>("shelvedCount", Integer.class, 0, AlarmStateSummary::getShelvedCount);
	public static final AlarmRuntimeProp<Boolean> HasActive = new AlarmRuntimeProp<>("hasActive", Boolean.class, Boolean.FALSE, AlarmStateSummary::hasActive);
	public static final AlarmRuntimeProp<Boolean> HasUnacknowledged = new AlarmRuntimeProp<>("hasUnacknowledged", Boolean.class, Boolean.FALSE, AlarmStateSummary::hasUnacknowledged);
	/**
	 * Inverts hasUnacknowledged for the legacy acknowledged flag; the leading underscore keeps it
	 * out of getPublishedProperties while it can still be resolved by name.
	 */
	public static final AlarmRuntimeProp<Boolean> LegacyIsAcked = new AlarmRuntimeProp<>("_isAcked", Boolean.class, Boolean.FALSE, s -> !s.hasUnacknowledged());
	/**
	 * Priorities are exposed as their integer value; unwrapPriority maps a null priority to null
	 * rather than failing.
	 */
	public static final AlarmRuntimeProp<Integer> HighestUnackedPriority = new AlarmRuntimeProp<>("highestUnackedPriority", Integer.class, null, unwrapPriority(AlarmStateSummary::getHighestUnacked));
	public static final AlarmRuntimeProp<Integer> HighestAckedPriority = new AlarmRuntimeProp<>("highestAckedPriority", Integer.class, null, unwrapPriority(AlarmStateSummary::getHighestAcked));
	public static final AlarmRuntimeProp<Integer> HighestActivePriority = new AlarmRuntimeProp<>("highestActivePriority", Integer.class, null, unwrapPriority(AlarmStateSummary::getHighestActivePriority));
	public static final AlarmRuntimeProp<String> HighestUnackedName = new AlarmRuntimeProp<>("highestUnackedName", String.class, null, AlarmStateSummary::getHighestUnackedName);
	public static final AlarmRuntimeProp<String> HighestAckedName = new AlarmRuntimeProp<>("highestAckedName", String.class, null, AlarmStateSummary::getHighestAckedName);
	public static final AlarmRuntimeProp<String> HighestActiveName = new AlarmRuntimeProp<>("highestActiveName", String.class, null, AlarmStateSummary::getHighestActiveName);
	/**
	 * Converts the most recent active time to a Date, leaving null when no time is reported.
	 */
	public static final AlarmRuntimeProp<Date> LastActiveTime = new AlarmRuntimeProp<>("lastActiveTime", Date.class, null, s -> s.getMostRecentActiveTime() == null ? null : new Date(s.getMostRecentActiveTime()));

	/**
	 * Keys are lower-cased names, which makes lookups in contains and getPropertyValue
	 * case-insensitive.
	 */
	public static final Map<String, AlarmRuntimeProp<?>> PROPERTIES = new HashMap<>();

	static {
		// Runs after the constants above are initialized, since static initializers execute in
		// source order; stores each property returned by PropertyUtils.values for this class under
		// its lower-cased name.
		Arrays.stream(PropertyUtils.values(AlarmRuntimeProps.class, AlarmRuntimeProp.class)).forEach((p) -> PROPERTIES.put(p.getName().toLowerCase(), p));
	}

	public static void registerLegacyRemappers() {

		TagPropertyDirectory d = TagPropertyDirectory.getInstance();

		// Each legacy property is redirected to the modern one under the tag's alarms child; for
		// example, the legacy active flag becomes the hasActive property there.
		d.registerRemapper(TagProp.AlarmActiveAckCount, new AlertStatusRemapper(ActiveAckCount));
		d.registerRemapper(TagProp.AlarmActiveUnackCount, new AlertStatusRemapper(ActiveUnackCount));
		d.registerRemapper(TagProp.AlarmClearUnackCount, new AlertStatusRemapper(ClearUnackCount));
		d.registerRemapper(TagProp.AlarmShelvedCount, new AlertStatusRemapper(ShelvedCount));

		d.registerRemapper(TagProp.AlertActive, new AlertStatusRemapper(HasActive));
		d.registerRemapper(TagProp.AlertAcknowledged, new AlertStatusRemapper(LegacyIsAcked));
		d.registerRemapper(TagProp.AlarmHighestAckName, new AlertStatusRemapper(HighestAckedName));
		d.registerRemapper(
				TagProp.AlarmHighestAckPriority, new AlertStatusRemapper(HighestAckedPriority));

		d.registerRemapper(TagProp.AlarmHighestUnackName, new AlertStatusRemapper(HighestUnackedName));
		d.registerRemapper(
				TagProp.AlarmHighestUnackPriority, new AlertStatusRemapper(HighestUnackedPriority));

		d.registerRemapper(TagProp.AlertCurrentSeverity, new AlertStatusRemapper(HighestActivePriority));
		// Ehh, not really a state, but represents something
		d.registerRemapper(TagProp.AlertCurrentState, new AlertStatusRemapper(HighestActiveName));

		d.registerRemapper(TagProp.AlertActiveTime, new AlertStatusRemapper(LastActiveTime));

		// Here the old name is registered as an alias of the alarm evaluation enabled property
		// instead of being remapped.
		d.registerAlias(TagProp.AlertExecEnabled.getName(), WellKnownTagProps.AlarmEvalEnabled.getName());
	}

	/**
	 * Null until the first updateState, and while it is null getPropertyValue returns null for
	 * every property.
	 */
	AlarmStateSummary currentState = null;

	@Override
	public boolean contains(Property<?> prop) {
		return PROPERTIES.containsKey(prop.getName().toLowerCase());
	}

	@Override
	protected LoggerEx getLogger() {
		return LOGGER;
	}

	private static Function<AlarmStateSummary, Integer> unwrapPriority(
			Function<AlarmStateSummary, AlarmPriority> fx) {
		return alarmStateSummary -> {
			AlarmPriority priority = fx.apply(alarmStateSummary);
            if(priority!=null){
                return priority.getIntValue();
            }
            else {
                return null;
            }
		};
	}

	/**
	 * Replaces the summary before firing so subscribers read the new state.
	 */
	public void updateState(AlarmStateSummary newState) {
		currentState = newState;
		fireAllSubscriptions();
	}

	@Override
	protected Collection<? extends Property<?>> getPublishedProperties() {
		// Names starting with an underscore are filtered out, so among the properties above only
		// the legacy acknowledged flag is hidden.
		return PROPERTIES.values().stream()
				.filter(p -> !p.getName().startsWith("_"))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	@Override
	protected Property<?> getDefaultSubscriptionProp() {
		return null;
	}

	/**
	 * @param prop Property definition instance that the caller will recast this value into.
	 * @return The resolved value, probably entirely unchecked.
	 * @throws PropertyNotFoundException
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {

		// Returns null when no summary has arrived, when the property is null or when its name is
		// not one of these; otherwise the producer is applied to the current summary. The
		// unchecked cast relies on the caller's property having the same value type as the stored
		// one.
		AlarmRuntimeProp<T> p =
				(AlarmRuntimeProp<T>)
						(currentState == null || prop == null
								? null
								: PROPERTIES.get(prop.getName().toLowerCase()));
		if (p == null) {
			return null;
		}
		return p.getValue(currentState);
	}

	@Override
	public void subscribe(Property<?> prop, NodeSubscription sub) {
		// Every subscriber is wrapped in a ChangeTrackingNodeSubscription with false before being
		// registered with the base class.
		super.subscribe(prop, new ChangeTrackingNodeSubscription(sub, false));
	}

	protected static class AlarmRuntimeProp<T> extends BasicProperty<T> {
		Function<AlarmStateSummary, T> producer;

		public AlarmRuntimeProp(
				String id, Class<T> clazz, T defaultValue, Function<AlarmStateSummary, T> producer) {
			super(id, clazz, defaultValue);
			this.producer = producer;
		}

		public T getValue(AlarmStateSummary state) {
			return producer.apply(state);
		}
	}

	protected static class AlertStatusRemapper implements Function<TagPath, TagPath> {

		Property<?> modern;

		public AlertStatusRemapper(Property<?> modern) {
			this.modern = modern;
		}

		@Override
		public TagPath apply(TagPath path) {
			// Turns a legacy path into the tag's alarms child path, addressed with a new
			// BasicProperty copied from the modern property.
			return path.getChildPath("alarms")
					.getChildPath(new BasicProperty((Property) modern));
		}
	}
}
