/*
 * Evaluates a notification text expression against a list of alarm events and returns the result
 * as a string. evaluate wraps the gateway alarm manager's property resolver and the events in
 * nested parse contexts. It then expands collection references in the text, parses and runs the
 * expanded text with the injected parser, and converts the value to a string when its quality is
 * good.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.FallbackPropertyResolver;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.expressions.AlarmEventCollectionExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.FormattedExpressionParseContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ExpressionEvaluator {

	private GatewayContext context;
	
	private StringParser parser;
	
	ExpressionEvaluator(GatewayContext context, StringParser parser) {
		this.context = context;
		this.parser = parser;		
	}
	
	public String evaluate(String expressionString, List<AlarmEvent> alarmEvents) throws Exception {
		
		// A blank expression returns an empty string without creating any context or parsing.
		if( StringUtils.isBlank(expressionString) ) return "";
		
		AlarmEventCollectionExpressionParseContext ctx =
				new AlarmEventCollectionExpressionParseContext(
						new FallbackPropertyResolver(
								context.getAlarmManager().getPropertyResolver()),
								alarmEvents);		
				
		ExpressionParseContext parseContext = new LegacyAlertPropParseContext(new FormattedExpressionParseContext(ctx));				
				
		// If the result's quality is not good, the original unexpanded text is returned instead of
		// the value.
		String evaluated = expressionString;
		
		// The expansion is done by the same collection context that the parse context wraps, so
		// the expanded references and the parser see the same events.
		String cooked = ctx.expandCollectionReferences(expressionString);
		
		QualifiedValue value = parser.parse(cooked, parseContext).execute();
		
		if( value.getQuality().isGood() ) evaluated = TypeUtilities.toString(value.getValue());			
		
		return evaluated;
	}
	
	
}
