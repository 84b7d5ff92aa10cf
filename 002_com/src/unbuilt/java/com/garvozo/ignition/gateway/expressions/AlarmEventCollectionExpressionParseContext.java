package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AlarmEventCollectionExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    //We need the alarm events in order to provide access to things like count, min and max priority.
    //We also need a list of expression parse contexts based on the alarm events for:
    //property bound tag references
    //
    //For now, we'll try encapsulate the list of property based parse contexts internally but 
    //it may be pertinent to expose them.  
    private final List<AlarmEvent> alarmEvents;
    
    private PropertyResolver propResolver;

    public AlarmEventCollectionExpressionParseContext(PropertyResolver propResolver, List<AlarmEvent> alarmEvents){
        //TODO: Does it make sense that the base is based on the first entry in the collection? 
        super(new PropertyBasedExpressionParseContext(null, propResolver, alarmEvents.get(0)) );
        this.alarmEvents = alarmEvents;
        this.propResolver = propResolver;
    }

    @Override    
    protected Expression tryCreateBoundExpression(String path) {
        
        // Matches names like "Priority[2]"; the range A-z also lets through the characters between
        // Z and a.
        Pattern p = Pattern.compile("([a-zA-z]+)\\[(\\d+)\\]");
        Matcher m = p.matcher(path);
        if( m.matches() ){
            int index = Integer.parseInt( m.group(2) );
            String subPath = m.group(1);
            // An index beyond the list throws rather than returning null.
            AlarmEvent alarmEvent = alarmEvents.get(index);
            return new PropertyBasedExpressionParseContext(null, propResolver, alarmEvent).tryCreateBoundExpression(subPath);
        }
    
        //This collection-based expression parse context needs to be able to provide access to 
        //to collection properties like AlarmEvents.Count, AlarmEvents.MinPriority, etc. 
        CollectionPropertyExpression.CollectionProperty cp = CollectionPropertyExpression.CollectionProperty.parse(path);
        return cp == null ? null : new CollectionPropertyExpression(cp, alarmEvents);
    }


    // Take a message that can have multi interpolator elements inserted and expand it 
    // on a per alarm event basis. For instance, if the message specified is: 
    //   {{Alarm: {SourceName} Value: {TriggerValue} is {Priority}}}
    // , assuming that three alarm events existed, the expanded message would be: 
    //   Alarm: 22 Value: 22.1 is Critical
    //   Alarm: 23 Value: 21.8 is Warning
    //   Alarm: 24 Value: 18.9 is High
    //
    //Note that only things inside the double curlys get expanded. Other things are passed through 
    //unchanged.
    public String expandCollectionReferences(String expression) throws Exception {
        
        if(StringUtils.isBlank(expression) )
            return "";

        int start = expression.indexOf("{{");
        int end = -1;
        
        if( start >= 0) {
            end = expression.indexOf("}}", start);
            //keep going as long as we find }}} or more
            for(; end + 2 < expression.length() && expression.charAt(end + 2) == '}'; end++);
            // end is -1 when no "}}" follows, failing this check; only the first "{{...}}" pair is
            // expanded.
            if( end <= start )
                throw new Exception("Invalid syntax. Multi-event expansion '{{' does not have a matching '}}'.");
        }
        
        if( start >= 0 && end >= 0) {
            StringBuilder ret = new StringBuilder();
            String expansionPattern = end - start == 2 ? "" : expression.substring(start+2, end);
            ret.append(expression.substring(0, start));
            if( !StringUtils.isBlank(expansionPattern) ) {
                int lastOpen = expansionPattern.indexOf("{");
                int lastClose = 0;
                int pos = 0;
                StringBuilder expanded = new StringBuilder();
                while(lastOpen >= 0) {
                    expanded.append( expansionPattern.substring(lastClose, lastOpen) );
                    lastClose = expansionPattern.indexOf("}", lastOpen + 1);
                    if( lastClose < 0 )
                        break;
                    //if a pipe exists at all, it has to be between lastOpen and lastClose
                    pos = expansionPattern.indexOf("|", lastOpen);
                    //skip over any pipes outside of the braces we're looking at
                    if( pos < 0 || pos > lastClose )
                        pos = lastClose;
                    // Now points just past the closing brace, the start of the next literal text.
                    lastClose++;
                    expanded.append( expansionPattern.substring(lastOpen, pos) );
                    //We're going to insert a marker here for the interpolator - [_NDX_] means to replace it with the current 
                    //positional index. 
                    expanded.append("[_NDX_]");
                    expanded.append( expansionPattern.substring(pos, lastClose) );
                    lastOpen = expansionPattern.indexOf("{", lastClose);
                } //while

                // An unclosed "{" leaves lastClose at -1, dropping the text from that brace on.
                if(lastClose >=0 && lastClose < expansionPattern.length() )
                   expanded.append( expansionPattern.substring(lastClose) );
                
                //Validate the expression a bit. If it seems to be a JSON-like
                //comma-separated set of objects ensure that we don't have an 
                //extra comma on the end. Also, ensure that the pattern ends in some 
                //sort of whitespace so that we get proper separation when we expand. 
                String expandedStr = expanded.toString(); 
                boolean endsWComma = expandedStr.trim().endsWith(",");
                
                // Ensures each repetition is separated, adding a newline when the pattern ends in
                // a visible character.
                if( !endsWComma && !StringUtils.isWhitespace( ((Character)expandedStr.charAt(expandedStr.length()-1)).toString() ) )
                    expandedStr = expandedStr + "\n";
                
                for(int i = 0; i < alarmEvents.size(); i++) {
                    // On the last event the trailing comma is trimmed off, giving valid
                    // comma-separated output.
                    if(i >= (alarmEvents.size() - 1) && endsWComma ) {
                        /*If we are on the last iteration, and the pattern ended with , then remove it. */
                        String temp = expandedStr.replace("_NDX_", ((Integer)i).toString()).trim();                         
                        ret.append( temp.substring(0, temp.length() - 1) );
                    } else 
                        ret.append( expandedStr.replace("_NDX_", ((Integer)i).toString()) );
                    
                } //for each alarm event
            } //if expansion pattern is not blank
            if(end + 2 < expression.length() )
                ret.append( expression.substring(end + 2) );
            return ret.toString();
        } //if start and end >= 0, aka if we found a SINGLE SET of {{}}
        else
            return expression; 

    } //expandCollectionReferences 

    /** A collection property expression can look like: 
     *  AlarmEvents.Count
     *  AlarmEvents.MinPriority
     *  AlarmEvents.MaxPriority 
     */
    static class CollectionPropertyExpression extends AbstractExpression {

        //TODO: This should probably be somehow re-usable for other situations where we're dealing with alarm priorities? 
        //I could see having this simple comparator exposed through the alarming module. 
        static final Comparator<AlarmEvent> PRIORITY_COMPARATOR = new Comparator<AlarmEvent>() {

            @Override
            public int compare(AlarmEvent o1, AlarmEvent o2) {
                // Throws if any event has a null priority; an empty list makes min and max throw.
                return o1.getPriority().compareTo(o2.getPriority());
            }
        };
        
        private final CollectionProperty property;
        private final List<AlarmEvent> alarmEvents;
        
        enum CollectionProperty {
            
            Count(Integer.class),
            MinPriority(Integer.class),
            MaxPriority(Integer.class);
        
            final Class<?> type;
            
            CollectionProperty(Class<?> type) {
                this.type = type;
            }
            
            Class<?> getType() { return type; }
            
            public static CollectionProperty parse(String s) {
                for(CollectionProperty cp : CollectionProperty.values()) {
                    String ref = "AlarmEvents." + cp.name();
                    if(ref.equalsIgnoreCase(s))
                        return cp;
                } //for
                return null;
            } //parse
            
        } //CollectionProperty
        
        private CollectionPropertyExpression(CollectionProperty property, List<AlarmEvent> alarmEvents){
            this.property = property;
            this.alarmEvents = alarmEvents;
        }
        
        @Override
        public QualifiedValue execute() throws ExpressionException {
            switch(this.property) {
            case Count:
                return new BasicQualifiedValue(alarmEvents.size());
            case MinPriority:
                // The value is the priority of the event with the lowest priority.
                return new BasicQualifiedValue( Collections.min(alarmEvents, PRIORITY_COMPARATOR).getPriority().getIntValue() );
            case MaxPriority:
                return new BasicQualifiedValue( Collections.max(alarmEvents, PRIORITY_COMPARATOR).getPriority().getIntValue() );

            }
            
            // Reached only if a new enum constant has no case above.
            return new BasicQualifiedValue(null, DataQuality.EXPRESSION_EVAL_ERROR);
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
