/*
 * Expands brace-delimited parameter references inside tag definitions and UDT members, producing
 * copies in which each reference is replaced by a value from a parameter scope. expand copies a
 * tag and rewrites its eligible simple properties, alarm property values and event script text.
 * expandPropertySet does the same for a set of parameters, coercing each result to its property's
 * type. expandMembers places members in a path tree and walks it from the root, building each
 * member's scope from its parents' scope, well-known name and path parameters, and its own
 * expanded parameters, then expanding the member's tag with that scope. AttributeParseContext is
 * given to the parser to resolve each reference, with an optional offset and number format, into a
 * constant.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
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
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.udt.DefaultMember;
import com.garvozo.ignition.common.sqltags.udt.WellKnownUDTParameters;
import com.garvozo.ignition.common.tags.upgrade.LegacyTagPropUpgrader;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Keeps one logger and one parser per instance; every public expansion call builds its own
 * AttributeParseContext, so no scope is carried from one call to the next.
 */
public class ComplexAttributeRefCompiler {
    Logger log = LogManager.getLogger(getClass());
    StringParser parser = StringParser.newStandardParser_NonLocalized();
    /**
     * Matches an opening brace followed somewhere later by a closing brace; with find(), "Motor
     * {Num}" qualifies and "Motor" does not, and only qualifying strings are sent through the
     * parser.
     */
    private static final Pattern PATTERN = Pattern.compile("\\{.*\\}");
    /**
     * The tag properties expand() tries in turn; skipExpansion can still exclude some of them for
     * a given tag.
     */
    public static EnumSet<TagProp> ELIGIBLE_PROPS = LegacyTagPropUpgrader.ELIGIBLE_BIND_PROPS;

    // Expands a standard tag
    public Tag expand(PropertySet scope, Tag def) {
        // Returns def itself, not a copy, when there is nothing to substitute; otherwise attribute
        // changes are written to the TagDefinition copy made below.
        if (log.isDebugEnabled())
            log.debug(String.format("Expanding tag '%s' with scope [%s]", def.getName(), scope));

        if (scope == null || scope.getCount() == 0)
            return def;

        final AttributeParseContext parseCtx = new AttributeParseContext(scope);

        TagDefinition ret = new TagDefinition(def);

        // Expand parameter references in the eligible simple properties
        for (TagProp p : ELIGIBLE_PROPS) {
            if (!skipExpansion(ret, p)) {
                try {
                    // Non-string values and strings without a brace pair give null, so those
                    // properties keep their current value.
                    String expandedVal = getExpandedValue(parseCtx, ret.getAttribute(p).getValue());

                    if (expandedVal != null)
                        ret.setAttribute(p, new BasicQualifiedValue(expandedVal));
                }
                catch (Exception ex) {
                    if (log.isDebugEnabled()) {
                        // Only reported when debug logging is enabled
                        log.error(String.format("Error expanding potential parameter reference in tag '%s', property '%s'. Value: '%s'",
                                def.getName(), p.name(), ret.getAttribute(p).getValue()), ex);
                    }
                }
            }
        }

        AlarmConfiguration config = ret.getAlarmStates();
        if (config != null) {
            for (AlarmDefinition almDef : config.getDefinitions()) {
                for (PropertyValue pv : almDef) {
                    try {

                        //Check if this is a bound alarm property. If so get the expandable value from the BAP
                        Object toExpand;
                        // For plain values and UDT-parameter bindings the result is coerced to the
                        // alarm property's declared type; other bindings only keep a string form,
                        // so Object is used for them.
                        final BoundAlarmProperty.BindType bindType;
                        // Bound alarm properties are expanded through their string representation;
                        // plain values are expanded as they are.
                        if (pv.getValue() instanceof BoundAlarmProperty) {
                            final BoundAlarmProperty prop = (BoundAlarmProperty) pv.getValue();
                            toExpand = prop.getStringRepresentation();
                            bindType = prop.getBindType();
                        } else {
                            toExpand = pv.getValue();
                            bindType = null;
                        }

                        // Typed expansion so that non-string alarm properties are coerced to their property type
                        Object exp = getExpandedTypedValue(parseCtx, toExpand,
                            (bindType == null || bindType == BoundAlarmProperty.BindType.UDTParameter) ? pv.getProperty().getType() : Object.class);

                        // Reference comparison: the value is written back only when the returned
                        // object is not the very object passed in.
                        if (exp != toExpand) {

                            //Just set the string representation on the BAP
                            //For the case of udt params we need to NOT do that and set the resulting object directly.
                            if (bindType == null || bindType == BoundAlarmProperty.BindType.UDTParameter) {
                                // The old entry is removed before the new value is set under the
                                // same property.
                                almDef.remove(pv.getProperty());
                                almDef.set(new PropertyValue(pv.getProperty(), exp));
                            } else {
                                ((BoundAlarmProperty) pv.getValue()).setStringRepresentation(TypeUtilities.toString(exp));
                            }
                        }
                    } catch (Exception e) {
                        // Unlike the simple properties above, alarm failures are logged whatever
                        // the debug setting.
                        log.error(String.format("Error expanding parameter reference in tag '%s', alarm '%s', property '%s'",
                            def.getName(), almDef.getName(), pv.getProperty().getName()), e);
                    }
                }
            }
        }

        TagEventScripts scripts = ret.getEventScripts();
        if (scripts != null && scripts.getDefinedEvents().size() > 0) {

            for (String e : scripts.getDefinedEvents()) {
                try {
                    String expandedVal = getExpandedValue(parseCtx, scripts.get(e));

                    if (expandedVal != null) {
                        // The enabled flag is read before the script text is replaced and applied
                        // again afterwards, so the event's enabled state carries over.
                        boolean enabled = scripts.isEventEnabled(e);
                        scripts.set(e, expandedVal);
                        scripts.setEventEnabled(e, enabled);
                    }
                }
                catch (Exception ex) {
                    log.error(String.format("Error expanding parameter reference in tag '%s', event script '%s'",
                            def.getName(), e), ex);
                }
            }
        }

        return ret;
    }

    /**
     * Skips the Value property on dataset and array tags, and the derive getter and setter
     * expressions on tags whose core type is not DERIVED.
     */
    private boolean skipExpansion(Tag def, TagProp prop) {
        boolean dsOrArry = TagProp.Value == prop &&
                (def.getDataType() == DataType.DataSet || def.getDataType().isArray());

        boolean notDerived = (prop == TagProp.DeriveExpressionGetter || prop == TagProp.DeriveExpressionSetter) &&
                TagType.DERIVED != def.getType().getCoreType();

        return dsOrArry || notDerived;
    }

    /**
     * Returns target itself when scope is null and null when target is null; otherwise it returns
     * a new set holding each target property expanded against scope and coerced to that property's
     * type. Each value is read through an Object-typed property of the same name, and a property
     * whose expansion throws is logged and left out of the result.
     */
    @SuppressWarnings("unchecked")
    public PropertySet expandPropertySet(String tagName, PropertySet scope, PropertySet target) {
        if (scope == null)
            return target;
        if (target == null)
            return null;

        BasicPropertySet ret = new BasicPropertySet();
        AttributeParseContext parseCtx = new AttributeParseContext(scope);

        for (Property p : target.getProperties()) {
            try {
                ret.set(p, getExpandedTypedValue(parseCtx, target.get(new BasicProperty(p.getName(), Object.class)), p.getType()));
            }
            catch (Exception e) {
                log.error(String.format("Error expanding sub parameter reference '%s' in tag '%s'", p.getName(), tagName), e);
            }
        }

        return ret;
    }

    /**
     * Returns null when val is not a string containing a brace pair, so callers can tell "nothing
     * to expand" apart from a result; otherwise the whole string is parsed with ctx and the
     * executed value is turned into a string.
     */
    protected String getExpandedValue(AttributeParseContext ctx, Object val) throws Exception {
        if (val == null || !(val instanceof String) || !PATTERN.matcher((String) val).find())
            return null;
        else {
            String sval = (String) val;
            String ret = null;
            ret = TypeUtilities.toString(parser.parse(sval, ctx).execute().getValue());
            return ret;
        }
    }

    /**
     * Always returns a value coerced to returnType: inputs that can't be expanded are coerced as
     * they are, and when expansion leaves the text unchanged (e.g. "{Missing}" with no such
     * parameter) the original object is coerced rather than the re-stringified result.
     */
    protected Object getExpandedTypedValue(AttributeParseContext ctx, Object val, Class<?> returnType) throws Exception {
        if (val == null || !(val instanceof String) || !PATTERN.matcher((String) val).find())
            return TypeUtilities.coerce(val, returnType);
        else {
            String sval = (String) val;
            String ret = null;
            ret = TypeUtilities.toString(parser.parse(sval, ctx).execute().getValue());
            return TypeUtilities.coerce(ret.equals(sval) ? val : ret, returnType);
        }
    }

    /**
     * Expands params contained within a list of members that are themselves
     * bound to parameters outside the collection.
     *
     * @param membersIn List of UDT members that have parameter-containing bindings
     * @return list of expanded, new DefaultMember instances
     */
    public List<Member> expandMembers(PropertySet rootScope, Collection<Member> membersIn) {
        // Members are keyed by qualified name, so each member's path decides its parent in the
        // tree; the walk adds a member to ret before visiting its children, so parents come before
        // their descendants in the result.
        final ExpansionTree tree = new ExpansionTree();
        final List<Member> ret = new ArrayList<>();

        for (Member m: membersIn) {
            tree.put(m.getQualifiedName(), m);
        }

        // A null node starts the walk at the root, with rootScope as the outermost scope.
        tree.visit(null, rootScope, ret);

        return ret;
    }

    protected class ExpansionTree extends TagPathTree<Member> {

        /**
         * Expand the member at this node and then call visit() on the children if any.
         *
         * @param node The current node. Initially null, which means the root node.
         * @param scope The PropertySet that includes the inherited values + any parameters bound to this node or parents.
         */
        public void visit(TreeNode node, PropertySet scope, List<Member> expanded) {
            if (node == null) { node = getRoot(); }

            // Nodes that only group children carry no member and pass scope on to their children
            // unchanged.
            Member thisMember = node.getLeafValue();

            PropertySet tagScope = scope;
            if (thisMember != null) {
                // Enrich the scope with the tag name and path parameters for this member
                String folder = scope.get(WellKnownUDTParameters.PathToTag);
                tagScope = ExtendedPropertySet.extend(scope,
                        BasicPropertySet.of(
                                new PropertyValue(WellKnownUDTParameters.TagName, thisMember.getObject().getName()),
                                new PropertyValue(WellKnownUDTParameters.PathToTag,
                                        scope.get(WellKnownUDTParameters.PathToTag) +
                                                "/" +
                                                thisMember.getObject().getName()),
                                new PropertyValue(WellKnownUDTParameters.PathToParentFolder, folder)
                        )
                );
            }

            // The member's own parameters are expanded against tagScope, so they can refer to
            // inherited parameters and to the TagName and path values just added.
            PropertySet thisAttr = thisMember == null ? null : expandPropertySet(
                    thisMember.getObject().getName(),
                    tagScope,
                    (PropertySet) thisMember.getObject().getAttribute(TagProp.ExtendedProperties).getValue());

            // The rest of the scope extension, used both for this member and for its children
            PropertySet curScope = thisAttr == null ? tagScope : ExtendedPropertySet.extend(tagScope, thisAttr);

            // The tag is expanded with curScope, which layers the member's expanded parameters on
            // top of tagScope; the new DefaultMember is built from the original and given the
            // expanded tag.
            if (thisMember != null) {
                Tag expandedTag = expand(curScope, thisMember.getObject());
                DefaultMember newMem = new DefaultMember(thisMember);
                newMem.setObject(expandedTag);

                expanded.add(newMem);
            }

            if (node.childrenCount() > 0) {

                // Children of complex types get the InstanceName parameter set to this member's name
                if (thisMember != null && thisMember.getObject().getType().isComplex()) {
                    curScope = ExtendedPropertySet.extend(curScope, BasicPropertySet.of(
                            new PropertyValue(WellKnownUDTParameters.InstanceName, thisMember.getObject().getName())
                    ));
                }

                // Children receive curScope, which includes this member's TagName and PathToTag,
                // so their paths build on this member's path.
                for (PathTree.TreeNode n : node.getChildNodes().values()) {
                    visit(n, curScope, expanded);
                }
            }
        }
    }


    /**
     * Resolves each brace reference against the wrapped PropertySet while the string is being
     * parsed.
     */
    protected class AttributeParseContext implements ExpressionParseContext {
        PropertySet context;

        public AttributeParseContext(PropertySet context) {
            this.context = context;
        }

        @Override
        public Expression createBoundExpression(String val) throws RuntimeException {
           // val is the reference text; it may end in |format and, before that, in +n, -n or *n,
           // where n is an integer or the name of a numeric parameter. Example with Num = 5:
           // "Num+10|000" gives format "000", offset 10 and name "Num", so the value becomes 15,
           // formatted as "015".
           String format = null;
           String inside = val;
           int offset = 0;
           boolean subtract = false;
           boolean multiply = false;

           // A | at position 0 or as the last character is not treated as a format separator.
           int opPos = inside.lastIndexOf("|");
           if (opPos > 0 && opPos < (inside.length() - 1)) {
              format = inside.substring(opPos + 1);
              inside = inside.substring(0, opPos);
           }

           // Only one operator is used, chosen in this order: the last '+', else the last '-' past
           // position 0, else the last '*' past position 0. So "A*2+1" splits at '+' into name
           // "A*2" and offset 1.
           opPos = inside.lastIndexOf("+");
           if (opPos < 0) {
              opPos = inside.lastIndexOf("-");
              if (opPos > 0) {
                 subtract = true;
              } else {
                 opPos = inside.lastIndexOf("*");
                 if (opPos > 0) {
                    multiply = true;
                 }
              }
           }
           // If the operand is neither an integer nor a numeric parameter, inside keeps the
           // operator and operand, and the whole text is looked up as one name.
           if (opPos > 0 && opPos < (inside.length() - 1)) {
              String offsetStr = inside.substring(opPos + 1);
              try {
                 // A zero or negative literal, e.g. "A+-5", still strips the operator but leaves
                 // the value unchanged, because the arithmetic below runs only for offsets above
                 // 0.
                 offset = Integer.parseInt(offsetStr);
                 inside = inside.substring(0, opPos);
              } catch (NumberFormatException e) {
                 // See if there's a parameter with the name
                 Object offsetParam = context.get(new BasicProperty(offsetStr, Object.class));
                 if (offsetParam != null && TypeUtilities.isProperNumber(offsetParam.getClass())) {
                    offset = TypeUtilities.toInteger(offsetParam);
                    inside = inside.substring(0, opPos);
                 }
              }
           }

           // When the name is not in the context, the result is the original reference wrapped in
           // braces again, so an unresolved reference survives expansion as literal text and its
           // offset and format are dropped.
           String pathToUse = inside;
           BasicProperty<Object> paramProp = new BasicProperty<>(pathToUse, Object.class);
           // A parameter that is present with a null value still counts as found and yields a null
           // constant, with no offset or format applied.
           boolean paramExists = context.contains(paramProp);
           Object val2 = context.get(paramProp);

           if (offset > 0 || !StringUtils.isBlank(format)) {
              // Offset and format are only applied when the parameter has a value
              if (val2 != null) {
                 if (offset > 0) {
                    try {
                       // The arithmetic is done in int on the converted value; a
                       // ClassCastException from the conversion leaves the value as it was.
                       int v = TypeUtilities.toInteger(val2);
                       if (subtract) {
                          v -= offset;
                       } else if (multiply) {
                          v *= offset;
                       } else {
                          v += offset;
                       }
                       val2 = v;
                    } catch (ClassCastException e) {
                       // Ignore
                    }
                 }
                 if (!StringUtils.isBlank(format)) {
                    // The format is a DecimalFormat pattern, applied after any offset.
                    Format fmt = new DecimalFormat(format);
                    val2 = fmt.format(val2);
                 }
              }
           }

            // We wrap these up as constants instead of parameter expressions because we want the lookup
            // to happen during the expansion process rather than at runtime.

            return new ConstantExpression(paramExists ? val2 : String.format("{%s}", val));
        }

        @Override
        public FunctionFactory getFunctionFactory() {
            // Returns null, so this context gives the parser no function factory.
            return null;
        }
    }
}
