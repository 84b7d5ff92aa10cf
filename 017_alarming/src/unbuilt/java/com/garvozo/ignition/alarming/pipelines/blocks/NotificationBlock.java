/*
 * Runs the notification step of an alarm pipeline: for each alarm event it works out a roster of
 * users, keeps those currently scheduled, and notifies them one after another through a configured
 * notification profile. Events enter through EvaluationContext.onEvaluate. From there they go to
 * sendNotification either at once or in batches that the ThrottlingAggregator hands back through
 * handleDelivery. sendNotification either moves the events on to the output block, when nobody can
 * be reached, or starts a NotificationContextImpl on the execution manager. That context handles
 * one user per run and reschedules itself after each done or failed callback. When the users run
 * out, it moves every remaining event on, so initialize must have stored the output block and
 * queue before any event arrives.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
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
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.ThrottlingAggregator;
import com.garvozo.ignition.gateway.alarming.AlarmExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.slf4j.MDC;

/**
 * Notification block for the alarm pipelines
 */
public class NotificationBlock extends AbstractPipelineBlock
        implements ThrottlingAggregator.Callback<Pair<AlarmEvent, TrackingContext>> {

    /**
     * Factory the pipeline uses to create instances of this block, registered under the given
     * identifier for this class.
     */
    public static final PipelineBlockFactory FACTORY =
            new ReflectionLookupPipelineBlockFactory("com.garvozo.notificationBlockFactory", NotificationBlock.class);

    /**
     * Field initializers run after the super constructor returns, so getContext() is already set
     * here; this manager runs each notification run and schedules the delayed run for the next
     * user.
     */
    private final ExecutionManager executionManager = getContext().getGatewayContext().getExecutionManager();

    /**
     * Both volatile fields stay null until initialize runs, and they are read later from
     * execution-manager threads inside transition.
     */
    private volatile PipelineBlock outputBlock;
    private volatile Queue<BlockEvaluationContext> evaluationQueue;
    /**
     * A value of "calculated", compared without case, makes rosterName a script body; any other
     * value makes rosterName a roster name or an expression that yields one.
     */
    private final String rosterNameType;
    private final String rosterName;
    /**
     * Compiled from rosterName the first time a calculated roster is needed and reused for every
     * later event; rosterName is final, so the compiled code always matches it.
     */
    private PyCode compiled;

    /**
     * The aggregator is built even when throttling is off, but onEvaluate only feeds it when
     * throttlingEnabled is true.
     */
    private final boolean throttlingEnabled;
    private final ThrottlingAggregator<Pair<AlarmEvent, TrackingContext>> aggregator;

    // parser that will always be available
    private final ELParserHarness parserHarness = new ELParserHarness();

    /**
     * Reads the roster settings and the throttling settings, with defaults of a 15000 ms delay and
     * a 60000 ms frequency, and registers this block as the aggregator's callback so batches come
     * back through handleDelivery.
     */
    public NotificationBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);

        rosterNameType = configProps.get(NotificationBlockProperties.ROSTER_TYPE);
        rosterName = configProps.get(NotificationBlockProperties.ON_CALL_ROSTER);

        throttlingEnabled = configProps.getNonNull(NotificationBlockProperties.THROTTLING_ENABLED, Boolean.FALSE);
        final long throttlingDelay = configProps.getNonNull(NotificationBlockProperties.THROTTLING_DELAY, 15000L);
        final long throttlingFrequency = configProps.getNonNull(NotificationBlockProperties.THROTTLING_FREQUENCY, 60000L);
        log.tracef("throttlingEnabled=%s, throttlingDelay=%s, throttlingFrequency=%s",
                    throttlingEnabled, throttlingDelay, throttlingFrequency);
        aggregator = new ThrottlingAggregator<Pair<AlarmEvent, TrackingContext>>(throttlingDelay, throttlingFrequency, this);
    }

    /**
     * Called before evaluation starts; it stores the shared queue and looks up the block that
     * events are passed to after notification.
     */
    @Override
    public void initialize(Queue<BlockEvaluationContext> evaluationQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evaluationQueue = evaluationQueue;
        outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
        return new EvaluationContext(alarmEvent, trackingContext);
    }

    /**
     * Aggregator callback: the whole batch goes into one notification run, so each user gets one
     * notification covering every event in the list rather than one per event.
     */
    @Override
    public void handleDelivery(List<Pair<AlarmEvent, TrackingContext>> items) {
        getLog().debugf("Sending notification for %d throttled events.", items.size());

        // the first event's context is used to resolve the roster for all of the events
        Pair<AlarmEvent, TrackingContext> pair = items.get(0);
        sendNotification(items, new EvaluationContext(pair.getLeft(), pair.getRight()));
    }

    /**
     * Resolves the roster in one of two ways, keeps only the users available right now, and then
     * either notifies them or, if none are left, moves every item straight to the output block so
     * the pipeline continues. In both cases every item is in the end passed on through transition.
     */
    private void sendNotification(final List<Pair<AlarmEvent, TrackingContext>> items, EvaluationContext evalContext) {
        final String rosterName;
        final List<User> roster;
        if (StringUtils.equalsIgnoreCase(rosterNameType, "calculated")) {
            // This label only appears in log messages; the users come from the script.
            rosterName = String.format("<%s>", "calculated");
            roster = getEvaluatedRosterFromScript(evalContext.getAlarmEvent());
        }
        else {
            rosterName = getEvaluatedRosterNameExpression(evalContext);
            roster = getContext().getRosterManager().getRoster(rosterName);
        }

        getLog().tracef("Sending notification to roster %s", rosterName);

        // The time is read once so that every user on the roster is judged against the same
        // instant.
        final long now = System.currentTimeMillis();
        List<User> scheduledUsers = Lists.newArrayList(
            Collections2.filter(
                roster,
                new Predicate<User>() {
                    @Override
                    public boolean apply(User input) {
                        // Schedule adjustments are checked in list order and the first one
                        // covering now decides alone. For example, an adjustment that spans now
                        // and is unavailable excludes the user even if their regular schedule is
                        // on.
                        List<ScheduleAdjustment> adjustments = input.getScheduleAdjustments();
                        if (adjustments != null) {
                            for (ScheduleAdjustment adjustment : adjustments) {
                                if (adjustment.contains(now)) {
                                    return adjustment.isAvailable();
                                }
                            }
                        }
                        // With no adjustment covering now, the user's regular schedule is checked
                        // by the gateway's schedule manager.
                        String schedule = input.getOrDefault(User.Schedule);
                        return getContext().getGatewayContext().getScheduleManager().checkSchedule(schedule, now);
                    }
                }
            )
        );

        if (scheduledUsers.isEmpty()) {
            if (roster == null || roster.isEmpty()) {
                log.warnf("Roster '%s' has no users, notification for %s alarms will go undelivered.", rosterName, items.size());
            }
            else {
                log.warnf("0 of %s users on roster '%s' are currently scheduled, notification for %s alarms will go undelivered.",
                        roster.size(), rosterName, items.size());
            }

            // Nobody can be notified, so each event moves on to the output block at once instead
            // of waiting.
            for (Pair<AlarmEvent, TrackingContext> item : items) {
                transition(item.getLeft(), item.getRight());
            }
        }
        else {
            log.tracef("%s of %s users on roster '%s' are currently scheduled; will attempt notification for %s alarms.",
                    scheduledUsers.size(), roster.size(), rosterName, items.size());
            NotificationContextImpl notificationContext = new NotificationContextImpl(scheduledUsers, items);
            // The caller's logging diagnostic context is copied so the notification run, which
            // executes on another thread, can log with the same context.
            Map<String, String> contextMap = MDC.getCopyOfContextMap();
            notificationContext.setContextMap(contextMap);
            executionManager.executeOnce(notificationContext);
        }
    }

    /**
     * Builds the output block's evaluation context with the transitioned tracking context and
     * appends it to the shared queue. It is called both from the pipeline thread and from
     * notification runs on executor threads.
     */
    private void transition(AlarmEvent alarmEvent, TrackingContext trackingContext) {
        BlockEvaluationContext nextEvaluationContext = outputBlock.newEvaluationContext(alarmEvent, trackingContext.transition());
        evaluationQueue.add(nextEvaluationContext);
    }

    /**
     * Returns an empty list when no script is configured or CalculatedRoster.isEmpty says the text
     * is empty. The script is run to define calculateRoster, which is then called with the event
     * and a roster builder, and its return value is turned into users. Any error is logged and
     * leaves the empty list, because calculatedRoster is only replaced after a full success.
     */
    private List<User> getEvaluatedRosterFromScript(AlarmEvent alarmEvent) {
        List<User> calculatedRoster = Lists.newArrayList();
        if (StringUtils.isEmpty(rosterName) ||
                CalculatedRoster.isEmpty(rosterName)){
            return calculatedRoster;
        }

        // to run user defined scripts, we first need to prepend the standard function definition
        String rosterScript = CalculatedRoster.FUNCTION_DEF + rosterName;
        try {
            if (compiled == null) {
                compiled = Py.compile_flags(rosterScript, "<notification-block>", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
            }

            // use the project's script manager to run the script
            String projectName = alarmEvent.getOrDefault(SingleThreadAlarmPipeline.PROJECT_NAME);
            // The script runs in the project named on the alarm event and gets fresh locals for
            // each event, so definitions never carry over between calls.
            ScriptManager manager = getContext().getGatewayContext().getProjectManager().getProjectScriptManager(projectName);

            PyStringMap locals = manager.createLocalsMap();

            // execute script to parse it and add it to the local's namespace
            manager.runCode(compiled, locals, locals);

            // Get the function that calculates the roster
            PyObject func = locals.get(Py.newStringOrUnicode("calculateRoster"));

            // The wrapper makes cancelNotification set EventCanceled on the event;
            // NotificationContextImpl.run later reads that flag and moves canceled events on
            // without notifying anyone.
            PyAlarmEventImpl event = new PyAlarmEventImpl(alarmEvent) {
                @Override
                public void cancelNotification() {
                    set(CommonAlarmProperties.EventCanceled, Boolean.TRUE);
                }
            };

            // create CalculatedRoster.Builder instance and pass it.
            PyObject returnValue = func.__call__(new PyObject[]{event, new CalculatedRoster.Builder()});

            calculatedRoster = usersFromDictionary(returnValue);
        } catch (PyException e) {
            log.error("Unable to parse calculated roster.", e);
        } catch (Exception e) {
            log.error("Unable to evaluate calculated roster.", e);
        }
        return calculatedRoster;
    }

    /**
     * Expects a list whose items are all dictionaries, or the Java List and Map views of them;
     * anything else throws IllegalArgumentException. Each dictionary becomes a BasicUser with a
     * negative id: -1 for the first, -2 for the second, and so on. Its contact info is gathered
     * from the email, phone and SMS lists and from the extraProps dictionary.
     */
    private List<User> usersFromDictionary(PyObject usersList) throws Exception {
        if (!(usersList instanceof List<?>)) {
            throw new IllegalArgumentException(String.format("Found argument of type %s, needed List",
                    (usersList == null ? "null" : usersList.getClass())));
        }

        List<User> userList = Lists.newArrayList();
        // Decremented after each user, so a three-entry list gives ids -1, -2 and -3.
        int id = -1; //invalid user id
        for (Object userObject : (List<?>) usersList) {
            if (!(userObject instanceof Map<?, ?>)) {
                throw new IllegalArgumentException(String.format("Found argument of type %s, needed Dictionary",
                        userObject == null ? "null" : userObject.getClass()));
            }

            //noinspection unchecked
            Map<String, Object> userMap = (Map<String, Object>) userObject;

            //pull out the contact info
            List<ContactInfo> contactInfo = Lists.newArrayList();
            for (final ContactType contactType : Lists.newArrayList(ContactType.EMAIL, ContactType.PHONE, ContactType.SMS)) {
                // A value that is not a list makes this cast throw ClassCastException, which the
                // caller's generic catch logs, ending with an empty roster.
                List<?> contactList = (List<?>) userMap.get(contactType.getContactType());
                if (contactList != null) {
                    for (Object contactObject : contactList) {
                        // Null and blank entries are skipped here, whereas the extraProps loop
                        // below only skips nulls, so a blank extra contact is kept.
                        if (contactObject == null || StringUtils.isBlank(contactObject.toString())) {
                            continue;
                        }
                        contactInfo.add(new ContactInfo(contactType.getContactType(), contactObject.toString()));
                    }
                }
            }

            // Now evaluate the extra properties. each key is used as the contact type
            // of its values
            Map<String, List<?>> extraProps = (Map<String, List<?>>) userMap.get("extraProps");
            if (extraProps != null) {
                for (Object key : extraProps.keySet()) {
                    List<?> extraContacts = extraProps.get(key);
                    if (extraContacts != null) {
                        for (Object contactObject : extraContacts) {
                            if (contactObject == null) {
                                continue;
                            }
                            contactInfo.add(new ContactInfo(String.valueOf(key), contactObject.toString()));
                        }
                    }
                }
            }

            // build and add
            BasicUser user = new BasicUser(null, id--, Collections.<String>emptyList(), contactInfo);
            // String.valueOf turns a missing key into the text "null" rather than leaving the
            // property unset.
            user.set(User.Username, String.valueOf(userMap.get(User.Username.getName())));
            user.set(User.FirstName, String.valueOf(userMap.get(User.FirstName.getName())));
            user.set(User.LastName, String.valueOf(userMap.get(User.LastName.getName())));

            userList.add(user);
        }

        return userList;
    }

    /**
     * Blank names are returned as they are. A name that exactly matches an existing roster is used
     * directly. Anything else is parsed as an expression against the alarm event, run once, and
     * the result's text becomes the roster name. On any failure the warning is logged and the raw
     * configured text is returned.
     */
    private String getEvaluatedRosterNameExpression(EvaluationContext evaluationContext) {
        String evaluatedRosterName = rosterName;
        try {
            // isNotBlank negated means a null, empty or whitespace-only name goes back unchanged
            // and the roster manager gets it as is.
            if (!StringUtils.isNotBlank(evaluatedRosterName)) return evaluatedRosterName;

            List<String> onCallRosters = getContext().getRosterManager().getRosters();

            if (!onCallRosters.contains(evaluatedRosterName)) {
                // Not a known roster name, so evaluate it as an expression
                TagReferenceBinder tagBinder =
                        TagReferenceBinder.newReadBinder(
                                null,
                                getContext().getGatewayContext().getExpressionFunctionFactory()
                        );

                ExpressionParseContext parseContext =
                        new AlarmExpressionParseContext(
                                tagBinder,
                                new AlarmExpressionParseContext.AlarmExpressionPropResolver(false),
                                evaluationContext.getAlarmEvent(),
                                getContext().getGatewayContext().getExpressionFunctionFactory()
                        );

                log.trace("Evaluating roster: " + rosterName);
                // The expression is parsed again on every call, so tag and alarm property values
                // are read fresh for each event.
                Expression expression = parserHarness.parse(rosterName, parseContext);
                expression.connect(getContext().getGatewayContext(), null);

                // Started, run once and shut down straight away: this is a one-shot read, not a
                // running subscription.
                expression.startup();
                QualifiedValue qualifiedValue = expression.execute();
                expression.shutdown();

                // A null result makes toString throw; the catch below then keeps the raw
                // configured text as the roster name.
                evaluatedRosterName = qualifiedValue.getValue().toString();
            }
            else {
                log.tracef("Roster %s found in existing rosters.", rosterName);
            }
        }
        catch (Exception e) {
            getLog().warn("Error evaluating roster name.", e);
        }
        return evaluatedRosterName;
    }


    /**
     * Either hands the alarm event to the throttling aggregator or sends the notification right away.
     */
    private class EvaluationContext extends AbstractEvaluationContext {

        /**
         * Dropout conditions default to every DropoutCondition value when none are configured.
         */
        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            super(
                    alarmEvent, trackingContext,
                    getConfigProps().getNonNull(
                            PipelineDescriptor.DROPOUT_CONDITIONS,
                            EnumSet.allOf(DropoutCondition.class)
                    )
            );
        }

        @Override
        protected void onEvaluate() {
            // Throttled events wait in the aggregator until it delivers a batch to handleDelivery;
            // otherwise a one-item list is sent at once on the pipeline thread, with this context
            // used to resolve the roster.
            if (throttlingEnabled) {
                getLog().debugf("Aggregating/throttling AlarmEvent '%s'.", getAlarmEvent());
                getTrackingContext().setStatus("Throttled.");
                aggregator.processItem(Pair.of(getAlarmEvent(), getTrackingContext()));
            } else {
                getLog().debugf("Sending AlarmEvent '%s' for notification.", getAlarmEvent());
                // do not aggregate
                List<Pair<AlarmEvent, TrackingContext>> pairs = new ArrayList<>(1);
                pairs.add(Pair.of(getAlarmEvent(), getTrackingContext()));
                getTrackingContext().setStatus("Notifying...");
                sendNotification(pairs, this);
            }
        }

        @Override
        protected String getBlockName() {
            return NotificationBlock.class.getSimpleName();
        }
    }


    /**
     * One notification run over a fixed list of users for one or more alarm events. It is
     * scheduled as a Runnable, notifies the current user in run, and moves to the next user when
     * the profile calls notificationDone or notificationFailed. It also serves as the property set
     * the profile reads, delegating to the block's configuration merged with the profile-specific
     * settings.
     */
    private class NotificationContextImpl
            extends DelegatePropertySet
            implements NotificationContext, Runnable {

        /**
         * an ordered map of alarm events with tracking contexts attached as values to them.
         */
        private final Map<AlarmEvent, TrackingContext> alarmEvents = new LinkedHashMap<AlarmEvent, TrackingContext>();

        /**
         * a ListIterator that will return the next user per notification until all are notified.
         */
        private final ListIterator<User> userIterator;
        /**
         * the user count
         */
        private final int userCount;
        /**
         * the user currently being notified
         */
        private User user;

        /**
         * The finally block in run sets this to null, so only the first run installs the caller's
         * diagnostic context; runs for later users go without it.
         */
        Map<String, String> contextMap = null;

        /**
         * The user list must not be empty, since next() is called straight away; sendNotification
         * only builds this when scheduledUsers has users. If an event appears twice, its later
         * tracking context replaces the earlier one and the event keeps its first position.
         */
        private NotificationContextImpl(
                List<User> users,
                List<Pair<AlarmEvent, TrackingContext>> items) {

            super(getConfigProps());
            userIterator = users.listIterator();
            userCount = users.size();
            user = userIterator.next();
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

        /**
         * Both callbacks advance to the next user; success only decides whether the configured
         * delay applies first.
         */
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

        @Nullable
        public Map<String, String> getContextMap() {
            return this.contextMap;
        }

        /**
         * When users remain, it schedules run again for the next user. With
         * TIME_BETWEEN_NOTIFICATIONS at 30000, a success means a wait of 30 s, a failure means no
         * wait, and a negative setting means no wait. When no users remain, every event still held
         * moves on to the output block, which ends the run.
         */
        private synchronized void notifyNextUser(boolean previousNotificationSucceeded) {
            if (userIterator.hasNext()) {
                user = userIterator.next();

                long timeBetweenNotifications = getConfigProps().getNonNull(NotificationBlockProperties.TIME_BETWEEN_NOTIFICATIONS, 0L);

                // make sure delay is non negative.
                timeBetweenNotifications = Math.max(0, timeBetweenNotifications);

                // add a delay only if the previous notification was successful.
                timeBetweenNotifications = previousNotificationSucceeded ? timeBetweenNotifications: 0;
                executionManager.executeOnce(this, timeBetweenNotifications, TimeUnit.MILLISECONDS);

                // The status is set even when the delay is zero, and then it reads as a wait of
                // zero length.
                updateStatus(String.format("Waiting %s before notifying next user.", FormatUtil.formatDuration(timeBetweenNotifications)));

                log.debugf("Scheduled notification to next user for +%sms", timeBetweenNotifications);
            } else {
                for (Map.Entry<AlarmEvent, TrackingContext> entry : alarmEvents.entrySet()) {
                    transition(entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        public synchronized List<AlarmEvent> getAlarmEvents() {
            // Returns a copy, so a profile cannot change which events this run tracks.
            return Lists.newArrayList(alarmEvents.keySet());
        }

        /**
         * Each run first removes and moves on any event that is dropped by the dropout conditions
         * or was canceled, so events that change state between users leave the run early. If any
         * remain, it picks a profile for the current user and sends.
         */
        @Override
        public synchronized void run() {
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }

            // remove alarm events from the agregate list if they should be filtered out
            EnumSet<DropoutCondition> dropoutConditions = getConfigProps().getNonNull(
                    PipelineDescriptor.DROPOUT_CONDITIONS,
                    EnumSet.allOf(DropoutCondition.class));
            Iterator<AlarmEvent> eventIterator = alarmEvents.keySet().iterator();
            while (eventIterator.hasNext()) {
                final AlarmEvent alarmEvent = eventIterator.next();
                log.tracef("Evaluating if alarm event %s should be filtered out", alarmEvent.getName());
                boolean eventDropped = DropoutCondition.drop(dropoutConditions, alarmEvent);
                boolean eventCanceled = alarmEvent.getNonNull(CommonAlarmProperties.EventCanceled, false);
                if(eventDropped || eventCanceled) {
                    final TrackingContext trackingContext = alarmEvents.get(alarmEvent);
                    transition(alarmEvent, trackingContext);
                    eventIterator.remove();
                }
            }

            // if this becomes empty, all events have been filtered, so no need to continue
            if (alarmEvents.isEmpty()) return;

            try {
                AlarmNotificationProfile profile = profile();

                profile.setContextMap(contextMap);

                // adapt the incoming propset to meet the profiles sent/notify properties
                setDelegateTarget(propertySetForProfile(profile.getName()));

                // The constructor and every advance call next() before run, so nextIndex is the
                // current user's 1-based position: for the first of three users the status reads
                // "(1 of 3)".
                final int index = userIterator.nextIndex();
                updateStatus(String.format("Notifying user '%s' (%d of %d).",
                             user.get(User.Username), index, userCount));
                log.tracef("Sending notification to %s", profile.getName());
                // This method schedules nothing itself; the sequence only moves on through
                // notificationDone or notificationFailed. Those locks are reentrant, so a profile
                // may call back on the same thread from inside this call.
                profile.sendNotification(this);
            }
            catch (Throwable t) {
                final String message = "Uncaught Throwable during notification.";
                log.warn(message, t);
                // Any throwable counts as a failed notification, so the next user is tried at once
                // with no delay.
                notificationFailed(LocalizedString.createRaw(message));
            } finally {
                if (contextMap != null) {
                    // no need to keep it around
                    contextMap = null;
                    // we also need to cleanup the current tread's diagnostic context
                    MDC.clear();
                }
            }
        }

        /**
         * Every event still in this run gets the same status text, so each tracking context shows
         * where the shared notification sequence stands.
         */
        private void updateStatus(String status) {
            for (TrackingContext trackingContext : alarmEvents.values()) {
                trackingContext.setStatus(status);
            }
        }


        /**
         * For a profile named Email this looks up the nested property set under
         * "settingsFor_Email" and uses an empty set if there is none, then extends the block
         * configuration with it.
         */
        private PropertySet propertySetForProfile(final String profileName) {
            String propertyKey = "settingsFor_" + profileName;
            BasicProperty<PropertySet> property = new BasicProperty<PropertySet>(propertyKey, PropertySet.class);
            PropertySet propertySet = getConfigProps().getOrElse(property, new BasicPropertySet());
            return ExtendedPropertySet.extend(getConfigProps(), propertySet);
        }

        /**
         * A user with no contact info, or whose contact types no enabled profile supports, gets
         * NO_OP_PROFILE, and run still sends through it.
         */
        @Nonnull
        private synchronized AlarmNotificationProfile profile() {

            // Profiles are tried in configured order, and the first one supporting any of the
            // current user's contact types wins; a disabled profile is logged and skipped.
            List<AlarmNotificationProfile> profiles = profiles();
            for (AlarmNotificationProfile profile : profiles) {
                // A disabled profile is logged on every run that reaches it, once per user.
                if (ProfileStatus.DISABLED.equals(profile.getStatus())) {
                    log.info(String.format(
                        "Notification profile '%s' is disabled.  Notifications will not be sent for alarm event.",
                        profile.getName()
                    ));
                    continue;
                }

                // find the first profile that supports one of the user's contact types
                for (ContactInfo contactInfo : user.getContactInfo()) {
                    final String contactType = contactInfo.getContactType();
                    for (ContactType supported : profile.getSupportedContactTypes()) {
                        if (supported.getContactType().equals(contactType)) {
                            return profile;
                        }
                    }
                }
            }

            // None found.
            return AlarmNotificationProfile.NO_OP_PROFILE;
        }

        /**
         * Block version 1 stores a single profile name; later versions store an ordered list of
         * names. Names with no registered profile are left out without a message, which may leave
         * the list empty.
         */
        @Nonnull
        private List<AlarmNotificationProfile> profiles() {
            List<AlarmNotificationProfile> profiles = Lists.newArrayList();
            if (getConfigProps().getOrDefault(NotificationBlockProperties.BLOCK_VERSION) == 1) {
                String profileName = getConfigProps().get(NotificationBlockProperties.NOTIFICATION_PROFILE);
                AlarmNotificationProfile profile = getContext().getAlarmNotificationManager().getProfile(profileName);
                if (profile != null) {
                    profiles.add(profile);
                }
            }
            else { // block version 2 and up
                String[] profileNames = getConfigProps().get(NotificationBlockProperties.NOTIFICATION_PROFILES);
                for (String profileName : profileNames) {
                    AlarmNotificationProfile profile = getContext().getAlarmNotificationManager().getProfile(profileName);
                    if (profile != null) {
                        profiles.add(profile);
                    }
                }
            }
            return profiles;
        }
    }
}
