/*
 * A notification context for profile tests. Because it extends a property set, tests set block
 * values with set. It carries a fixed user and event list and reports no dropout conditions. The
 * profile's done or failed callback becomes a string on outcome, which tests wait on with a
 * timeout.
 */
package com.garvozo.ignition.alarming;

import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.User;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * What a notification block hands a profile: one user, the events and the block's property values;
 * the profile's verdict ("done" or "failed: ...") completes {@link #outcome}.
 */
public final class TestNotification extends BasicPropertySet implements NotificationContext {
    private final User user;
    private final List<AlarmEvent> events;
    public final CompletableFuture<String> outcome = new CompletableFuture<>();

    public TestNotification(User user, AlarmEvent... events) {
        this.user = user;
        // List.of throws on a null event and returns an unmodifiable list, so profiles cannot
        // change the events.
        this.events = List.of(events);
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public List<AlarmEvent> getAlarmEvents() {
        return events;
    }

    @Override
    public EnumSet<DropoutCondition> getDropoutConditions() {
        return EnumSet.noneOf(DropoutCondition.class);
    }

    @Override
    public void notificationDone() {
        // CompletableFuture.complete takes effect only the first time, so if a profile reports
        // twice, its first verdict stays.
        outcome.complete("done");
    }

    @Override
    public void notificationFailed(LocalizedString message) {
        outcome.complete("failed: " + message);
    }
}
