/*
 * Runs a two-hour trial as a license state, restoring the saved remaining seconds at startup and
 * writing them back at shutdown and after each reset. A reset swaps a new state into an atomic
 * reference, schedules a one-shot expiry task on the gateway's execution manager, notifies
 * listeners with the new state and saves the remaining time to the system properties record. The
 * remaining seconds are recomputed from the stored expiration date on each read.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.TrialLicenseState;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class TrialManager extends AbstractLifecycle {
    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager");

    /**
     * 7200 seconds, the ceiling applied at startup and on every read of the remaining time.
     */
    private static final int DEMO_PERIOD = 60 * 60 * 2; // number of seconds for the trial to last

    private final GatewayContext context;
    private volatile ScheduledFuture<?> demoExpiredFuture;
    /**
     * Starts expired, so any state read before onStartup reports no trial time.
     */
    private AtomicReference<TrialLicenseState> demoLicenseState = new AtomicReference<>(new TrialLicenseState(true, new Date()));
    private List<Consumer<LicenseState>> trialListeners = Collections.synchronizedList(new ArrayList<>());

    TrialManager(GatewayContext context) {
        this.context = context;
    }

    @Override
    protected void onStartup() {
        int timeRemaining = context.getSystemProperties().getInt(SystemPropertiesRecord.DemoTimeRemaining);
        // A stored 9000 is cut to 7200; a negative value becomes 0 in resetTrial and starts
        // expired.
        resetTrial(Math.min(timeRemaining, DEMO_PERIOD));
    }

    @Override
    protected void onShutdown() {
        saveTrialTimeRemaining();
    }

    public void addTrialStateListener(Consumer<LicenseState> listener) {
        trialListeners.add(listener);
    }

    public void removeTrialStateListener(Consumer<LicenseState> listener) {
        trialListeners.remove(listener);
    }

    /**
     * Resets the time remaining to the default trial length
     */
    public void resetTrial() {
        resetTrial(DEMO_PERIOD);
    }

    /**
     * Zeroes out the time remaining and thusly marks the trial as expired
     */
    public void expireTrial() {
        log.info("Trial expired manually.");
        if (demoExpiredFuture != null) {
            demoExpiredFuture.cancel(false);
            demoExpiredFuture = null;
        }
        // Cancelling first matters because resetTrial(0) leaves any scheduled task untouched.
        resetTrial(0);
    }

    private void resetTrial(int timeRemaining) {
        // Only a positive count schedules expiry: 3600 sets the date one hour ahead and runs the
        // task after 3600 seconds, while 0 or less gives an expired state dated now.
        timeRemaining = Math.max(0, timeRemaining);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, timeRemaining);
        Date trialExpirationDate = cal.getTime();
        boolean trialExpired = timeRemaining == 0;
        TrialLicenseState newLicenseState = new TrialLicenseState(trialExpired, trialExpirationDate);
        demoLicenseState.set(newLicenseState);

        if (!trialExpired) {
            log.infof("Trial time reset.  Time remaining = %s.", timeRemaining);
            // a pending expiration from an earlier reset would otherwise end the new trial early
            ScheduledFuture<?> previousFuture = demoExpiredFuture;
            if (previousFuture != null) {
                previousFuture.cancel(false);
            }
            demoExpiredFuture = context.getExecutionManager().executeOnce(new DemoExpirationDaemon(), timeRemaining, TimeUnit.SECONDS);
        }
        // Listeners run on whichever thread called resetTrial, including the thread that runs the
        // expiry task when it fires.
        trialListeners.forEach(listener -> listener.accept(newLicenseState));
        saveTrialTimeRemaining();
    }

    public int getDemoTimeRemaining() {
        TrialLicenseState state = demoLicenseState.get();
        if (state.isTrialExpired()) {
            return 0;
        } else {
            int seconds = Seconds.secondsBetween(new DateTime(), new DateTime(state.getTrialExpirationDate())).getSeconds();
            // Once the expiration date has passed but before the task runs, the difference is
            // negative and reads as 0.
            return Math.max(0, Math.min(DEMO_PERIOD, seconds));
        }
    }

    public LicenseState getLicenseState() {
        return demoLicenseState.get();
    }

    private void saveTrialTimeRemaining() {
        try {
            int timeRemaining = getDemoTimeRemaining();
            SystemPropertiesRecord props = context.getSystemProperties();
            // Missing properties skip the save, and failures are only logged, so persistence
            // errors do not escape into resetTrial or onShutdown.
            if (props != null) {
                props.setInt(SystemPropertiesRecord.DemoTimeRemaining, timeRemaining);
                context.getLocalPersistenceInterface().save(props);
            }
        } catch (Exception ex) {
            log.warn("Unable to update demo time remaining.", ex);
        }
    }

    private class DemoExpirationDaemon implements Runnable {
        @Override
        public void run() {
            // Zero marks the trial expired without scheduling another task.
            resetTrial(0);
        }
    }

}
