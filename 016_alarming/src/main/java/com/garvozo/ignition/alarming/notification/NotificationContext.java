package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.User;

import java.util.EnumSet;
import java.util.List;

/**
 * Each context carries one user, the alarm events to notify, and the dropout conditions. It must
 * end with exactly one call to notificationDone or notificationFailed.
 */
public interface NotificationContext extends PropertySet {
    User getUser();

    List<AlarmEvent> getAlarmEvents();

    EnumSet<DropoutCondition> getDropoutConditions();

    /**
     * Called once notification are completed for this context.
     */
    void notificationDone();

    /**
     * Called when notification has failed for this context.
     */
    void notificationFailed(LocalizedString i18nMessage);
}
