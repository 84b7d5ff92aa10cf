/*
 * Substitutes parameter references in tag definitions, using a property set as the scope. expand
 * parses each eligible string property and each alarm property with a StringParser. Its parse
 * context, AttributeParseContext, resolves a reference to the scope value, optionally shifted by
 * an integer offset and formatted with a decimal pattern, and leaves unknown names as {name}.
 * expandMembers places members in a path tree by qualified name and walks it from the root. Each
 * member's extended properties are expanded in its parent's scope and then combined with that
 * scope for the member and its children.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty.BindType;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.udt.DefaultMember;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Expands values with variable references, and expands all variants of complex tag members including
 * UDT instances into a list of fully expanded tag members with expression attributes expanded as well.
 */
public class ComplexAttributeRefCompiler {

    Logger log = LogManager.getLogger(getClass());
    StringParser parser = StringParser.newStandardParser_NonLocalized();
    /**
     * Only these tag properties are scanned for references in expand; all other properties of the
     * copy are left as they are.
     */
    private static EnumSet<TagProp> ELIGIBLE_PROPS = EnumSet.of(TagProp.Value, TagProp.Documentation,
            TagProp.OPCItemPath, TagProp.OPCServer, TagProp.OPCWriteBackServer, TagProp.OPCWriteBackItemPath,
            TagProp.Tooltip, TagProp.AlertNotes, TagProp.AlertMessage, TagProp.AlertMessageSubject,
            TagProp.AlertDisplayPath, TagProp.Expression, TagProp.EngUnit);
    
    /**
     * Expand references in a tag definition. Expands references in the eligible properties and in the
     * alarm definitions.
     * @param scope The parameters available for expansion.
     * @param def The tag definition to expand.
     * @return The expanded copy, or the given definition if the scope is empty.
     */
    public Tag expand(PropertySet scope, Tag def) {
        if (log.isDebugEnabled()) log.debug(String.format("Expanding tag '%s' with scope [%s]", def.getName(), scope));
        // With a null or empty scope the same definition object is returned, so callers cannot
        // rely on getting a new instance back.
        if (scope == null || scope.getCount() == 0) return def;
        AttributeParseContext parseCtx = new AttributeParseContext(scope);
        TagDefinition ret = new TagDefinition(def);

        for (TagProp p : ELIGIBLE_PROPS) {
            try {
                // Non-string values come back as null and are left as they are; string values are
                // replaced with the parsed result even when the text did not change.
                String expandedVal = getExpandedValue(parseCtx, ret.getAttribute(p).getValue());
                if (expandedVal != null) {
                    ret.setAttribute(p, new BasicTagValue(expandedVal));
                }
            } catch (Exception ex) {
                // A failure on one property is logged and skipped, so the remaining properties
                // still expand; the full stack trace is logged only at debug level.
                if (log.isDebugEnabled()) {
                    log.error(String.format("Error expanding potential parameter reference in tag '%s'," +
                            " property '%s'. Value: '%s'", def.getName(), p.name(), ret.getAttribute(p).getValue()), ex);
                } else {
                    log.warn(String.format("Error expanding potential parameter reference in tag '%s'," +
                            " property '%s'. Value: '%s'. Message: '%s'. " +
                            "Turn logger to debug for full stack trace.", def.getName(), p.name(),
                            ret.getAttribute(p).getValue(), ex.getMessage()));
                }
            }
        }

        AlarmConfiguration config = ret.getAlarmStates();

        if (config != null) {
            for (AlarmDefinition almDef : config.getDefinitions()) {
                for (PropertyValue pv : almDef) {
                    try {
                        BindType bindType = null;
                        Object toExpand;

                        // For a bound property its string form is expanded, and the bind type
                        // decides whether the result replaces the value or goes back into the
                        // binding.
                        if (pv.getValue() instanceof BoundAlarmProperty) {
                            BoundAlarmProperty prop = (BoundAlarmProperty) pv.getValue();
                            toExpand = prop.getStringRepresentation();
                            bindType = prop.getBindType();
                        } else {
                            toExpand = pv.getValue();
                            bindType = null;
                        }

                        // Bound properties other than UDT parameters keep the Object type, because
                        // their result is stored back as text; plain values and UDT parameter
                        // bindings are coerced to the property's declared type.
                        Object exp = getExpandedTypedValue(parseCtx, toExpand, bindType != null && bindType != BindType.UDTParameter ? Object.class : pv.getProperty().getType());
                        // Identity check: a value is skipped only when the expansion step hands
                        // back the very same object, which it does when parsing left the text
                        // unchanged.
                        if (exp != toExpand) {

                            if (bindType == null || bindType == BindType.UDTParameter) {
                                // Removing and then setting replaces the entry for this property;
                                // for a UDT parameter binding the bound property itself is
                                // replaced by the plain expanded value.
                                almDef.remove(pv.getProperty());
                                almDef.set(new PropertyValue(pv.getProperty(), exp));
                            } else {
                                ((BoundAlarmProperty) pv.getValue()).setStringRepresentation(TypeUtilities.toString(exp));
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one alarm property is logged, and the loop goes on with the
                        // next property.
                        log.error(String.format("Error expanding parameter reference in tag '%s', alarm '%s'," +
                                " property '%s'", def.getName(), almDef.getName(),
                                pv.getProperty().getName()), e);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns target as it is when scope is null, and null when target is null. Otherwise it
     * builds a new set with each property expanded and coerced to its type; a property that fails
     * is logged and left out of the result.
     */
    protected PropertySet expandPropertySet(String tagName, PropertySet scope, PropertySet target) {
        if (scope == null) return target;
        if (target == null) return null;
        BasicPropertySet ret = new BasicPropertySet();
        AttributeParseContext parseCtx = new AttributeParseContext(scope);

        for (Property p : target.getProperties()) {
            try {
                ret.set(p, getExpandedTypedValue(parseCtx, target.get(p), p.getType()));
            } catch (Exception e) {
                log.error(String.format("Error expanding sub parameter reference '%s' in tag '%s'",
                        p.getName(), tagName), e);
            }
        }

        return ret;
    }

    protected String getExpandedValue(AttributeParseContext parseCtx, Object rawValue) throws Exception {
        // Only String values are expanded; null and other types return null, which expand treats
        // as nothing to replace.
        if (rawValue == null || !(rawValue instanceof String)) return null;
        String sval = TypeUtilities.toString(rawValue);
        String expandedVal = null;
        expandedVal = TypeUtilities.toString(parser.parse(sval, parseCtx).execute().getValue());
        return expandedVal;
    }

    protected Object getExpandedTypedValue(AttributeParseContext parseCtx, Object rawValue, Class<?> type) throws Exception {
        // Null in gives null out, which expand sees as the same object and skips.
        if (rawValue == null) return null;
        String sval = TypeUtilities.toString(rawValue);
        String expandedVal = null;
        expandedVal = TypeUtilities.toString(parser.parse(sval, parseCtx).execute().getValue());
        // When expansion leaves the text identical, the original object is coerced instead of its
        // string form, so an Integer 5 stays an Integer on its way into coercion.
        return TypeUtilities.coerce((expandedVal.equals(sval)) ? rawValue : expandedVal, type);
    }

    /**
     * Expands the member list.
     *
     * @param rootScope Root tag context.
     * @return Expanded member list.
     */
    public List<Member> expandMembers(PropertySet rootScope, Collection<Member> membersIn) {
        // Members are keyed by qualified name, so a member's place in the tree follows its path,
        // and the result comes back in tree order rather than input order.
        ExpansionTree tree = new ExpansionTree();
        List<Member> ret = new ArrayList<Member>();

        for (Member m : membersIn) {
            tree.put(m.getQualifiedName(), m);
        }

        // Starts at the root with rootScope; visit fills ret depth-first, adding each member
        // before its children.
        tree.visit(null, rootScope, ret);
        return ret;
    }

    protected class ExpansionTree extends TagPathTree<Member> {
        public void visit(PathTree.TreeNode node, PropertySet scope, List<Member> expanded) {
            if (node == null) node = getRoot();
            // Path nodes without a member pass the scope on to their children unchanged.
            Member thisMember = (Member) node.getLeafValue();
            // The member's own extended properties are expanded against the parent scope first, so
            // they can refer to the parent's parameters.
            PropertySet thisAttr = (thisMember == null) ? null : expandPropertySet(thisMember.getObject().getName(), scope,
                    (PropertySet) thisMember.getObject().getAttribute(TagProp.ExtendedProperties).getValue());
            PropertySet curScope = (thisAttr == null) ? scope : ExtendedPropertySet.extend(scope, thisAttr);

            if (thisMember != null) {
                // setObject is called on the new DefaultMember built from the input member, not on
                // the input member itself.
                Tag expandedTag = expand(curScope, thisMember.getObject());
                DefaultMember newMem = new DefaultMember(thisMember);
                newMem.setObject(expandedTag);
                expanded.add(newMem);
            }

            // Children are visited with the combined scope, so parameters defined on this member
            // reach every member below it.
            for (PathTree.TreeNode n : node.getChildNodes().values()) {
                visit(n, curScope, expanded);
            }
        }
    }

    protected class AttributeParseContext implements ExpressionParseContext {
        PropertySet context;
        public AttributeParseContext(PropertySet context) {
            this.context = context;
        }

        /**
         * Reads a reference as name, name+N or name-N, optionally followed by |pattern. Example:
         * 'Index+2|00' with Index=5 gives format '00', then inside 'Index+2', offset 2, name
         * 'Index', value 7, formatted as '07'.
         */
        public Expression createBoundExpression(String path) throws RuntimeException {
            String format = null;
            String inside = path;
            int offset = 0;
            boolean subtract = false;
            int opPos = inside.lastIndexOf("|");
            
            // A bar at the start or the end is not taken as a separator, so 'x|' keeps the bar as
            // part of the name.
            if (opPos > 0 && opPos < inside.length() - 1) {
                format = inside.substring(opPos+1);
                inside = inside.substring(0, opPos);
            }

            // A '+' is searched for first, and '-' only when there is no '+'; a sign at position 0
            // never counts, so '-5' is looked up as a name.
            opPos = inside.lastIndexOf("+");

            if (opPos < 0) {
                opPos = inside.lastIndexOf("-");
                if (opPos > 0) {
                    subtract = true;
                }
            }

            // The offset may be a literal integer or the name of a numeric scope parameter. If it
            // is neither, the operator stays in the name, so 'A-B' with B absent is looked up as
            // 'A-B'.
            if (opPos > 0 && opPos < inside.length() - 1) {
                String offsetStr = inside.substring(opPos + 1);

                try {
                    offset = Integer.parseInt(offsetStr);
                    inside = inside.substring(0, opPos);
                } catch (NumberFormatException e) {
                    Object offsetParam = context.get(new BasicProperty<Object>(offsetStr, Object.class));

                    if (offsetParam != null && TypeUtilities.isProperNumber(offsetParam.getClass())) {
                        offset = TypeUtilities.toInteger(offsetParam);
                        inside = inside.substring(0, opPos);
                    }

                }
            }

            String pathToUse = inside;

            Property<Object> paramProp = new BasicProperty<Object>(pathToUse, Object.class);
            // Presence is checked separately from the value, so a parameter that exists with a
            // null value resolves to null rather than to the braced text.
            boolean paramExists = context.contains(paramProp);
            Object val = context.get(paramProp);

            // Offset and format apply only when the value is not null and the offset is positive,
            // so 'x+0' does nothing, and 'x+-3' parses an offset of -3 that is then not applied.
            if ((offset > 0 || StringUtils.isBlank(format) == false) && val != null) {
                if (offset > 0) {
                    try {
                        // A value that cannot be turned into an integer, signalled by
                        // ClassCastException, keeps its original value.
                        val = TypeUtilities.toInteger(val) + ((subtract) ? (-1 * offset) : offset);
                    } catch (ClassCastException cce) {
                        // Do nothing, it's not an integer.
                    }
                }
                
                if (!StringUtils.isBlank(format)) {
                    // Formatting runs after the offset, so the pattern applies to the shifted
                    // number.
                    Format fmt = new DecimalFormat(format);
                    val = fmt.format(val);
                }
            }

            // A missing parameter yields the whole original reference in braces, with any offset
            // and format, so unresolved references survive expansion as text.
            return new ConstantExpression((paramExists) ? val : String.format("{%s}", path));
        }

        public FunctionFactory getFunctionFactory() {
            // No functions are offered to the parser here.
            return null;
        }
    }
}
