/*
 * Presents an alarm event, with an optional state transition, through the AlertEvent and
 * AlertMessage interfaces. The source system and path are derived once in the constructor, while
 * every other getter reads the wrapped event on each call. createMessageFor builds an adapter,
 * binds it to an expression context, evaluates custom subject and body expressions from the
 * event's properties, and stores the results on the adapter before wrapping it. toAlertEvent wraps
 * a list of events without transitions.
 */
package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.alert.DefaultAlertEvent;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.sqltags.model.AlertNotificationMode;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.alert.notification.distrogroups.AlertExpressionContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.jspecify.annotations.Nullable;

public class AlertEventAlarmAdapter implements AlertEvent, AlertMessage {

    AlarmEvent evt;
    AlarmStateTransition transition;
    String system;
    String path;
    /**
     * Both stay null unless set, in which case getMessageSubject and getMessage return null.
     */
    String customSubject;
    String customMessage;

    public AlertEventAlarmAdapter(AlarmEvent evt) {
        this(evt, null);
    }

    public AlertEventAlarmAdapter(AlarmEvent evt, AlarmStateTransition transition) {
        this.evt = evt;
        this.transition = transition;

        QualifiedPath qpath = evt.getSource();
        this.system = getSystemFrom(qpath);
        this.path = getPathFrom(qpath);
    }


    /**
     * A source with a "tgrp" component gives "TransactionGroup.<proj>", otherwise
     * "SQLTags.<prov>", for example a provider "default" gives "SQLTags.default". A blank
     * component becomes "unknown".
     */
    protected String getSystemFrom(QualifiedPath path) {
        String base;
        String detail;
        if (path.hasPathComponent("tgrp")) {
            base = "TransactionGroup";
            detail = path.getPathComponent("proj");
        } else {
            base = "SQLTags";
            detail = path.getPathComponent("prov");
        }
        return base + "." + (StringUtils.isBlank(detail) ? "unknown" : detail);
    }

    /**
     * Transaction group sources format as "group.tag", for example "G1.T1". Other sources are
     * converted to an upgraded tag path, and a null path yields "[unknown]".
     */
    protected String getPathFrom(QualifiedPath path) {
        if( path.hasPathComponent("tgrp") ) {
            return String.format("%s.%s", path.getPathComponent("tgrp"), path.getPathComponent("tag"));
        } else {
            TagPath p = QualifiedPathUtils.toTagPath(path).upgrade();
            return (p == null) ? "[unknown]" : p.toStringPartial();
        }
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    public void setCustomSubject(String customSubject) {
        this.customSubject = customSubject;
    }

    @Override
    public String getSystem() {
        return system;
    }

    @Override
    public String getPath() {
        return path;
    }

    public String getDisplayPath() {
        return TypeUtilities.toString(evt.get(CommonAlarmProperties.DisplayPath));
    }

    public String getNotes() {
        return evt.get(CommonAlarmProperties.Notes);
    }

    @Override
    public String getStateName() {
        return evt.getName();
    }

    @Override
    public AlertSeverity getStateSeverity() {
        // Severity comes from the numeric priority value, not from the enum itself.
        return AlertSeverity.getAlertSeverity(evt.getPriority().getIntValue());
    }

    /**
     * A null data block yields null rather than a default time.
     */
    protected @Nullable Date getTime(EventData d) {
        return d == null ? null : d.getOrDefault(CommonAlarmProperties.EventTime);
    }

    protected @Nullable Double getVal(EventData d) {
        Object v = d == null ? null : d.getOrDefault(CommonAlarmProperties.EventValue);
        // A stored value of any type is converted to Double through TypeUtilities.
        return v == null ? null : TypeUtilities.toDouble(v);
    }

    public Date getActiveTimestamp() {
        return getTime(evt.getActiveData());
    }

    public Double getActiveValue() {
        return getVal(evt.getActiveData());
    }

    public Date getClearedTimestamp() {
        return getTime(evt.getClearedData());
    }

    public Double getClearedValue() {
        return getVal(evt.getClearedData());
    }

    public Date getAcknowledgedTimestamp() {
        return getTime(evt.getAckData());
    }

    public String getUser() {
        QualifiedPath ackUsr = evt.get(CommonAlarmProperties.AckUser);
        // Reads the "usr" component of the acknowledging user's path. Returns null when no ack
        // user is recorded.
        return ackUsr == null ? null : ackUsr.getPathComponent("usr");
    }

    public boolean isActive() {
        // Without a transition the event counts as active while not cleared. With a transition
        // only Active counts, whatever the event's own state.
        return (transition == null && !evt.isCleared()) || transition == AlarmStateTransition.Active;
    }

    public boolean isClear() {
        return evt.isCleared();
    }

    public boolean isAcked() {
        return evt.isAcked();
    }

    public boolean isRegister() {
        // Missing flag defaults to false, so only events marked as initial report as a
        // registration.
        return evt.getNonNull(CommonAlarmProperties.IsInitialEvent, false);
    }

    public boolean isDeregister() {
        return false;
    }

    public boolean isCleared() {
        return evt.isCleared();
    }

    public boolean isAcknowledged() {
        return evt.isAcked();
    }

    public boolean isUpdate() {
        return false;
    }

    public boolean suppressClearMessage() {
        // Suppression needs both a cleared event and LegacySendClear set to false. A missing
        // property defaults to sending the clear.
        return isClear() && !evt.getNonNull(CommonAlarmProperties.LegacySendClear, true);
    }

    public int getAlertFlags() {
        // Legacy alert flag bits derived from the alarm state.
        int ret = 0;
        if (isActive()) {
            ret |= 2;
        } else if (isClear()) {
            ret |= 4;
        }
        if(isAcked()) {
            ret |= 8;
        }
        if(suppressClearMessage()) {
            ret |= 0x20;
        }
        return ret;
    }

    public Date getTimestamp() {
        if( isAcked() ) {
            // An acked event reports the later of the clear and ack times when cleared, for
            // example ack at t=10 and clear at t=15 gives the clear time. Otherwise it reports the
            // ack time.
            return isCleared() && getClearedTimestamp().compareTo(getAcknowledgedTimestamp()) > 0 ? 
                getClearedTimestamp() : getAcknowledgedTimestamp();
        }
        return isCleared() ? getClearedTimestamp() : getActiveTimestamp();
    }

    public Double getValue() {
        // Follows the same cleared-versus-active choice as getTimestamp, without an acked case.
        return isCleared() ? getClearedValue() : getActiveValue();
    }

    public AlertNotificationMode getNotificationMode() {
        return AlertNotificationMode.NoPreference;
    }

    public String getMessageSubject() {
        return customSubject;
    }

    public String getMessage() {
        return customMessage;
    }

    public static List<AlertEvent> toAlertEvent(List<AlarmEvent> alarmEvents) {
        // Null or empty input returns an immutable empty list. Each adapter is built without a
        // transition, so isActive follows the event's cleared flag.
        if (alarmEvents == null || alarmEvents.isEmpty()) return Collections.emptyList();
        List<AlertEvent> ret = new ArrayList<>(alarmEvents.size());
        for (AlarmEvent e : alarmEvents) {
            ret.add(new DefaultAlertEvent(new AlertEventAlarmAdapter(e)));
        }
        return ret;
    }

    /**
     * Shared by every createMessageFor call.
     */
    private static final StringParser PARSER = new StringParser();

    public static AlertMessage createMessageFor(GatewayContext context, AlarmEvent event, AlarmStateTransition transition) {
        // upgrade may give null, in which case the expression context gets a null parent path.
        TagPath path = QualifiedPathUtils.toTagPath(event.getSource()).upgrade();
        AlertEventAlarmAdapter ret = new AlertEventAlarmAdapter(event, transition);
        AlertExpressionContext ctx = new AlertExpressionContext(context, false,
                path == null ? null : path.getParentPath());
        // Bound before parsing so the subject and body expressions can read this alert's values.
        ctx.setAlert(ret);
        String subject = event.getOrDefault(new BasicProperty<>("CustomEmailSubject", String.class));
        String body = event.getOrDefault(new BasicProperty<>("CustomEmailMessage", String.class));
        // Blank templates become null. If the subject fails to evaluate, both keep their raw
        // template text. If only the body fails, the subject is evaluated and the body stays raw.
        try {
            subject = StringUtils.isBlank(subject) ? null :
                    TypeUtilities.toString(PARSER.parse(subject, ctx).execute().getValue());
            body = StringUtils.isBlank(body) ? null :
                    TypeUtilities.toString(PARSER.parse(body, ctx).execute().getValue());
        } catch (Exception e) {
            LogManager.getLogger(AlertEventAlarmAdapter.class).error("Error parsing custom subject or message.", e);
        }
        ret.setCustomSubject(subject);
        ret.setCustomMessage(body);
        return new DefaultAlertMessage(ret);
    }

    @Override
    public String toString() {
        return evt.toString();
    }
}
