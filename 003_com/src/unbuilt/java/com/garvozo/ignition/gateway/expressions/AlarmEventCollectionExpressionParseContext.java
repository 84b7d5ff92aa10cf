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

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * An expression parse context over a list of {@link AlarmEvent}s. It resolves collection
 * references like {@code AlarmEvents.Count} and indexed references like {@code Name[0]},
 * which are resolved against the event at that index the same way as in
 * {@link PropertyBasedExpressionParseContext}.
 */
public class AlarmEventCollectionExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    private final List<AlarmEvent> alarmEvents;

    private PropertyResolver propResolver;

    public AlarmEventCollectionExpressionParseContext(PropertyResolver propResolver, List<AlarmEvent> alarmEvents) {
        // The first event is the fallback context for plain names, so the list must hold at least
        // one event; an empty list throws here.
        super(new PropertyBasedExpressionParseContext(null, propResolver, alarmEvents.get(0), false));
        this.alarmEvents = alarmEvents;
        this.propResolver = propResolver;
    }

    @Override
    protected Expression tryCreateBoundExpression(String path) {
        // Attempt 1: Name[Index], resolved against the event at that index
        // Index cannot be a reference like Prop[Prop]
        Pattern p = Pattern.compile("([a-zA-z]+)\\[(\\d+)\\]");
        Matcher m = p.matcher(path);

        if (m.matches()) {
            // The index is not checked against the list size; an index past the end throws from
            // get, and digits too large for an int throw from parseInt.
            int index =  Integer.parseInt(m.group(2));
            String subPath = m.group(1);
            AlarmEvent alarmEvent = alarmEvents.get(index);
            // Each indexed reference builds its own context over that event, so "Name[1]" reads
            // from event 1 only.
            return new PropertyBasedExpressionParseContext(null, propResolver, alarmEvent,false).tryCreateBoundExpression(subPath);
        }

        // Attempt 2: AlarmEvents.Count and AlarmEvents.MinPriority, etc
        CollectionPropertyExpression.CollectionProperty cp = CollectionPropertyExpression.CollectionProperty.parse(path);
        // Null means the path is not handled here, so the caller can try other contexts.
        return cp == null ? null : new CollectionPropertyExpression(cp, alarmEvents);
    }

    /**
     * Checks for a section of a string contained within "{{" and "}}" characters and repeats
     * that section once for every alarm event. Inside the section, every "{...}" reference gets
     * the index "[i]" of the current event inserted before its closing brace, or before its
     * first '|' if it has one. If the section ends with a comma, the comma after the last
     * repetition is dropped.
     *
     * @param expression The expression that may contain a "{{ }}" section.
     * @return The expression with the section expanded.
     */
    public String expandCollectionReferences(String expression) throws Exception {

        if (StringUtils.isBlank(expression)) {
            return "";
        }

        int start = expression.indexOf("{{");
        int end = -1;
        if (start >= 0) {
            end = expression.indexOf("}}", start);
            // Extends the closing match over extra '}' characters, so in "{{ {X}}}" the section
            // ends at the last pair and the inner "{X}" keeps its brace.
            while (end + 2 < expression.length()) {
                if (expression.charAt(end + 2) == '}') {
                    end++;
                } else {
                    break;
                }
            }

            // This also catches a missing "}}": end is then -1 plus the extra braces counted,
            // which stays at or below start.
            if (end <= start)
                throw new Exception("Invalid syntax. Multi-event expansion '{{' does not have a matching '}}'.");
        }

        if (start >= 0 && end >= 0) {
            StringBuilder ret = new StringBuilder();

            // Extract the symbol info.
            String expansionPattern = end - start == 2 ? "" : expression.substring(start + 2, end);

            // Append everything on the left side.
            ret.append(expression.substring(0, start));

            // If the symbol is not blank then build up the appropriate operational expression.
            if (!StringUtils.isBlank(expansionPattern)) {

                // Despite the names, lastOpen and lastClose track the current '{' and the position
                // just past the current '}'.
                int lastOpen = expansionPattern.indexOf('{');
                int lastClose = 0;
                int pos = 0;
                StringBuilder expanded = new StringBuilder();
                while (lastOpen >= 0) {
                    expanded.append(expansionPattern.substring(lastClose, lastOpen));
                    lastClose = expansionPattern.indexOf('}', lastOpen + 1);

                    // An unclosed '{' stops the scan; lastClose is then -1 and the rest of the
                    // pattern is not appended.
                    if (lastClose < 0) {
                        break;
                    } else {
                        // Looking for '|' separators.
                        pos = expansionPattern.indexOf('|', lastOpen);
                        // A '|' that lies beyond this reference's '}' belongs to a later
                        // reference, so the index goes before the brace instead.
                        if (pos < 0 || pos > lastClose)
                            pos = lastClose;

                        lastClose += 1;
                        expanded.append(expansionPattern.substring(lastOpen, pos));
                        // Example: "{Name|fmt}" becomes "{Name[_NDX_]|fmt}", and event 2 then
                        // gives "{Name[2]|fmt}".
                        expanded.append("[_NDX_]");
                        expanded.append(expansionPattern.substring(pos, lastClose));
                    }

                    lastOpen = expansionPattern.indexOf('{', lastClose);
                }

                if (lastClose >= 0 && lastClose < expansionPattern.length())
                    expanded.append(expansionPattern.substring(lastClose));

                String expandedStr = expanded.toString();
                // The comma test ignores trailing whitespace, so "{X}, " still counts as ending
                // with a comma.
                boolean endsWComma = expandedStr.trim().endsWith(",");
                if (!endsWComma) {
                    // Without a trailing comma, repetitions are separated by a newline unless the
                    // pattern already ends in whitespace.
                    if (!StringUtils.isWhitespace(Character.valueOf(expandedStr.charAt(expandedStr.length() - 1)).toString()))
                        expandedStr = expandedStr + "\n";
                }

                // Append a replacement for every evaluation.
                for (int i = 0; i < alarmEvents.size(); i++) {
                    // The last repetition drops its trailing comma.
                    if (i >= alarmEvents.size() - 1 && endsWComma) {
                        // Trimming first makes the comma the last character, so only the comma is
                        // cut off.
                        String temp = expandedStr.replace("_NDX_", Integer.valueOf(i).toString()).trim();
                        ret.append(temp.substring(0, temp.length() - 1));
                    } else {
                        // With no events, nothing is appended in place of the section.
                        ret.append(expandedStr.replace("_NDX_", Integer.valueOf(i).toString()));
                    }
                }
            }

            // Append everything after the {{ }} from the original expression.
            if (end + 2 < expression.length())
                ret.append(expression.substring(end + 2));

            return ret.toString();
        } else {
            return expression;
        }
    }

    /**
     * Computes a property over a collection of {@link AlarmEvent}s instead of a
     * single {@link AlarmEvent}.
     */
    static class CollectionPropertyExpression extends AbstractExpression {

        /** Orders events by ascending priority. */
        final static Comparator<AlarmEvent> PRIORITY_COMPARATOR = (o1, o2) -> o1.getPriority().compareTo(o2.getPriority());

        /**
         * Constants corresponding to the supported collection functions.
         */
        enum CollectionProperty {

            Count(Integer.class),
            MinPriority(Integer.class),
            MaxPriority(Integer.class);

            final Class<?> type;

            CollectionProperty(Class<?> type) {
                this.type = type;
            }

            Class<?> getType() {
                return type;
            }

            /**
             * Returns the CollectionProperty corresponding to a case-insensitive value of
             * "AlarmEvents.[CollectionPropertyName]", or null if no such CollectionProperty exists.
             */
            public static CollectionProperty parse(String s) {
                // Matching is case-insensitive, so "alarmevents.count" also resolves.
                for (CollectionProperty cp : values()) {
                    String ref = "AlarmEvents." + cp.name();
                    if (ref.equalsIgnoreCase(s)) {
                        return cp;
                    }
                }

                return null;
            }
        }

        private final CollectionProperty property;
        private final List<AlarmEvent> alarmEvents;

        private CollectionPropertyExpression(CollectionProperty property, List<AlarmEvent> alarmEvents) {
            this.property = property;
            this.alarmEvents = alarmEvents;
        }

        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            switch (property) {
                case Count:
                    return new BasicQualifiedValue(alarmEvents.size());
                case MinPriority:
                    // With no events, Collections.min and max throw NoSuchElementException. The
                    // value is the priority of the matching AlarmEvent, as an Integer.
                    return new BasicQualifiedValue(Collections.min(alarmEvents, PRIORITY_COMPARATOR).getPriority().getIntValue());
                case MaxPriority:
                    return new BasicQualifiedValue(Collections.max(alarmEvents, PRIORITY_COMPARATOR).getPriority().getIntValue());
                default:
                    return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
            }
        }

        public Class<?> getType() {
            return property.getType();
        }

        @Override
        public String getOpName() {
            return "CollectionProperty<" + property.name() + ">";
        }
    }

}
