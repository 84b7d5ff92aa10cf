/*
 * Copy of a NotificationContext that also names the remote profile to use. Property values go
 * through the BasicPropertySet constructor, while the user, the events and the dropout conditions
 * are read from the context's getters.
 */
package com.garvozo.ignition.alarming.distributed.common;

import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.user.User;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class RemoteNotificationContext extends BasicPropertySet {
    User user;
    List<AlarmEvent> events;
    EnumSet<DropoutCondition> dropout;
    String profile;

    public RemoteNotificationContext(NotificationContext context, String profile) {
        super(context);
        user = context.getUser();
        // Copied into a new ArrayList, so later changes to the context's list do not show here;
        // the dropout set is stored as the reference the getter returns.
        events = new ArrayList<>(context.getAlarmEvents());
        dropout = context.getDropoutConditions();
        this.profile = profile;
    }

    public User getUser() {
        return user;
    }

    public List<AlarmEvent> getEvents() {
        return events;
    }

    public String getProfile() {
        return profile;
    }

    public EnumSet<DropoutCondition> getDropoutConditions() {
        return dropout;
    }
}
