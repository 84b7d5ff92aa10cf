/*
 * Resolves expression references against a list of alarm events and expands multi-event templates
 * into one copy per event. Indexed references such as "Name[2]" go to a property context built on
 * that event. Count, MinPriority and MaxPriority are computed over the whole list. Any other path
 * falls to the base context, which is built on the first event. expandCollectionReferences
 * rewrites a "{{...}}" section so that each copy carries its own index, which
 * tryCreateBoundExpression later resolves.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * A context implementation used to get values from a collection of AlarmEvent entities.
 *
 */
public class AlarmEventCollectionExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    private final List<AlarmEvent> alarmEvents;
    private PropertyResolver propResolver;

    /**
     * Needs a non-empty list, because get(0) throws on an empty one and the base context is built
     * from the first event.
     */
    public AlarmEventCollectionExpressionParseContext(PropertyResolver propResolver, List<AlarmEvent> alarmEvents) {
        super(new PropertyBasedExpressionParseContext(null, propResolver, alarmEvents.get(0), false));
        this.alarmEvents = alarmEvents;
        this.propResolver = propResolver;
    }

    @Override
    protected Expression tryCreateBoundExpression(String path) {
        // Matches letters followed by a bracketed index, so "Priority[1]" gives subPath "Priority"
        // and index 1. An index past the end of the list throws from get.
        Pattern p = Pattern.compile("([a-zA-z]+)\\[(\\d+)\\]");
        Matcher m = p.matcher(path);
        if( m.matches() ) {
            int index = Integer.parseInt(m.group(2));
            String subPath = m.group(1);
            AlarmEvent alarmEvent = alarmEvents.get(index);
            return new PropertyBasedExpressionParseContext(null, propResolver, alarmEvent, false).tryCreateBoundExpression(subPath);
        }
        // Matches "AlarmEvents.Count" and the other properties regardless of case. No match
        // returns null, which hands the path to the base context.
        CollectionPropertyExpression.CollectionProperty cp = CollectionPropertyExpression.CollectionProperty.parse(path);
        return cp==null ? null : new CollectionPropertyExpression(cp, alarmEvents);
    }

    /**
     * Returns "" for blank input and returns the input unchanged when it has no "{{". Only the
     * first "{{...}}" section is expanded. With two events, "A: {{{Name}, }} x" yields the pattern
     * "{Name}, ", which expands to "{Name[_NDX_]}, " and is written as "A: {Name[0]}, {Name[1]}
     * x", with the trailing comma dropped from the last copy.
     */
    public String expandCollectionReferences(String expression) throws Exception {
        if( StringUtils.isBlank(expression) ) return "";
        int start = expression.indexOf("{{");
        int end = -1;
        if( start >= 0 ) {
            end = expression.indexOf("}}", start);
            // Pushes end past extra closing braces so that an inner reference's "}" stays inside
            // the pattern. In "{{{Name}}}", end moves from 7 to 8, giving the pattern "{Name}".
            while (end + 2 < expression.length() && expression.charAt(end + 2) == '}'){
                end++;
            }
            // With no "}}", end is -1 and the section is rejected.
            if( end <= start )
                throw new Exception("Invalid syntax. Multi-event expansion '{{' does not have a matching '}}'.");
        }
        if( start >= 0 && end >= 0 ) {
            StringBuilder ret = new StringBuilder();
            String expansionPattern = (end - start==2) ? "" : expression.substring(start + 2, end);
            ret.append(expression.substring(0, start));
            if( !StringUtils.isBlank(expansionPattern) ) {
                int lastOpen = expansionPattern.indexOf('{');
                int lastClose = 0;
                int pos = 0;
                StringBuilder expanded = new StringBuilder();
                while( lastOpen >= 0 ) {
                    expanded.append(expansionPattern.substring(lastClose, lastOpen));
                    lastClose = expansionPattern.indexOf('}', lastOpen + 1);
                    if( lastClose < 0 )
                        break;
                    // The index goes before a "|" inside the braces when one is present, so
                    // "{Name|x}" becomes "{Name[_NDX_]|x}". Otherwise it goes before the closing
                    // brace.
                    pos = expansionPattern.indexOf('|', lastOpen);
                    if( pos < 0 || pos > lastClose )
                        pos = lastClose;
                    lastClose++;
                    expanded.append(expansionPattern.substring(lastOpen, pos));
                    expanded.append("[_NDX_]");
                    expanded.append(expansionPattern.substring(pos, lastClose));
                    lastOpen = expansionPattern.indexOf('{', lastClose);
                }
                if( lastClose >= 0 && lastClose < expansionPattern.length() ) {
                    expanded.append(expansionPattern.substring(lastClose));
                }
                String expandedStr = expanded.toString();
                // To support JSON lists of objects, we need to lop off the last comma. Do this differently so we don't mess with any whitespace in a non-JSON format.
                boolean endsWComma = expandedStr.trim().endsWith(",");
                // Without a trailing comma, a newline is added when the pattern does not already
                // end in whitespace, so consecutive copies stay apart.
                if( !endsWComma && !StringUtils.isWhitespace(Character.valueOf(expandedStr.charAt(expandedStr.length() - 1)).toString()) )
                    expandedStr += "\n";
                for (int i = 0; i < alarmEvents.size(); i++) {
                    // For the last event, the copy is trimmed and its final comma dropped, leaving
                    // a well-formed list.
                    if( i >= alarmEvents.size() - 1 && endsWComma ) {
                        String temp = expandedStr.replace("_NDX_", Integer.valueOf(i).toString()).trim();
                        ret.append(temp.substring(0, temp.length() - 1));
                    }
                    else
                        ret.append(expandedStr.replace("_NDX_", Integer.valueOf(i).toString()));
                }
            }
            if( end + 2 < expression.length() ) {
                ret.append(expression.substring(end + 2));
            }
            return ret.toString();
        }
        return expression;
    }

    static class CollectionPropertyExpression extends AbstractExpression {
        /**
         * Orders events by their priority values.
         */
        static final Comparator<AlarmEvent> PRIORITY_COMPARATOR = (o1, o2) -> o1.getPriority().compareTo(o2.getPriority());
        private final CollectionProperty property;
        private final List<AlarmEvent> alarmEvents;

        enum CollectionProperty {
            Count(Integer.class),
            MinPriority(Integer.class),
            MaxPriority(Integer.class);

            final Class<?> type;
            CollectionProperty(Class<?> type){
                this.type = type;
            }
            Class<?> getType(){
                return type;
            }

            public static CollectionProperty parse(String s){
                for( CollectionProperty cp : values()){
                    String ref = "AlarmEvents." + cp.name();
                    if( ref.equalsIgnoreCase(s) )
                        return cp;
                }
                return null;
            }
        }

        private CollectionPropertyExpression(CollectionProperty property, List<AlarmEvent> alarmEvents) {
            this.property = property;
            this.alarmEvents = alarmEvents;
        }

        /**
         * Count is the list size. MinPriority and MaxPriority give the integer value of the lowest
         * or highest priority.
         */
        @Override
        public @NonNull QualifiedValue execute() throws ExpressionException {
            switch(property){
                case Count:
                    return new BasicQualifiedValue(alarmEvents.size());
                case MinPriority:
                    // Collections.min and max throw on an empty list. The result is the priority
                    // value of the matching AlarmEvent, as the declared Integer type says.
                    return new BasicQualifiedValue((Object)Collections.min(alarmEvents, PRIORITY_COMPARATOR).getPriority().getIntValue());
                case MaxPriority:
                    return new BasicQualifiedValue((Object)Collections.max(alarmEvents, PRIORITY_COMPARATOR).getPriority().getIntValue());
                default:
                    return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
            }
        }

        /**
         * This is Integer for all three properties.
         */
        public Class<?> getType() {
            return property.getType();
        }

        @Override
        public String getOpName() {
            return "CollectionProperty<" + property.name() + ">";
        }
    }
}
