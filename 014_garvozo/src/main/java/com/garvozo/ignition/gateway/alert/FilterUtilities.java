/*
 * Provides two static helpers for alert filtering. checkFilters tests one AlertMessage against a
 * profile's system, path and state-name patterns and an optional severity range, and
 * AlertNotificationManagerImpl.publishAlarm uses it to decide whether a profile receives an alert.
 * toAlarmFilter turns AlertEventFilterParams into an AlarmFilter by AND-ing one condition for each
 * parameter that is set, so unset parameters impose no restriction.
 */
package com.garvozo.ignition.gateway.alert;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FilterUtilities {

	/**
	 * Starts from true and ANDs in each test, so every test runs and one failure makes the result
	 * false. The severity bounds are inclusive and are checked only when the alert has a severity:
	 * an alert with null severity passes whatever the bounds are, and a null bound is skipped.
	 */
	public static boolean checkFilters(String system, String path, String stateName, AlertSeverity minSeverity, AlertSeverity maxSeverity, AlertMessage alert) {
		boolean matches = true;

		//Filters
		matches &= SimplePatternSearcher.matches(system, alert.getSystem());
		matches &= SimplePatternSearcher.matches(path, alert.getPath());
		matches &= SimplePatternSearcher.matches(stateName, alert.getStateName());

		//severity range
		if (alert.getStateSeverity() != null) {
			if (minSeverity != null) {
				// Compared in AlertSeverity's natural ordering; an alert whose severity equals
				// minSeverity passes.
				matches &= (alert.getStateSeverity().compareTo(minSeverity) >= 0);
			}
			
			if (maxSeverity != null) {
				matches &= (alert.getStateSeverity().compareTo(maxSeverity) <= 0);
			}	
		}
		
		return matches;
	}
	
	/**
	 * Each parameter that is set adds one condition through ret.and, so the AlarmFilter requires
	 * all of them; with no parameters set it carries no conditions.
	 */
	public static AlarmFilter toAlarmFilter(AlertEventFilterParams alertFilter, boolean flatten) {
		AlarmFilter ret = new AlarmFilter();
		
		if (!StringUtils.isBlank(alertFilter.getDisplayPathFilter())) {
			ret.and(AlarmFilter.DISPPATH, new PathCondition(new StringPath[]{StringPath.parse(alertFilter.getDisplayPathFilter().replace("%", "*"))}));
		}
		
		if (!StringUtils.isBlank(alertFilter.getPathFilter())) {
			// The path filter is parsed as a tag path with '*' as the first parse argument, and
			// the qualified path is then extended with two more '*' elements before being wrapped
			// as a source condition.
			ret.and(AlarmFilter.SOURCE, new PathCondition(new QualifiedPath[]{
					QualifiedPathUtils.fromTagPath(TagPathParser.parseSafe("*",
							alertFilter.getPathFilter().replace("%", "*")))
					.extend("*", "*")}));
		}
		
		if (!StringUtils.isBlank(alertFilter.getStateNameFilter())) {
			// The state-name filter is matched against the alarm's Name property with the Like
			// operator as given, without the '%' rewrite applied to the two path filters.
			ret.and(AlarmFilter.PROPS,
					new PropertyCondition().requiredProperty(CommonAlarmProperties.Name.name(),
							alertFilter.getStateNameFilter(),
							ComparisonOperator.Like));
		}
		
		if (alertFilter.getMaxSeverityFilter() != null || alertFilter.getMinSeverityFilter() != null) {
			// A missing bound defaults to 0 for the minimum and to the Critical priority's integer
			// value for the maximum.
			int min = alertFilter.getMinSeverityFilter() == null ? 0 : alertFilter.getMinSeverityFilter().intValue();
			int max = alertFilter.getMaxSeverityFilter() == null ? AlarmPriority.Critical.getIntValue() : alertFilter.getMaxSeverityFilter().intValue();
			
			// If max is below min, no priority condition is added at all, so an inverted range
			// does not restrict priority.
			if (max >= min) {
				// The array holds one priority for each integer in the inclusive range: min 1 and
				// max 3 give length 3, holding fromIntValue(1), fromIntValue(2) and
				// fromIntValue(3).
				AlarmPriority[] prios = new AlarmPriority[max - min + 1];
				for (int i= min; i <= max; i++) {
					prios[i-min] = AlarmPriority.fromIntValue(i);
				}
				
				ret.and(AlarmFilter.PRIORITY, new EnumCondition(prios));
			}
		}
		
		// Each of the four active/ack flags that is set contributes one AlarmState; the state
		// condition is added only if at least one is set, so with none set every state passes.
		List<AlarmState> states = new ArrayList<AlarmState>();
		if (alertFilter.isActiveAndAcked()) {
			states.add(AlarmState.ActiveAcked);
		}
		
		if (alertFilter.isActiveAndUnacked()) {
			states.add(AlarmState.ActiveUnacked);
		}
		
		if (alertFilter.isClearAndAcked()) {
			states.add(AlarmState.ClearAcked);
		}
		
		if (alertFilter.isClearAndUnacked()) {
			states.add(AlarmState.ClearUnacked);
		}
		
		if (states.size() > 0) {
			ret.and(AlarmFilter.STATE, new EnumCondition( states.toArray(new AlarmState[states.size()])));
		}
		
		// flag 128 flattens the result hierarchy
		if( flatten )
			ret.getFlags().setFlag(128, true);
		return ret;
	}
}
