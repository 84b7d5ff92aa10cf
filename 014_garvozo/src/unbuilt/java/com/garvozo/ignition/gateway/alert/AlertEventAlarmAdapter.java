/*
 * Presents an AlarmEvent through the AlertEvent and AlertMessage interfaces so alert notification
 * code can consume alarms. System and path strings are derived once from the event source at
 * construction; the other getters read the wrapped event on each call. An optional state
 * transition overrides the active check, and createMessageFor evaluates custom subject and body
 * expressions with an adapter attached before wrapping it in a DefaultAlertMessage.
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

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * Shim-class so we can send mock AlertEvent objects to the alert notification frameworks
 * for alarm events.
 * 
 */
public class AlertEventAlarmAdapter implements AlertEvent, AlertMessage {
	
	AlarmEvent evt;
	AlarmStateTransition transition;
	String system, path;
	String customSubject;
	String customMessage;
	
	public AlertEventAlarmAdapter(AlarmEvent evt) {
		this(evt,null);
	}
	
	/**
	 * transition may be null, in which case isActive falls back to the event's cleared state.
	 */
	public AlertEventAlarmAdapter(AlarmEvent evt, AlarmStateTransition transition) {
		this.evt = evt;
		this.transition = transition;
		QualifiedPath qpath = evt.getSource();
		this.system = getSystemFrom(qpath);
		this.path = getPathFrom(qpath);
	}
	
	protected String getSystemFrom(QualifiedPath path) {
		String base, detail;
		if (path.hasPathComponent("tgrp")) {
			base = "TransactionGroup";
			detail = path.getPathComponent("proj");
		}
		else {
			base = "SQLTags";
			detail = path.getPathComponent("prov");
		}
		// Example: a source with provider component P1 gives SQLTags.P1; a blank provider gives
		// SQLTags.unknown.
		return base + "." + (StringUtils.isBlank(detail) ? "unknown" : detail);
	}
	
	protected String getPathFrom(QualifiedPath path) {
		if (path.hasPathComponent("tgrp")) {
			// Joins the group and tag components with a dot, e.g. Group1.Tag1.
			return String.format("%s.%s", path.getPathComponent("tgrp"), path.getPathComponent("tag"));
		}
		else {
			TagPath p = QualifiedPathUtils.toTagPath(path).upgrade();
			return p == null ? "[unknown]" : p.toStringPartial();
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

	@Override
	public String getDisplayPath() {
		return TypeUtilities.toString(evt.get(CommonAlarmProperties.DisplayPath));
	}
	
	public String getNotes() {
		return (String)evt.get(CommonAlarmProperties.Notes);
	}
	
	@Override
	public String getStateName() {
		return evt.getName();
	}
	
	@Override
	public AlertSeverity getStateSeverity() {
		// Severity is looked up from the alarm priority's integer value.
		return AlertSeverity.getAlertSeverity(evt.getPriority().getIntValue());
	}
	
	protected @Nullable Date getTime(EventData d) {
		return d == null ? null : (Date)d.getOrDefault(CommonAlarmProperties.EventTime);
	}
	
	protected @Nullable Double getVal(EventData d) {
		Object v = d == null ? null : d.getOrDefault(CommonAlarmProperties.EventValue);
		return v == null ? null : TypeUtilities.toDouble(v);
	}
	
	@Override
	public Date getActiveTimestamp() {
		return getTime(evt.getActiveData());
	}
	public Double getActiveValue() {
		return getVal(evt.getActiveData());
	}
	
	@Override
	public Date getClearedTimestamp() {
		return getTime(evt.getClearedData());
	}
	public Double getClearedValue() {
		return getVal(evt.getClearedData());
	}

	@Override
	public Date getAcknowledgedTimestamp() {
		return getTime(evt.getAckData());
	}
	
	@Override
	public String getUser() {
		// The acknowledging user is stored as a qualified path; only its usr component is
		// returned.
		QualifiedPath ackUsr = (QualifiedPath)evt.get(CommonAlarmProperties.AckUser);
		return ackUsr == null ? null : ackUsr.getPathComponent("usr");
	}
	
	@Override
	public boolean isActive() {
		// With a transition, only Active counts; e.g. a Cleared transition reports inactive even
		// while the event itself is not yet cleared.
		return ((transition == null && !evt.isCleared())) || (transition == AlarmStateTransition.Active);
	}
	
	public boolean isClear() {
		return evt.isCleared();
	}
	
	public boolean isAcked() {
		return evt.isAcked();
	}
	
	@Override
	public boolean isRegister() {
		// A missing IsInitialEvent counts as false.
		return evt.getNonNull(CommonAlarmProperties.IsInitialEvent, false);
	}

	@Override
	public boolean isDeregister() {
		return false;
	}

	@Override
	public boolean isCleared() {
		return evt.isCleared();
	}

	@Override
	public boolean isAcknowledged() {
		return evt.isAcked();
	}

	@Override
	public boolean isUpdate() {
		return false;
	}

	@Override
	public boolean suppressClearMessage() {
		// LegacySendClear defaults to true, so suppression needs a cleared event with that
		// property set to false.
		return isClear() && !evt.getNonNull(CommonAlarmProperties.LegacySendClear,true);
	}
	
	public int getAlertFlags() {
		int ret = 0;
		// Active and clear bits are exclusive. Example: a cleared, acknowledged event with
		// LegacySendClear false and no transition gives 4 | 8 | 0x20 = 0x2C.
		if (isActive()) ret |= 2;
		else if (isClear()) ret |= 4;
		if (isAcked()) ret |= 8;
		if (suppressClearMessage()) ret |= 0x20;
		return ret;
	}
	
	@Override
	public Date getTimestamp() {
		if (isAcked()) {
			// For acknowledged events the later of cleared and acknowledged time wins; the
			// acknowledged time is used when they are equal or the event is still uncleared.
			return isCleared() && getClearedTimestamp().compareTo(getAcknowledgedTimestamp()) > 0 ? getClearedTimestamp() : getAcknowledgedTimestamp();
		} else return isCleared() ? getClearedTimestamp() : getActiveTimestamp();
	}
	
	@Override
	public Double getValue() {
		// Follows the event's cleared state, not the transition.
		return isCleared() ? getClearedValue() : getActiveValue();
	}
	
	public AlertNotificationMode getNotificationMode() {
		return AlertNotificationMode.NoPreference;
	}
	
	@Override
	public String getMessageSubject() {
		return this.customSubject;
	}
	
	@Override
	public String getMessage() {
		return this.customMessage;
	}
	
	
	public static List<AlertEvent> toAlertEvent(List<AlarmEvent> alarmEvents) {
		// Null or empty input returns the shared empty list from Collections.emptyList, which
		// cannot be modified.
		if (alarmEvents == null || alarmEvents.size() == 0) {
			return Collections.emptyList();
		}
		else {
			List<AlertEvent> ret = new ArrayList<AlertEvent>(alarmEvents.size());
			for (AlarmEvent ae : alarmEvents) {
				ret.add(new DefaultAlertEvent(new AlertEventAlarmAdapter(ae)));
			}
			return ret;
		}
		
	}
	
	/**
	 * A single parser instance shared by every createMessageFor call.
	 */
	private static final StringParser PARSER = new StringParser();
	/**
	 * Returns an AlertMessage instance for the supplied gateway context. Applies any custom message or subject
	 * configured in the AlarmEvent instance's properties.
	 */
	public static AlertMessage createMessageFor(GatewayContext context, AlarmEvent event, AlarmStateTransition transition) {
		TagPath path = QualifiedPathUtils.toTagPath(event.getSource()).upgrade();
		AlertEventAlarmAdapter ret = new AlertEventAlarmAdapter(event,transition);
		// The expression context is rooted at the tag's parent path, or null when the source does
		// not convert to a tag path.
		AlertExpressionContext ctx = new AlertExpressionContext(context, false, path == null ? null : path.getParentPath());
		// The adapter is set on the context before parsing, so evaluation happens with this alarm
		// attached.
		ctx.setAlert(ret);
		String subject = (String)event.getOrDefault(new BasicProperty<String>("CustomEmailSubject", String.class));
		String body = (String)event.getOrDefault(new BasicProperty<String>("CustomEmailMessage",String.class));
		try {
			// Blank templates become null; others are parsed and executed as expressions and the
			// result converted to a string. If the subject fails, both keep their raw text; if
			// only the body fails, the subject is already evaluated.
			subject = StringUtils.isBlank(subject) ? null : TypeUtilities.toString(PARSER.parse(subject, ctx).execute().getValue());
			body = StringUtils.isBlank(body) ? null : TypeUtilities.toString(PARSER.parse(body, ctx).execute().getValue());
		} catch(Exception err) {
			LogManager.getLogger(AlertEventAlarmAdapter.class).error("Error parsing custom subject or message.", err);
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
