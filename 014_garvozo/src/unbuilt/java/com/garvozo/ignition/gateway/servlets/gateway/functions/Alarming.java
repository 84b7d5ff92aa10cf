/*
 * Gateway functions that expose the alarm manager to clients. Read-only calls return shelved
 * paths, live alarm status, journal history, journal names and extended config properties. The
 * shelve, cancel and acknowledge operations are client-protected under the "alarm" id. Shelve and
 * acknowledge credit the action to the user stored in the session's "authUser" attribute. The two
 * isAlarmActive variants parse a tag path, fill in the project's default tag provider when the
 * path names none, and pass the result to the static isActive helpers on GatewayFunctionFactory's
 * nested function classes.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class Alarming extends AbstractGatewayFunction {
	public Alarming() {
	}

	@GatewayFunction()
	public List<ShelvedPath> getShelvedPaths(GatewayContext context, HttpSession session, String projectName) {
		return context.getAlarmManager().getShelvedPaths();
	}

	@GatewayFunction()
	public List<AlarmEvent> queryStatus(GatewayContext context, HttpSession session, String projectName, AlarmFilter filter) {
		return context.getAlarmManager().queryStatus(filter);
	}

	@GatewayFunction()
	public List<AlarmEvent> queryJournal(GatewayContext context, HttpSession session, String projectName, String profile, AlarmFilter filter) {
		// A blank profile is filled in only when exactly one journal exists, e.g. journals ["J1"]
		// gives "J1". With zero or several journals the blank profile is passed on unchanged.
		if (StringUtils.isBlank(profile)) {
			List<String> profiles = context.getAlarmManager().getAvailableJournalProfiles();
			if (profiles.size() == 1) {
				profile = profiles.get(0);
			}
		}
		
		return context.getAlarmManager().queryJournal(profile, filter);
	}

	@GatewayFunction()
	public List<String> getAlarmJournals(GatewayContext context, HttpSession session, String projectName) {
		return context.getAlarmManager().getAvailableJournalProfiles();
	}

	@GatewayFunction
	@ClientProtected(id="alarm")
	public void shelve(GatewayContext context, HttpSession session, String projectName, Collection<Path> alarmPaths, int seconds) {
		// The session must hold a ClientReqSession.User under "authUser"; its qualified path is
		// recorded as the shelving user, and seconds is passed through unchanged.
		ClientReqSession.User clientUser = (ClientReqSession.User)session.getAttribute("authUser");
		QualifiedPath userPath = clientUser.getPath();
		context.getAlarmManager().shelve(alarmPaths, seconds, userPath);
	}
	
	@GatewayFunction()
	@ClientProtected(id="alarm")
	public void cancel(GatewayContext context, HttpSession session, String projectName, Set<UUID> almIds) {
		// Marks every event returned for the ids as canceled by setting EventCanceled to true; the
		// caller gets nothing back.
		List<AlarmEvent> events = context.getAlarmManager().getEvents(almIds);
		for (AlarmEvent alarmEvent : events) {
			alarmEvent.set(new PropertyValue<>(CommonAlarmProperties.EventCanceled, true));
		}
	}

	@GatewayFunction
	@ClientProtected(id="alarm")
	public boolean acknowledge(GatewayContext context, HttpSession session, String projectName, Set<UUID> alarmIds, long ackStampMillis, String notes) {

		ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
		QualifiedPath userPath = clientUser.getPath();

		// The acknowledgement carries the client-supplied timestamp and the session user's path.
		// Notes are attached only when they are non-blank.
		EventData ackData = new EventData(ackStampMillis);
		ackData.set(CommonAlarmProperties.AckUser, userPath);
		if (StringUtils.isNotBlank(notes)) {
			ackData.set(CommonAlarmProperties.AckNotes, notes);
		}

		// true when no alarm failed to acknowledge
		return context.getAlarmManager().acknowledgeBulk(alarmIds, ackData).isEmpty();
	}

	@GatewayFunction()
	public Collection<AlarmProperty<?>> getExtendedConfigProperties(GatewayContext context, HttpSession session, String projectName) {
		return context.getAlarmManager().getExtendedConfigProperties();
	}
	
	@GatewayFunction()
	public QualifiedValue isAlarmActive(GatewayContext context, HttpSession session, String projectName, String tagPath, String alarmName) throws Exception {
		// The path is parsed before the alarm name is checked, so a malformed path fails first.
		TagPath tp = TagPathParser.parse(tagPath);
		
		if(StringUtils.isBlank(alarmName)) {
			throw new IllegalArgumentException("Alarm name not specified.");
		}
		
		// A path with no source gets the project's default tag provider through
		// SourceAlteredTagPath. It is rejected when the project has no default provider either.
		if(TypeUtilities.isNullOrEmpty(tp.getSource())) {
			String prov = context.getProjectManager().getProjectProps(projectName).getDefaultSQLTagsProviderName();
			if(TypeUtilities.isNullOrEmpty(prov)) {
				throw new IllegalArgumentException("The tag provider has not been specified in the tag path, and the project does not have a default provider set.");
			}
			tp = new SourceAlteredTagPath(tp,prov);
		}
		
		return GatewayFunctionFactory.IsAlarmActiveFunction.isActive(context,tp, alarmName);
	}
	
	
	@GatewayFunction()
	public QualifiedValue isAlarmActiveFiltered(GatewayContext context, HttpSession session, String projectName, String tagPath, 
			String alarmName, String displayPath, int minPrio, int maxPrio, boolean includeClearedAlarms, boolean includeAckedAlarms, boolean includeShelvedAlarms) throws Exception {
		
		// The path is resolved the same way as in isAlarmActive. The display path, priority range
		// and include flags are forwarded unchanged to the filtered check.
		TagPath tp = TagPathParser.parse(tagPath);
		
		if(StringUtils.isBlank(alarmName)) {
			throw new IllegalArgumentException("Alarm name not specified.");
		}
		
		if(TypeUtilities.isNullOrEmpty(tp.getSource())) {
			String prov = context.getProjectManager().getProjectProps(projectName).getDefaultSQLTagsProviderName();
			if(TypeUtilities.isNullOrEmpty(prov)) {
				throw new IllegalArgumentException("The tag provider has not been specified in the tag path, and the project does not have a default provider set.");
			}
			tp = new SourceAlteredTagPath(tp,prov);
		}
		
		return GatewayFunctionFactory.IsAlarmActiveFilteredFunction.isActive(context, tp, alarmName, displayPath, minPrio, maxPrio, includeClearedAlarms, includeAckedAlarms, includeShelvedAlarms);
	}
}
