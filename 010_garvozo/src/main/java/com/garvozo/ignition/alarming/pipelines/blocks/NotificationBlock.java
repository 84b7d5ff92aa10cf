/*
 * Sends notifications for alarm events to the users of a roster, one user at a time, and then
 * passes each event on to the block's output block. An event enters through
 * EvaluationContext.onEvaluate. With throttling on, it is queued in the aggregator, which later
 * hands batches to handleDelivery. With throttling off, it is notified at once as a batch of one.
 * Each batch is grouped by EvaluatedRoster, and the roster is filtered to users on call right now.
 * A NotificationContextImpl then runs on the execution manager and schedules itself again after
 * each user's done or failed callback. initialize must run before any event transitions, because
 * transition reads the output block and the evaluation queue it sets.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.codahale.metrics.Timer;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.common.scripting.CalculatedRoster;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.alarming.pipelines.SingleThreadAlarmPipeline;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.DelegatePropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.ThrottlingAggregator;
import com.garvozo.ignition.gateway.alarming.AlarmExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.user.UserSourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.slf4j.MDC;

/**
 * Sends notifications to the users of a roster. The roster is given directly, by an expression, or by a script.
 */
public class NotificationBlock extends AbstractPipelineBlock implements ThrottlingAggregator.Callback<Pair<AlarmEvent, TrackingContext>> {

	/**
	 * Shared factory that ties the block's factory id to this class, so pipelines can build the
	 * block from its configuration.
	 */
	public static final PipelineBlockFactory FACTORY = new ReflectionLookupPipelineBlockFactory(
		"com.garvozo.notificationBlockFactory",
		NotificationBlock.class
	);

	/**
	 * Runs each NotificationContextImpl, once right away for the first user and then with a delay
	 * for each later user.
	 */
	private final ExecutionManager executionManager;

	/**
	 * Both fields are null until initialize runs, and both are read later from notification
	 * threads, hence volatile.
	 */
	private volatile PipelineBlock outputBlock;
	private volatile Queue<BlockEvaluationContext> evaluationQueue;
	/**
	 * Compared case-insensitively with "Direct" and "calculated"; any other value takes the same
	 * name-or-expression path as "Direct".
	 */
	private final String rosterNameType;
	/**
	 * Depending on rosterNameType this holds a roster name, an expression that yields one, or the
	 * body of a calculated-roster script.
	 */
	private final String rosterName;
	private final boolean ignoreSchedule;
	/**
	 * Compiled on the first calculated-roster evaluation and reused after that, since the script
	 * text in rosterName never changes.
	 */
	private PyCode compiled;

	private final ELParserHarness parserHarness = new ELParserHarness();

	private final boolean throttlingEnabled;
	private final ThrottlingAggregator<Pair<AlarmEvent, TrackingContext>> aggregator;

	public NotificationBlock(AlarmNotificationContext context, PropertySet configProps) {
		super(context, configProps);
		executionManager = getContext().getGatewayContext().getExecutionManager();
		rosterNameType = configProps.get(NotificationBlockProperties.ROSTER_TYPE);
		rosterName = configProps.get(NotificationBlockProperties.ON_CALL_ROSTER);
		ignoreSchedule = configProps.getNonNull(NotificationBlockProperties.IGNORE_SCHEDULE, false);

		// Defaults are off, 15000 and 60000 when the properties are unset. The aggregator is built
		// either way but only fed when throttling is on.
		throttlingEnabled = configProps.getNonNull(NotificationBlockProperties.THROTTLING_ENABLED, false);
		long throttlingDelay = configProps.getNonNull(NotificationBlockProperties.THROTTLING_DELAY, 15000L);
		long throttlingFrequency = configProps.getNonNull(NotificationBlockProperties.THROTTLING_FREQUENCY, 60000L);

		log.tracef(
			"throttlingEnabled=%s, throttlingDelay=%s, throttlingFrequency=%s",
			throttlingEnabled,
			throttlingDelay,
			throttlingFrequency
		);

		aggregator = new ThrottlingAggregator<>(throttlingDelay, throttlingFrequency, this);
	}

	/**
	 * Must be called before events are evaluated, because transition dereferences outputBlock and
	 * evaluationQueue.
	 */
	@Override
	public void initialize(
		Queue<BlockEvaluationContext> evaluationQueue,
		Map<UUID, PipelineBlock> blockMap
	) {
		this.evaluationQueue = evaluationQueue;
		outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);
	}

	@Override
	public BlockEvaluationContext newEvaluationContext(
		AlarmEvent alarmEvent,
		TrackingContext trackingContext
	) {
		return new EvaluationContext(alarmEvent, trackingContext);
	}

	/**
	 * Callback from the aggregator with a throttled batch. For example, three events whose rosters
	 * resolve to A, B and A give two sendNotification calls: A gets events 1 and 3, B gets event
	 * 2.
	 */
	@Override
	public void handleDelivery(List<Pair<AlarmEvent, TrackingContext>> items) {
		getLog().debugf("Sending notification for %d throttled events.", items.size());

		// Returning here keeps items.get(0) below from failing on an empty batch.
		if (items.isEmpty()) {
			return;
		}

		// A linked multimap keeps rosters in order of first appearance and events in arrival order
		// within each roster.
		ListMultimap<EvaluatedRoster, Pair<AlarmEvent, TrackingContext>> itemsByRoster = LinkedListMultimap.create();

		// For Direct type, the roster is evaluated once against the first event and shared by the
		// whole batch. Otherwise each event is evaluated on its own, and events whose rosters
		// compare equal fall into one group.
		if (StringUtils.equalsIgnoreCase(rosterNameType, "Direct")) {
			itemsByRoster.putAll(evaluateRoster(items.get(0).getLeft(), items.get(0).getRight()), items);
		} else {
			items.forEach(item -> itemsByRoster.put(evaluateRoster(item.getLeft(), item.getRight()), item));
		}

		itemsByRoster.asMap().forEach(this::sendNotification);
	}

	/**
	 * A throwaway EvaluationContext only carries the event and tracking context to the helper
	 * methods.
	 */
	private EvaluatedRoster evaluateRoster(AlarmEvent event, TrackingContext context) {
		EvaluationContext evalContext = new EvaluationContext(event, context);

		String name;
		List<User> users;

		if (StringUtils.equalsIgnoreCase(rosterNameType, "calculated")) {
			// Every calculated roster gets the same name "<calculated>", so grouping tells them
			// apart only by their user contents.
			name = String.format("<%s>", "calculated");
			users = getEvaluatedRosterFromScript(evalContext);
		} else {
			name = getEvaluatedRosterNameExpression(evalContext);
			users = getContext().getRosterManager().getRoster(name);
		}

		return new EvaluatedRoster(name, users);
	}

	private void sendNotification(
		EvaluatedRoster roster,
		Collection<Pair<AlarmEvent, TrackingContext>> items
	) {
		getLog().tracef("Sending notification to roster %s", roster.getName());

		// The time is read once, so every user on the roster is judged against the same instant.
		long now = System.currentTimeMillis();

		List<User> scheduledUsers;
		if (ignoreSchedule) {
			log.debugf("Ignoring user schedules for roster %s", roster.getName());
			scheduledUsers = roster.getUsers();
		} else {
			// Only include users that are currently in their scheduled on-call hours.
			scheduledUsers = roster.getUsers()
				.stream()
				.filter(user -> {
					// The first adjustment in list order that covers now decides availability
					// outright, and the user's schedule is then not consulted.
					List<ScheduleAdjustment> adjustments = user.getScheduleAdjustments();
					if (adjustments != null) {
						for (ScheduleAdjustment adjustment : adjustments) {
							if (adjustment.contains(now)) {
								return adjustment.isAvailable();
							}
						}
					}
					// With no covering adjustment, the user's named schedule is checked with the
					// gateway schedule manager.
					String schedule = user.getOrDefault(User.Schedule);
					return getContext().getGatewayContext()
						.getScheduleManager()
						.checkSchedule(schedule, now);
				})
				.toList();
		}

		// With nobody to notify, the warning tells an empty roster apart from a roster whose users
		// are all off schedule.
		if (scheduledUsers.isEmpty()) {
			if (roster.isEmpty()) {
				log.warnf(
					"Roster '%s' has no users, notification for %s alarms will go undelivered.",
					roster.getName(),
					items.size()
				);
			} else {
				log.warnf(
					"0 of %s users on roster '%s' are currently scheduled, notification for %s alarms will go undelivered.",
					roster.size(),
					roster.getName(),
					items.size()
				);
			}

			// Nobody can be notified; pass the events on to the next block.
			for (Pair<AlarmEvent, TrackingContext> item : items) {
				transition(item.getLeft(), item.getRight());
			}
			return;
		} else {
			log.tracef(
				"%s of %s users on roster '%s' are currently scheduled; will attempt notification for %s alarms.",
				scheduledUsers.size(),
				roster.size(),
				roster.getName(),
				items.size()
			);
		}

		// The constructor takes the first user at once, which needs the non-empty list guaranteed
		// by the check above.
		NotificationContextImpl notificationContext = new NotificationContextImpl(
			scheduledUsers,
			items
		);

		// The logging context of the calling thread is copied so it can be restored on the
		// execution thread; the copy may be null.
		Map<String, String> contextMap = MDC.getCopyOfContextMap();
		notificationContext.setContextMap(contextMap);

		// Only the first user is notified from here; later users are scheduled by notifyNextUser
		// from the profile callbacks.
		executionManager.executeOnce(notificationContext);
	}

	/**
	 * Transition the event out of this block.
	 *
	 * @param alarmEvent      the alarm event to transition
	 * @param trackingContext the {@link TrackingContext} associated with the alarm event
	 */
	private void transition(AlarmEvent alarmEvent, TrackingContext trackingContext) {
		// The tracking context is advanced with transition() and the new context is queued, not
		// evaluated directly, so the pipeline evaluates the next block in turn.
		BlockEvaluationContext nextEvaluationContext = outputBlock.newEvaluationContext(
			alarmEvent,
			trackingContext.transition()
		);
		evaluationQueue.add(nextEvaluationContext);
	}

	/**
	 * Any failure is logged and an empty list is returned, because calculatedRoster is only
	 * replaced when the script succeeds.
	 */
	private List<User> getEvaluatedRosterFromScript(EvaluationContext evalContext) {
		AlarmEvent alarmEvent = evalContext.getAlarmEvent();
		List<User> calculatedRoster = new ArrayList<>();
		// A missing or empty script yields an empty roster without compiling or running anything.
		if (StringUtils.isEmpty(rosterName) || CalculatedRoster.isEmpty(rosterName)) {
			return calculatedRoster;
		}

		// The configured text is appended to a fixed function header, and the code then looks up
		// the resulting function by the name calculateRoster.
		String rosterScript = CalculatedRoster.FUNCTION_DEF + rosterName;

		try {
			AlarmPipelineTagReferenceLocation refPath = AlarmPipelineTagReferenceLocation.from(
				evalContext.getTrackingContext(),
				"Calculated Roster"
			);
			// A system security context with this block's tag reference path is set for the
			// script's thread and is always removed in finally.
			SecurityContext.THREAD_LOCAL.set(
				SecurityContext.systemContext().addTagReferencePath(refPath)
			);
			String projectName = alarmEvent.getOrDefault(SingleThreadAlarmPipeline.PROJECT_NAME);
			ScriptManager manager = getContext().getGatewayContext()
				.getProjectManager()
				.getProjectScriptManager(projectName);
			// This exception is caught below, so a project without a script manager yields an
			// empty roster.
			if (manager == null) {
				throw new IllegalStateException("No script manager available");
			}
			if (compiled == null) {
				try (Timer.Context ignored = manager.beginCompileTimer()) {
					compiled = Py.compile_flags(
						rosterScript,
						"<notification-block>",
						CompileMode.exec,
						CompilerFlags.getCompilerFlags().combine(CompilerFlags.PyCF_SOURCE_IS_UTF8)
					);
				}
			}

			// Fresh locals each call; running the compiled code defines the function into them,
			// and the function is then fetched from there.
			PyStringMap locals = manager.createLocalsMap();

			manager.runCode(compiled, locals, locals);

			PyObject func = locals.get(Py.newStringOrUnicode("calculateRoster"));

			// Python event wrapper that lets the script cancel the notification
			PyAlarmEventImpl event = new ScriptableBlock.ScriptableBlockPyAlarmEventImpl(alarmEvent);
			// Pass the event object to the python function to get the roster definition.
			PyObject returnValue = func.__call__(
				new PyObject[]{ event, new CalculatedRoster.Builder() }
			);
			calculatedRoster = usersFromDictionary(returnValue);
		} catch (PyException e) {
			log.error("Unable to parse calculated roster.", e);
		} catch (Exception e) {
			log.error("Unable to evaluate calculated roster.", e);
		} finally {
			SecurityContext.THREAD_LOCAL.remove();
		}

		return calculatedRoster;
	}

	@SuppressWarnings("unchecked")
	private List<User> usersFromDictionary(PyObject list) throws Exception {
		if (!(list instanceof List)) {
			throw new IllegalArgumentException(
				String.format(
					"Found argument of type %s, needed List",
					list == null ? "null" : list.getClass()
				)
			);
		}

		List<User> users = new ArrayList<>();
		int fakeId = -1;
		UserSourceManager userSourceManager = getContext().getGatewayContext().getUserSourceManager();

		for (Object userObject : (List<?>) list) {
			if (!(userObject instanceof Map)) {
				throw new IllegalArgumentException(
					String.format(
						"Found argument of type %s, needed Dictionary",
						userObject == null ? "null" : userObject.getClass()
					)
				);
			}

			Map<?, ?> userMap = (Map<?, ?>) userObject;

			List<ContactInfo> contactInfo = new ArrayList<>();
			// Only registered contact types are read. Each is looked up by its type name, must map
			// to a list, and blank or null entries are skipped.
			for (ContactType type : userSourceManager.getRegisteredContactTypes()) {
				List<?> contacts = (List<?>) userMap.get(type.getContactType());
				if (contacts != null) {
					for (Object val : contacts) {
						if (val != null && StringUtils.isNotBlank(val.toString())) {
							contactInfo.add(new ContactInfo(type.getContactType(), val.toString()));
						}
					}
				}
			}

			// Each extraProps key becomes a contact type for its values. When a user property of
			// that name exists, the value is also set on the user; otherwise it is only logged.
			Map extraProps = (Map) userMap.get("extraProps");
			List<PropertyValue> customProps = new ArrayList<>();
			if (extraProps != null) {
				for (Object propKey : extraProps.keySet()) {
					List propValues = (List) extraProps.get(propKey);
					if (propValues != null) {
						for (Object val : propValues) {
							if (val != null) {
								contactInfo.add(new ContactInfo(String.valueOf(propKey), val.toString()));

								Property<?> property = userSourceManager.findUserProperty(propKey.toString());
								if (property != null) {
									// noinspection unchecked,rawtypes
									customProps.add(new PropertyValue((Property)property, val));
								} else {
									log.debugf(
										"Calculated roster attempted to set property '%s' on user '%s' to value '%s', but no such property exists",
										propKey,
										userMap.get(User.Username.getName()),
										val
									);
								}
							}
						}
					}
				}
			}

			BasicUser user = new BasicUser(null, String.valueOf(fakeId--), Collections.emptyList(), contactInfo);
			// String.valueOf turns a missing key into the text "null" rather than leaving the
			// attribute unset.
			user.set(User.Username, String.valueOf(userMap.get(User.Username.getName())));
			user.set(User.FirstName, String.valueOf(userMap.get(User.FirstName.getName())));
			user.set(User.LastName, String.valueOf(userMap.get(User.LastName.getName())));

			for (PropertyValue customProp : customProps) {
				user.set(customProp);
			}

			users.add(user);
		}

		return users;
	}

	/**
	 * A blank name is returned unchanged. A name that matches an existing roster is used as is.
	 * Any other text is parsed as an expression against the alarm event, and its result becomes
	 * the name. On any error, the raw configured text is returned.
	 */
	private String getEvaluatedRosterNameExpression(EvaluationContext evaluationContext) {
		String evaluatedRosterName = rosterName;
		try {
			if (StringUtils.isNotBlank(evaluatedRosterName)) {
				AlarmPipelineTagReferenceLocation refPath = AlarmPipelineTagReferenceLocation.from(
					evaluationContext.getTrackingContext(),
					"Expression Roster"
				);
				SecurityContext.THREAD_LOCAL.set(
					SecurityContext.systemContext().addTagReferencePath(refPath)
				);
				List<String> onCallRosters = getContext().getRosterManager().getRosters();
				// Existing roster names are checked first, so a plain roster name is never parsed
				// as an expression.
				if (!onCallRosters.contains(evaluatedRosterName)) {
					TagReferenceBinder tagBinder = TagReferenceBinder.newReadBinder(
						null,
						getContext().getGatewayContext().getExpressionFunctionFactory()
					);
					ExpressionParseContext parseContext = new AlarmExpressionParseContext(
						tagBinder,
						new AlarmExpressionParseContext.AlarmExpressionPropResolver(false),
						evaluationContext.getAlarmEvent(),
						getContext().getGatewayContext().getExpressionFunctionFactory()
					);

					log.trace("Evaluating roster: " + rosterName);

					// The expression is parsed and run from scratch on every evaluation, with this
					// event as its property source.
					Expression expression = parserHarness.parse(rosterName, parseContext);
					expression.connect(getContext().getGatewayContext(), null);
					expression.startup();
					QualifiedValue qualifiedValue = expression.execute();
					expression.shutdown();

					// A null result throws here; the catch below then leaves the configured text
					// as the roster name.
					evaluatedRosterName = qualifiedValue.getValue().toString();
				} else {
					log.tracef("Roster %s found in existing rosters.", rosterName);
				}
			}
		} catch (Exception e) {
			getLog().warn("Error evaluating roster name.", e);
		} finally {
			SecurityContext.THREAD_LOCAL.remove();
		}
		return evaluatedRosterName;
	}

	private class EvaluationContext extends AbstractEvaluationContext {

		public EvaluationContext(
			AlarmEvent alarmEvent,
			TrackingContext trackingContext
		) {
			// Dropout conditions default to every DropoutCondition when the block sets none.
			super(
				alarmEvent,
				trackingContext,
				getConfigProps().getNonNull(
					PipelineDescriptor.DROPOUT_CONDITIONS,
					EnumSet.allOf(DropoutCondition.class)
				)
			);
		}

		@Override
		protected void onEvaluate() {
			if (throttlingEnabled) {
				getLog().debugf("Aggregating/throttling AlarmEvent '%s'.", getAlarmEvent());
				getTrackingContext().setStatus("Throttled.");
				aggregator.processItem(Pair.of(getAlarmEvent(), getTrackingContext()));
			} else {
				getLog().debugf("Sending AlarmEvent '%s' for notification.", getAlarmEvent());
				List<Pair<AlarmEvent, TrackingContext>> pairs = new ArrayList<>(1);
				pairs.add(Pair.of(getAlarmEvent(), getTrackingContext()));
				getTrackingContext().setStatus("Notifying...");
				sendNotification(evaluateRoster(getAlarmEvent(), getTrackingContext()), pairs);
			}
		}

		@Override
		protected String getBlockName() {
			return NotificationBlock.class.getSimpleName();
		}

	}

	/**
	 * Per-batch notification state. It acts as the NotificationContext given to profiles and as
	 * the Runnable that notifies the current user. Property reads go to the block config at first,
	 * and run retargets them to profile-specific settings. Methods that touch the user or iterator
	 * are synchronized, since profile callbacks can arrive on other threads.
	 */
	private class NotificationContextImpl extends DelegatePropertySet implements NotificationContext, Runnable {

		/**
		 * Keyed by event in batch order; if a batch holds the same event twice, the later tracking
		 * context wins.
		 */
		private final Map<AlarmEvent, TrackingContext> alarmEvents = new LinkedHashMap<>();

		/**
		 * After next(), nextIndex() is the 1-based position of the current user, so the status
		 * line reads "1 of 3" for the first of three users.
		 */
		private final ListIterator<User> userIterator;
		private final int userCount;
		private User user;

		private Map<String, String> contextMap = null;

		private NotificationContextImpl(
			List<User> users,
			Collection<Pair<AlarmEvent, TrackingContext>> items
		) {
			// use block config props as delegate
			super(getConfigProps());

			this.userIterator = users.listIterator();
			this.userCount = users.size();
			this.user = userIterator.next();

			for (Pair<AlarmEvent, TrackingContext> pair : items) {
				alarmEvents.put(pair.getLeft(), pair.getRight());
			}
		}

		@Override
		public synchronized User getUser() {
			return user;
		}

		@Override
		public EnumSet<DropoutCondition> getDropoutConditions() {
			return getConfigProps().getNonNull(
				PipelineDescriptor.DROPOUT_CONDITIONS,
				EnumSet.allOf(DropoutCondition.class)
			);
		}

		@Override
		public synchronized void notificationDone() {
			notifyNextUser(true);
		}

		@Override
		public synchronized void notificationFailed(LocalizedString failureMessage) {
			notifyNextUser(false);
		}

		public void setContextMap(@Nullable Map<String, String> contextMap) {
			this.contextMap = contextMap;
		}

		public @Nullable Map<String, String> getContextMap() {
			return contextMap;
		}

		/**
		 * Delay example: with a configured 30000, a success reruns run after 30000 ms and a
		 * failure reruns at once. Negative values are clamped to 0. After the last user, every
		 * event still held is transitioned out.
		 */
		private synchronized void notifyNextUser(boolean previousNotificationSucceeded) {
			if (userIterator.hasNext()) {
				user = userIterator.next();
				long timeBetweenNotifications = getConfigProps().getNonNull(
					NotificationBlockProperties.TIME_BETWEEN_NOTIFICATIONS,
					0L
				);
				timeBetweenNotifications = Math.max(0, timeBetweenNotifications);
				// only apply interval if the last one succeeded
				timeBetweenNotifications = previousNotificationSucceeded ? timeBetweenNotifications : 0;
				executionManager.executeOnce(this, timeBetweenNotifications, TimeUnit.MILLISECONDS);
				updateStatus(
					String.format(
						"Waiting %s before notifying next user.",
						FormatUtil.formatDuration(timeBetweenNotifications)
					)
				);
				log.debugf(
					"Scheduled notification to next user for +%sms",
					timeBetweenNotifications
				);
			} else {
				for (Map.Entry<AlarmEvent, TrackingContext> entry : alarmEvents.entrySet()) {
					transition(entry.getKey(), entry.getValue());
				}
			}
		}

		@Override
		public synchronized List<AlarmEvent> getAlarmEvents() {
			return new ArrayList<>(alarmEvents.keySet());
		}

		@Override
		public synchronized void run() {
			// The context map is cleared in finally, so only the first run restores the caller's
			// logging context, and later runs hand the profile a null map.
			if (contextMap != null) {
				MDC.setContextMap(contextMap);
			}

			EnumSet<DropoutCondition> dropoutConditions = getConfigProps().getNonNull(
				PipelineDescriptor.DROPOUT_CONDITIONS,
				EnumSet.allOf(DropoutCondition.class)
			);

			// Before each user, events are checked again. Dropped or canceled events are
			// transitioned and removed, so later users are not told about them, and they are not
			// transitioned a second time after the last user.
			Iterator<AlarmEvent> eventIterator = alarmEvents.keySet().iterator();

			while (eventIterator.hasNext()) {
				AlarmEvent alarmEvent = eventIterator.next();
				log.tracef(
					"Evaluating if alarm event %s should be filtered out",
					alarmEvent.getName()
				);
				// apply delayed filtering condition
				boolean eventDropped = DropoutCondition.drop(dropoutConditions, alarmEvent);

				// one or more scripts has canceled the event
				boolean eventCanceled = alarmEvent.getNonNull(
					CommonAlarmProperties.EventCanceled,
					false
				);
				if (eventDropped || eventCanceled) {
					TrackingContext trackingContext = alarmEvents.get(alarmEvent);
					transition(alarmEvent, trackingContext);
					eventIterator.remove();
				}
			}

			// If every event has left, this returns without scheduling anyone else, so the
			// remaining users are never notified.
			if (alarmEvents.isEmpty()) {
				return;
			}

			try {
				// The profile is picked per user, and property lookups are pointed at that
				// profile's settings before it sends.
				AlarmNotificationProfile profile = profile();
				profile.setContextMap(contextMap);
				setDelegateTarget(propertySetForProfile(profile.getName()));
				updateStatus(
					String.format(
						"Notifying user '%s' (%d of %d).",
						user.get(User.Username),
						userIterator.nextIndex(),
						userCount
					)
				);

				log.tracef("Sending notification to %s", profile.getName());
				profile.sendNotification(this);
			} catch (Throwable t) {
				String message = "Uncaught Throwable during notification.";
				log.warn(message, t);
				notificationFailed(LocalizedString.createRaw(message));
			} finally {
				if (contextMap != null) {
					contextMap = null;
					MDC.clear();
				}
			}
		}

		private void updateStatus(String status) {
			for (TrackingContext trackingContext : alarmEvents.values()) {
				trackingContext.setStatus(status);
			}
		}

		/**
		 * For a profile named "Email" this reads the nested set "settingsFor_Email", using an
		 * empty set if it is absent, and layers it over the block config.
		 */
		private PropertySet propertySetForProfile(String profileName) {
			String propertyKey = "settingsFor_" + profileName;
			BasicProperty<PropertySet> property = new BasicProperty<>(
				propertyKey,
				PropertySet.class
			);
			PropertySet propertySet = getConfigProps().getOrElse(property, new BasicPropertySet());
			return ExtendedPropertySet.extend(getConfigProps(), propertySet);
		}

		private synchronized @NonNull AlarmNotificationProfile profile() {
			// The first profile, in configured order, that supports any of the user's contact
			// types is chosen. Disabled profiles are logged and skipped.
			for (AlarmNotificationProfile profile : profiles()) {
				if (ProfileStatus.DISABLED.equals(profile.getStatus())) {
					log.info(
						String.format(
							"Notification profile '%s' is disabled. "
								+ "Notifications will not be sent for alarm event.",
							profile.getName()
						)
					);
					continue;
				}

				for (ContactInfo contactInfo : user.getContactInfo()) {
					String contactType = contactInfo.getContactType();
					for (ContactType supported : profile.getSupportedContactTypes()) {
						if (supported.getContactType().equals(contactType)) {
							return profile;
						}
					}
				}
			}

			// Returns the no-op profile instead of null, so run can still hand the context to a
			// profile.
			log.warnf("No supported contact type found for %s", user.getPath());
			return AlarmNotificationProfile.NO_OP_PROFILE;
		}

		@SuppressWarnings("deprecation")
		private @NonNull List<AlarmNotificationProfile> profiles() {
			List<AlarmNotificationProfile> profiles = new ArrayList<>();

			if (getConfigProps().getOrDefault(NotificationBlockProperties.BLOCK_VERSION) == 1) {
				String profileName = getConfigProps().get(
					NotificationBlockProperties.NOTIFICATION_PROFILE
				);
				AlarmNotificationProfile profile = getContext().getAlarmNotificationManager()
					.getProfile(profileName);
				if (profile != null) {
					profiles.add(profile);
				}
			} else {
				String[] profileNames = getConfigProps().get(
					NotificationBlockProperties.NOTIFICATION_PROFILES
				);
				for (String profileName : profileNames) {
					AlarmNotificationProfile profile = getContext().getAlarmNotificationManager()
						.getProfile(profileName);
					if (profile != null) {
						profiles.add(profile);
					}
				}
			}
			return profiles;
		}
	}

	/**
	 * Wrapper to operate on a User, factoring in the actual user details, and not using Object identity
	 *
	 * @param user not null user to wrap
	 */
	private record UserComparisonWrapper(User user) {

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o instanceof UserComparisonWrapper that) {
				return Objects.equals(user.getProperties(), that.user.getProperties()) &&
					Objects.equals(user.getProfileName(), that.user.getProfileName()) &&
					Objects.equals(user.getId(), that.user.getId()) &&
					Objects.equals(user.getRoles(), that.user.getRoles()) &&
					Objects.equals(user.getContactInfo(), that.user.getContactInfo()) &&
					Objects.equals(user.getScheduleAdjustments(), that.user.getScheduleAdjustments());
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the same fields that equals compares, so the wrapper works as part of a
			// multimap key.
			return Objects.hash(
				user.getProperties(),
				user.getProfileName(),
				user.getId(),
				user.getRoles(),
				user.getContactInfo(),
				user.getScheduleAdjustments()
			);
		}
	}

	/**
	 * Multimap key for handleDelivery. Two rosters are equal when their names match and their
	 * wrapped users match in the same order.
	 */
	private static class EvaluatedRoster {

		private final String name;

		private final List<UserComparisonWrapper> wrappers;

		public EvaluatedRoster(String name, List<User> users) {
			this.name = name;
			// The stream's toList gives an unmodifiable list, so the key cannot change after it is
			// stored in the multimap.
			wrappers = users.stream().map(UserComparisonWrapper::new).toList();
		}

		public String getName() {
			return name;
		}

		public List<User> getUsers() {
			return wrappers.stream().map(wrapper -> wrapper.user).toList();
		}

		public int size() {
			return wrappers.size();
		}

		public boolean isEmpty() {
			return wrappers.isEmpty();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o instanceof EvaluatedRoster roster) {
				return Objects.equals(name, roster.name) && Objects.equals(
					wrappers,
					roster.wrappers
				);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, wrappers);
		}
	}

}
