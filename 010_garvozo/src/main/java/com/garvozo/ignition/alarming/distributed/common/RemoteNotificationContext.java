/*
 * Holds a notification's user, alarm events, dropout conditions and target profile name alongside
 * the property values inherited from BasicPropertySet, so they can travel as one object.
 * RemoteNotificationContextSerializer reads it through the getters and rebuilds it with the
 * five-argument constructor.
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

/**
 * Defines all of the context needed for a remote notification
 */
public class RemoteNotificationContext extends BasicPropertySet {

    private static final long serialVersionUID = -3672490981144901535L;

    User user;
    List<AlarmEvent> events;
    EnumSet<DropoutCondition> dropout;
    String profile;

    /**
     * Builds from a live NotificationContext. The events are copied into a new ArrayList, so later
     * changes to the context's event list don't reach this object. The user and the dropout set
     * are kept exactly as the context returns them.
     */
    public RemoteNotificationContext(NotificationContext context, String profile) {
        super(context);
        this.user = context.getUser();
        this.events = new ArrayList<>(context.getAlarmEvents());
        this.dropout = context.getDropoutConditions();
        this.profile = profile;
    }

    public RemoteNotificationContext(BasicPropertySet props, User user, List<AlarmEvent> events, EnumSet<DropoutCondition> dropout, String profile) {
        super(props);
        this.user = user;
        this.events = events;
        this.dropout = dropout;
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
