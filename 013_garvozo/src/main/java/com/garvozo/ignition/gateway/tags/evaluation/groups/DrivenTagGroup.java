/*
 * Runs a set of tag tasks on fixed-delay schedules and lets a parsed driving expression decide
 * which schedule is active. Each time the expression reports a change, its value is tested against
 * the configured comparison. The result becomes the lease flag. When the flag turns true, the
 * tasks run at once, and the owner's callback fires on every change. run skips the slow pass while
 * leased and the fast pass while not leased, so the slow rate applies while unleased and the fast
 * rate while leased. shutdown releases both the expression and the schedules.
 */
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.DatasetTestUtils;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * A driven tag group executes at a specific rate but, before evaluation of the tags in the group occurs, the
 * supplied driving expression must be evaluated and tested by the provided {@link ScanClassComparison}. Comparisons
 * must be done against numeric values.
 * <p>
 * A driven tag group overrides the standard {@link #run(ExecState)} method to add conditional evaluation. If the
 * driving condition is false, we will abort execution before iterating tasks for evaluation.
 */
public class DrivenTagGroup extends AbstractExecutingTagGroup implements InteractionListener {

    private final ELParserHarness parseHarness = new ELParserHarness();

    private final String provider;

    /**
     * Written only in evaluateDrivenExpression and read by run and isGroupLeased; volatile so a
     * write made on one thread is seen by runs on another.
     */
    private volatile boolean isLeased = false;

    /**
     * Creator's callback, run after every lease change; the wrapper supplies its listener
     * notification here.
     */
    private final Runnable onLeasedChanged;

    /**
     * Both handles stay null when the group has no timed execution, which is the condition isAsync
     * tests.
     */
    private ScheduledFuture<?> slowFuture;
    private ScheduledFuture<?> fastFuture;

    /**
     * Stays null when the configured expression is blank or parsing threw.
     */
    Expression drivingExpression = null;

    // The last evaluated value of the driving expression (used to support ScanClassComparison.Any_Change)
    QualifiedValue lastDrivingValue = null;

    /**
     * The first superclass argument joins provider and name with a slash, so provider "default"
     * and name "Fast" give "default/Fast".
     */
    public DrivenTagGroup(String provider, String name, Runnable onLeasedChanged) {
        super(String.format("%s/%s", provider, name), name);
        this.provider = provider;
        mode = TagGroupMode.Driven;
        this.onLeasedChanged = onLeasedChanged;
    }

    @Override
    public void startup(ScheduledExecutorService grpSvc, GatewayContext context) {
        // Both values are periods in milliseconds for the slow (unleased) and fast (leased)
        // schedules.
        int slowRate = getRate();
        int fastRate = getLeasedRate();

        // Cancelling any existing schedules first lets startup be called again on a running group
        // without leaving a second timer; true interrupts a pass in progress.
        if (slowFuture != null) {
            slowFuture.cancel(true);
            slowFuture = null;
        }
        if (fastFuture != null) {
            fastFuture.cancel(true);
            fastFuture = null;
        }

        // A null executor returns before started is set, leaving both futures null so isAsync
        // reports true.
        if (grpSvc == null) {
            logger.warnf("Group %s cannot start, execution service has been shut down", name);
            return;
        }

        String drivingExpr = getOrDefault(CommonTagGroupProperties.DrivingExpression);

        // The previous expression is disconnected and shut down before a new one is parsed, so it
        // stops calling back into this group.
        if (drivingExpression != null) {
            drivingExpression.disconnect();
            drivingExpression.shutdown();
            drivingExpression = null;
        }

        logger.tracef("[%s] Parsing expression: %s", getName(), drivingExpr);
        try {
            // A blank expression leaves drivingExpression null, so the group never leases and only
            // the slow schedule evaluates tasks.
            if (!StringUtils.isBlank(drivingExpr)) {
                // The binder is rooted at a tag path built from this group's provider name.
                drivingExpression =
                    parseHarness.parse(drivingExpr,
                        TagReferenceBinder.newSubscribedBinder(
                            new BasicTagPath(provider), context.getExpressionFunctionFactory()
                        )
                    );
                // Registers this group as the expression's InteractionListener, whose
                // childInteractionUpdated re-evaluates the condition.
                drivingExpression.connect(context, this);
                drivingExpression.startup();
                // Evaluating once here sets the initial lease state without waiting for a change.
                // The futures were nulled above, so isAsync is true at this point, and a true
                // value runs the tasks immediately.
                evaluateDrivenExpression();
            }
        } catch (Exception e) {
            // A parse or connect failure is logged and swallowed. Scheduling below still happens,
            // so a bad expression leaves a group that runs on the slow rate.
            logger.errorf("Tag Group '%s': Error parsing expression: %s", getName(), e);
        }

        // The comparison defaults to Equal when unset.
        if (Boolean.TRUE.equals(getOrDefault(CommonTagGroupProperties.OneShot))
            || ScanClassComparison.Any_Change == getNonNull(
            CommonTagGroupProperties.DrivingComparison,
            ScanClassComparison.Equal
        )) {
            // One-shot and Any_Change groups only execute on driving expression changes, never on a schedule
            slowRate = 0;
            fastRate = 0;
        }

        // The first pass starts after 50 ms. Later passes use a fixed delay measured from the end
        // of the previous pass, so a slow pass stretches the period instead of overlapping the
        // next.
        if (slowRate > 0) {
            slowFuture = grpSvc.scheduleWithFixedDelay(this::runSlow, 50, slowRate, TimeUnit.MILLISECONDS);
        }

        if (fastRate > 0) {
            fastFuture = grpSvc.scheduleWithFixedDelay(this::runFast, 50, fastRate, TimeUnit.MILLISECONDS);
        } else {
            fastRate = 0;
        }

        started = true;
        evalLogger.debugf("Driven tag group started, rate=%d ms, driven rate=%d ms", slowRate, fastRate);
    }

    @Override
    public boolean isGroupLeased() {
        return this.isLeased;
    }

    @Override
    public boolean isAsync() {
        // True when neither schedule exists, as with one-shot or Any_Change groups or rates of
        // zero or less. evaluateDrivenExpression then runs the tasks itself whenever the condition
        // is true.
        return slowFuture == null && fastFuture == null;
    }

    @Override
    public void shutdown() {
        if (drivingExpression != null) {
            drivingExpression.disconnect();
            drivingExpression.shutdown();
            drivingExpression = null;
        }
        if (slowFuture != null) {
            slowFuture.cancel(true);
            slowFuture = null;
        }
        if (fastFuture != null) {
            fastFuture.cancel(true);
            fastFuture = null;
        }
        started = false;
        evalLogger.debug("Stopping group");
    }

    @Override
    protected void run(ExecState state) {
        // The timer starts before the lease check, and the finally block also runs on the early
        // return, so skipped passes still record a duration.
        Timer.Context timerContext = timerMetric.time();
        int taskCount = 0;

        try (MDC.MDCCloseable c = MDC.putCloseable("tagGroup", getId())) {
            try {
                evalLogger.tracef("Starting evaluation, state=%s", state);

                // Slow passes are dropped while leased and fast passes while unleased; any other
                // state passes through. For example, with rate 10000 and leased rate 1000, a
                // leased group evaluates only on the 1000 ms timer.
                if (state == ExecState.Slow && isLeased ||
                    state == ExecState.Fast && !isLeased) {
                    evalLogger.tracef("Exec=%s, leased state=%s, avoiding executing.", state, isLeased);
                    return;
                }

                // The wrapper locks this same list while migrating tasks, so the list cannot be
                // moved out from under this loop. Each handle catches its own errors, so one
                // failing task does not stop the rest.
                synchronized (tasks) {
                    taskCount = tasks.size();
                    for (ExecutingTagGroupWrapper.InternalTaskHandle task : tasks) {
                        task.run();
                    }
                }
            } catch (Exception e) {
                evalLogger.error("Unexpected error while executing driven group", e);
            } finally {
                lastDurationNanos.set(timerContext.stop());
                evalLogger.tracef(
                    "task count=%s, execution duration=%s ms",
                    taskCount, TimeUnit.NANOSECONDS.toMillis(lastDurationNanos.get())
                );
            }
        }
    }

    /**
     * Gets a value, turns it into a lease flag through isDriven, and acts only when the flag
     * changes or when an async group sees true. An exception leaves evalVal false, which drops any
     * lease.
     */
    private void evaluateDrivenExpression() {
        boolean evalVal = false;

        try {
            QualifiedValue val = drivingExpression == null ? QualifiedValue.BAD.derive() : drivingExpression.execute();
            evalVal = isDriven(val);
            logger.tracef("Driving expression evaluated. Expression value=%s, isDriven=%s", val, evalVal);
        } catch (Exception e) {
            logger.error("Error executing driving expression", e);
        }

        boolean isAsync = isAsync();
        boolean leaseChanged = isLeased != evalVal;

        // Any_Change async trace with values 1, 2, 2: the first gives true, so the lease rises and
        // the tasks run. The second gives true again, so the tasks run and the callback fires
        // through the async branch. The third gives false, so the lease drops and only the
        // callback fires.
        if (leaseChanged || evalVal && isAsync) {
            logger.debugf("Driven group state changed -> %s", evalVal);
            isLeased = evalVal;

            if (isLeased) {
                // evaluate on any driving change, or in an async group with True driving value
                run(ExecState.Fast);
            }
            onLeasedChanged.run();
        }
    }

    @Override
    public void childInteractionUpdated() {
        try (MDC.MDCCloseable c = MDC.putCloseable("tagGroup", getId())) {
            // The group id sits in the logging context for the evaluation and is removed when the
            // try block closes.
            evaluateDrivenExpression();
        }
    }

    /**
     * Test to see if the condition has been met. This must be a numeric value.
     *
     * @param qualifiedValue the value to check
     * @return true if the values is driven
     */
    private boolean isDriven(QualifiedValue qualifiedValue) {
        if (qualifiedValue == null) {
            return false;
        }

        Object value = qualifiedValue.getValue();
        // Null or not-good values return before lastDrivingValue is replaced, so the stored
        // previous value stays the last good one.
        if (value == null || qualifiedValue.getQuality().isNotGood()) {
            evalLogger.tracef("[%s] Invalid value for driving condition: %s", getName(), qualifiedValue);
            return false;
        }

        ScanClassComparison mode = getNonNull(
            CommonTagGroupProperties.DrivingComparison,
            ScanClassComparison.Equal
        );

        // The previous value is swapped before any mode test, so Any_Change and OneShot both
        // compare against the prior good value. This happens even when the new value then fails
        // the numeric check.
        QualifiedValue prev = lastDrivingValue;
        lastDrivingValue = qualifiedValue;

        if (mode == ScanClassComparison.Any_Change) {
            // A content comparison is used only when both sides are Datasets; every other pairing
            // goes through QualifiedValue.equals.
            if (prev == null || !(prev.getValue() instanceof Dataset) || !(value instanceof Dataset)) {
                return !qualifiedValue.equals(prev, false);
            } else {
                // If both the current and last values of the driving expression are of type Dataset,
                // use the DatasetTestUtils to check if the data is actually different.
                return !DatasetTestUtils.equals((Dataset) prev.getValue(), (Dataset) value);
            }
        }

        // The numeric check comes after the Any_Change branch, so Any_Change accepts non-numeric
        // values such as Datasets.
        if (!TypeUtilities.isNumber(value.getClass())) {
            evalLogger.tracef("[%s] Invalid datatype for driving condition: %s", getName(), qualifiedValue);
            return false;
        }


        // OneShot yields true only on the value where the comparison turns from false to true.
        // With Greater_Than 5, values 3, 8, 9 give false, true, false, and the first value after
        // startup falls through to a plain comparison.
        if (getNonNull(CommonTagGroupProperties.OneShot, Boolean.FALSE) &&
            prev != null && prev.getValue() != null) {
            return !doComparison(prev.getValue(), mode) && doComparison(value, mode);
        }

        return doComparison(value, mode);
    }

    /**
     * Coerces the value to Double and compares it with DrivingComparisonValue, which is 0.0 when
     * unset. For example, value 7 with comparison value 5 and Greater_Than_or_Eq gives cmp 1, so
     * the result is true. Any_Change and other unmatched modes return false.
     */
    private boolean doComparison(Object v, ScanClassComparison mode) {
        int cmp = Double.compare(
            (Double) TypeUtilities.coerce(v, Double.class),
            getNonNull(CommonTagGroupProperties.DrivingComparisonValue, 0.0)
        );

        return switch (mode) {
            case Less_Than -> cmp < 0;
            case Less_Than_or_Eq -> cmp <= 0;
            case Greater_Than -> cmp > 0;
            case Greater_Than_or_Eq -> cmp >= 0;
            case Equal -> cmp == 0;
            case Not_Equal -> cmp != 0;
            default -> false;
        };
    }

}
