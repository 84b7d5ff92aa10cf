/*
 * Implements the shared runtime behaviour of complex tags as a folder that adds a virtual
 * parameters child on top of its real children. Reads and writes of the tag itself go to a JSON
 * value node built at construction. Changes to the Parameters property are split into
 * per-parameter changes, which the inner ParameterNode receives before the folder applies the
 * rest. ParameterNode browses the owner's parameters with data types and override marks, and
 * writes one parameter by reconfiguring and saving the owning tag. Runtime properties such as the
 * structure tree, definition path, top-level path and full parameter model are computed whenever
 * they are read.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.RuntimeParameter;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.SubscriptionMonitor;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.AbstractPropertySetNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.SecureJsonValueNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractComplexTagNode extends FolderNode implements UdtNode {
    /**
     * One logger shared by the ParameterNode of every complex tag, returned from
     * ParameterNode.getLogger.
     */
    private static final LoggerEx PARAM_NODE_LOGGER = LoggerEx.newBuilder().build("tags.execution.nodes.ext.parameters");

    /**
     * Normal name of the parameters child, used unless a real child already has this name.
     */
    protected static final String PARAM_NODE_NAME = "Parameters";
    /**
     * Fallback name: when a real child is named "Parameters", the virtual node is named and
     * reached through this name instead.
     */
    protected static final String ALT_PARAM_NODE_NAME = "_Parameters";
    /**
     * Not stored among the folder's real children; it is reached only through getChildNode, browse
     * and hasChildren below.
     */
    ParameterNode paramNode = new ParameterNode();

    //exposes the complex value as a single JSON document
    SecureJsonValueNode jsonValues;

    public AbstractComplexTagNode(NodeId id, GatewayProviderContext ctx) {
        super(id, ctx);
        // Use null for the permissions context
        SubscriptionMonitor subscriptionMonitor = propertyManager.getSubscriptionMonitor(null);
        // Built once per node and returned by getDefaultPropertyNode, so every read and write of
        // the tag goes through it.
        jsonValues = new SecureJsonValueNode(ctx.getGatewayContext(), this, subscriptionMonitor);
    }

    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int givenOffset,
                              AtomicInteger currentOffset, SecurityContext securityContext) {
        //Browse parameters first, unless excluded by the filter or this is a type path
        BrowseFilter.FilterPropertyValue pv = filter.getFilterExcludeProperty(TagConstants.INCLUDE_UDT_PARAMS);
        // pv is non-null when the filter excludes UDT parameters; type paths never list the node,
        // and otherwise it is added before the folder's own children.
        if (pv == null && !TagConstants.isTypePath(getPath())) {
            results.add(paramNode.getBrowseInfo());
        }

        return super.browse(results, filter, givenOffset, currentOffset, securityContext);
    }

    @Override
    protected Node getDefaultPropertyNode() {
        return jsonValues;
    }

    @Override
    protected Property<?> getDefaultTagSubscriptionProp() {
        return SecureJsonValueNode.PROPERTY;
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        // The TypeId property is published as the sub type id; this override does not call the
        // superclass version.
        builder.subTypeId(getPropertyModel().get(WellKnownTagProps.TypeId));

        if (!isValid()) {
            // A node that fails validity still browses, but its value carries a configuration
            // error quality.
            builder.value(new BasicQualifiedValue(null, QualityCode.Error_Configuration.derive("Invalid type hierarchy")));
        }

        //sets the background color of the icon
        Integer hex = getPropertyModel().get(WellKnownTagProps.TypeColor);
        if (hex != null) {
            builder.attributes(new TagColorAttribute(hex));
        }
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        String typeId = getPropertyModel().getOrDefault(WellKnownTagProps.TypeId);
        // Reported as an error when a TypeId is set but the property model has no parent; a blank
        // or missing TypeId adds no message.
        if (!StringUtils.isBlank(typeId) && getPropertyModel().getParent() == null) {
            sample.addMessage("Parent Data Type Valid?", "false", DiagnosticsSample.DiagnosticLevel.ERROR);
        }
        super.sampleDiagnostics(sample);
    }

    @Override
    public boolean hasChildren() {
        // A tag with no real children still reports children when it has at least one parameter.
        return super.hasChildren() || paramNode.hasChildren();
    }

    protected boolean isParameterFolderOverridden() {
        // True when a real child is named "Parameters", which pushes the virtual node to the
        // fallback name.
        return hasChildNameKey(PARAM_NODE_NAME);
    }

    @Override
    public Node getChildNode(String name) {
        // Both names match case-insensitively, so "parameters" returns the virtual node unless a
        // real child holds that name, while "_parameters" always returns the virtual node.
        if (
            (PARAM_NODE_NAME.equalsIgnoreCase(name) && !isParameterFolderOverridden()) ||
            ALT_PARAM_NODE_NAME.equalsIgnoreCase(name)
        ) {
            return paramNode;
        }
        return super.getChildNode(name);
    }

    /**
     * Runs only when Parameters is already in the result set, and then adds each individual
     * parameter whose value differs between the local and incoming parameter sets; either side may
     * be null.
     */
    protected static void calculateParameterChanges(Set<Property<?>> results, BoundPropertySet local, BoundPropertySet config) {
        if (results.contains(WellKnownTagProps.Parameters)) {
            PropertySet localParams = local == null ? null : local.get(WellKnownTagProps.Parameters);
            PropertySet newParams = config == null ? null : config.get(WellKnownTagProps.Parameters);

            PropertyUtils.getModifiedProperties(localParams, newParams)
                .stream()
                .map(Parameter::get)
                .forEach(results::add);
        }
    }

    @Override
    protected void calculateChangedProperties(Set<Property<?>> results, BoundPropertySet local, BoundPropertySet config) {
        super.calculateChangedProperties(results, local, config);
        // Must come after the superclass call, which is where Parameters itself enters the result
        // set.
        calculateParameterChanges(results, local, config);
    }

    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        // Only Parameter entries are forwarded, so the node can refresh single parameters without
        // touching the other properties.
        paramNode.onPropertyChange(
            props.stream()
                 .filter(p -> p instanceof Parameter)
                 .collect(Collectors.toList())
        );
        if (props.contains(WellKnownTagProps.Parameters)) {
            // A change to the whole Parameters set also means parameters may have been added or
            // removed, so the child list is refreshed.
            paramNode.onChildrenChanged();
        }

        // Runs after the parameter node has been updated.
        super.applyPropertyChangesToTag(props);

    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // Each of these runtime values is rebuilt from the current tree on every call and never
        // cached.
        if (RuntimeTagProps.TypeStructure.equals(prop)) {
            //Build a tree of all members of this UDT instance
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));
        } else if (RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) AbstractComplexTagNode.getDefinitionPath(this);
        } else if (RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) NodeUtil.findClosestTopLevelUdt(this).getPath();
        } else if (RuntimeTagProps.FullParameterModel.equals(prop)) {
            // This recursive call does not match any branch above and falls through to the
            // superclass lookup.
            BoundPropertySet ps = getPropertyValue(WellKnownTagProps.Parameters);
            ParameterModel pm = new ParameterModel(getPath(), ps);

            //walk the structure to collect the parameters of all complex children
            updateParameterModel(pm, getChildren());
            return (T) pm;
        }
        return super.getPropertyValue(prop);
    }

    @Override
    public void read(CompletableFuture<QualifiedValue> cf, SecurityContext security, Optional<SubIndex> subIndex) {
        getDefaultPropertyNode().read(cf, security, subIndex);
    }

    @Override
    public void write(CompletableFuture<QualityCode> cf, SecurityContext security, Object value,
                      Optional<SubIndex> subIndex) {
        getDefaultPropertyNode().write(cf, security, value, subIndex);
    }

    /**
     * Updates a {@link ParameterModel} with any parameter overrides found in tags.
     * @param model the model to populate
     * @param children the children of the current tag context
     */
    protected void updateParameterModel(ParameterModel model, Collection<TagNode> children) {
        // Recursive walk: each complex child adds its path and parameters, and each structure
        // child is descended into, so a node matching both checks does both.
        for (TagNode n : children) {
            //complex tags contribute their own parameters
            if (n instanceof AbstractComplexTagNode) {
                BoundPropertySet ps = ((AbstractComplexTagNode) n).getWellKnownPropertyValue(WellKnownTagProps.Parameters);
                model.add(n.getPath(), ps);
            }
            //descend into structures to find nested complex tags
            if (n instanceof StructureNode) {
                updateParameterModel(model, ((StructureNode) n).getChildren());
            }
        }
    }


    protected PropertyValueSource getParameters() {
        // Used as the data source of the parameters node.
        return getWellKnownPropertyValue(WellKnownTagProps.Parameters);
    }


    /**
     * Inner class so it can read the owning tag's parameters, permissions, local configuration and
     * save method.
     */
    protected class ParameterNode extends AbstractPropertySetNode {
        public ParameterNode() {}

        @Override
        protected ExecutionManager getExecutionManager() {
            return AbstractComplexTagNode.this.getProviderContext().getGatewayContext().getExecutionManager();
        }

        @Override
        protected LoggerEx getLogger() {
            return PARAM_NODE_LOGGER;
        }

        @Override
        public String getName() {
            // Mirrors the lookup in getChildNode, so the browsed name always resolves back to this
            // node.
            return AbstractComplexTagNode.this.isParameterFolderOverridden() ? ALT_PARAM_NODE_NAME : PARAM_NODE_NAME;
        }

        @Override
        protected PropertyValueSource getTarget() {
            return AbstractComplexTagNode.this.getParameters();
        }

        @Override
        public Node getPropertyNode(Property<?> p) {
            if (p == null) {
                // A null property stands for the parameters folder itself; other properties are
                // wrapped as runtime parameters before the lookup.
                return this;
            } else {
                return super.getPropertyNode(RuntimeParameter.get(p));
            }
        }

        @Override
        public boolean hasChildren() {
            PropertyValueSource params = getTarget();
            return params != null && !params.getProperties().isEmpty();
        }

        public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset,
                                  AtomicInteger currentOffset, SecurityContext securityContext) {
            // Without read access nothing is listed and Good is still returned; a missing
            // parameter set gives Bad instead.
            PermissionsConfig readPermissions = AbstractComplexTagNode.this.getReadPermissions().orElse(null);
            if (TagPermissionsUtil.hasAccess(securityContext, readPermissions)) {
                PropertyValueSource ps = getTarget();
                if (ps == null) {
                    return QualityCode.Bad.derive("No source data available.");
                }

                // The local configuration is used only to decide which parameters carry the
                // override mark.
                BoundPropertySet localConfig = AbstractComplexTagNode.this.getLocalConfiguration(false);

                BoundPropertySet localParams = localConfig != null ? localConfig.get(WellKnownTagProps.Parameters) : null;
                NodeAttribute[] overrideAttribute =  new NodeAttribute[] {CommonTagAttributes.Override};
                NodeAttribute[] noAttribute = new NodeAttribute[0];
                for (Property<?> p : ps.getProperties()) {
                    //mark locally overridden parameters with the override attribute

                    DataTypeClass type = DataTypeClass.Integer;
                    if (p instanceof Parameter) {
                        ParameterValue pv = (ParameterValue) ps.get((Parameter) p);
                        if (pv != null) {
                            type = pv.getDatatype();
                        }
                    }

                    DataType dtype;
                    //map the parameter's data type class to a concrete data type
                    switch (type) {
                        case Integer:
                            dtype = DataType.Int4;
                            break;
                        case Float:
                            dtype = DataType.Float4;
                            break;
                        default:
                            dtype = type.getDataType();
                            break;
                    }
                    results.add(getPropertyDescription(
                        p,
                        dtype,
                        BasicQualifiedValue.fromObject(ps.getOrDefault(RuntimeParameter.get(p))),
                        (localParams != null && localParams.contains(p)) ? overrideAttribute : noAttribute
                    ));
                }
            }
            return QualityCode.Good;
        }

        @Override
        public NodeDescription getBrowseInfo() {
            BoundPropertySet local = AbstractComplexTagNode.this.getLocalConfiguration(false);
            // The folder entry itself is marked Override when the local configuration extends the
            // Parameters set.
            if (local != null && local.isExtended(WellKnownTagProps.Parameters)) {
                return getNodeDescription(getName(), CommonTagAttributes.Override);
            } else {
                return getNodeDescription(getName());
            }
        }

        @Override
        protected void writeProperty(CompletableFuture<QualityCode> cf, Property<?> target, Object value) {
            try {
                // A QualifiedValue written by a client is reduced to its raw value first.
                Object writeVal = BasicQualifiedValue.unwrap(value);
                BoundPropertySetDiff paramDiff = new BoundPropertySetDiff();
                BoundPropertySetDiff diff = new BoundPropertySetDiff();

                Parameter<?> param = Parameter.get(target);
                ParameterValue cur = (ParameterValue) getTarget().get((Parameter) param);

                ParameterValue pv = new ParameterValue();
                // An existing data type is kept and the value coerced to its Java type; otherwise
                // the type is inferred from the value's class, and a null value leaves it unset.
                if (cur != null && cur.getDatatype() != null) {
                    pv.setDatatype(cur.getDatatype());
                    pv.setValue(TypeUtilities.coerceNullSafe(writeVal, pv.getDatatype().getJavaType()));
                } else {
                    pv.setValue(writeVal);
                    if (writeVal != null) {
                        pv.setDatatype(DataType.getTypeForClass(writeVal.getClass()).getTypeClass());
                    }
                }

                // Nested diffs: the outer diff sets Parameters to an inner diff holding only this
                // parameter, so other parameters are left unchanged.
                diff.set((Parameter) param, pv);

                paramDiff.set(WellKnownTagProps.Parameters, diff);
                // The change is applied to the running tag before it is saved.
                AbstractComplexTagNode.this.configureTag(paramDiff);
                AbstractComplexTagNode.this.save();

                cf.complete(QualityCode.Good);
            } catch (Exception e) {
                getLogger().error("Error writing to parameter", e);
                cf.complete(QualityCode.Error_Exception.derive(e.getMessage()));
            }
        }

        @Override
        public String toString() {
            return "ParametersNode";
        }
    }

    /**
     * Returns the TypeId of the nearest UDT node parsed as a tag path, or null when the node has
     * no UDT ancestor.
     */
    static TagPath getDefinitionPath(TagNode node) {
        TagNode instance = NodeUtil.findClosestUdtNode(node);
        if (instance != null) {
            return TagPathParser.parseSafe((String) instance.getPropertyModel().getOrDefault(WellKnownTagProps.TypeId));
        }
        return null;
    }
}
