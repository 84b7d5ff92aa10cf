/*
 * Provides a folder-based UDT node whose own value reads and writes go to a SecureJsonValueNode.
 * Its parameters are exposed through an inner ParameterNode child, which is reachable by the names
 * "Parameters" or "_Parameters" and added to browse results. Property changes pass through
 * applyPropertyChangesToTag. Parameter properties are forwarded to the parameter node, and an
 * Enabled change on a started UDT instance is pushed to the children as ParentEnabled. Several
 * runtime properties are computed from the node tree on request. A parameter write is turned into
 * a nested configuration diff and applied with configureTag followed by save.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.RuntimeParameter;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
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
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractComplexTagNode extends FolderNode implements UdtNode {

    /**
     * Shared by the parameter node of every instance, since ParameterNode returns it from
     * getLogger.
     */
    private static final LoggerEx PARAM_NODE_LOGGER = LoggerEx.newBuilder().build("tags.execution.nodes.ext.parameters");

    protected static final String PARAM_NODE_NAME = "Parameters";
    protected static final String ALT_PARAM_NODE_NAME = "_Parameters";

    /**
     * One shared value with a null payload and a configuration-error quality, returned as the
     * display value of any invalid node.
     */
    private static final BasicQualifiedValue invalidHierarchyQv = new BasicQualifiedValue(
        null,
        QualityCode.Error_Configuration.derive(BundleUtil.i18n("TagQualities.InvalidHierarchy"))
    );

    /**
     * An inner-class instance, so its target, name and permissions are always read from the
     * enclosing node.
     */
    ParameterNode paramNode = new ParameterNode();
    SecureJsonValueNode jsonValues;

    public AbstractComplexTagNode(NodeId id, GatewayProviderContext context) {
        super(id, context);

        // Built in the constructor because it needs the gateway context, this node and a
        // subscription monitor from the property manager.
        SubscriptionMonitor subscriptionMonitor = propertyManager.getSubscriptionMonitor(null);
        jsonValues = new SecureJsonValueNode(context.getGatewayContext(), this, subscriptionMonitor);
    }

    @Override
    public QualityCode browse(
        List<NodeDescription> results,
        BrowseFilter filter,
        int givenOffset,
        AtomicInteger currentOffset,
        SecurityContext securityContext
    ) {
        // If we're browsing, add the parameters node to the list
        BrowseFilter.FilterPropertyValue pv = filter.getFilterExcludeProperty(TagConstants.INCLUDE_UDT_PARAMS);
        // The parameter node is listed before the superclass adds the regular children. It is left
        // out when the filter excludes INCLUDE_UDT_PARAMS or when this node lives under a type
        // path.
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
        // This override does not call super. It sets only the sub-type id and, when a TypeColor is
        // configured, a color attribute.
        builder.subTypeId(getPropertyModel().get(WellKnownTagProps.TypeId));
        Integer hex = getPropertyModel().get(WellKnownTagProps.TypeColor);
        if (hex != null) {
            builder.attributes(new TagColorAttribute(hex));
        }
    }

    @Override
    protected QualifiedValue getDisplayValue() {
        return !isValid() ? getInvalidTypeBrowseValue() : super.getDisplayValue();
    }

    protected QualifiedValue getInvalidTypeBrowseValue() {
        return invalidHierarchyQv;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        String typeId = getPropertyModel().getOrDefault(WellKnownTagProps.TypeId);

        // Reports an error when a TypeId is configured but the property model has no parent,
        // meaning the named parent type did not resolve.
        if (!StringUtils.isBlank(typeId) && getPropertyModel().getParent() == null) {
            sample.addMessage("Parent Data Type Valid?", "false", DiagnosticsSample.DiagnosticLevel.ERROR);
        }

        super.sampleDiagnostics(sample);
    }

    @Override
    public boolean hasChildren() {
        // The parameter node counts as a child only when at least one parameter exists.
        return super.hasChildren() || paramNode.hasChildren();
    }

    protected boolean isParameterFolderOverridden() {
        // A real child named "Parameters" takes that name, and the parameter node is then reached
        // only as "_Parameters".
        return hasChildNameKey(PARAM_NODE_NAME);
    }

    @Override
    public Node getChildNode(String name) {
        // Both names match case-insensitively. "parameters" returns the parameter node unless a
        // real child owns that name, in which case the lookup falls to super. "_PARAMETERS" always
        // returns the parameter node.
        if ((PARAM_NODE_NAME.equalsIgnoreCase(name) && !isParameterFolderOverridden()) ||
            ALT_PARAM_NODE_NAME.equalsIgnoreCase(name)) {

            return paramNode;
        } else {
            return super.getChildNode(name);
        }
    }

    @Override
    protected void calculateChangedProperties(
        Set<Property<?>> results,
        BoundPropertySet local,
        BoundPropertySet config
    ) {
        super.calculateChangedProperties(results, local, config);

        // Detect changes in parameters.
        PropertyUtils.calculateParameterChanges(results, local, config);
    }

    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        //find the annotated parameters that changed
        List<Property<?>> parameters = props.stream()
            .filter(Parameter.class::isInstance)
            .toList();

        // The parameter node is told which Parameter properties changed before the superclass
        // applies the changes. A change to the whole Parameters property also makes it refresh its
        // children.
        paramNode.onPropertyChange(parameters);

        if (props.contains(WellKnownTagProps.Parameters)) {
            paramNode.onChildrenChanged();
        }

        super.applyPropertyChangesToTag(props);

        // Runs only for a started UDT instance whose Enabled changed. Each direct child is told
        // its ParentEnabled changed, and then the child configuration change is signalled.
        if (isStarted() && props.contains(WellKnownTagProps.Enabled) &&
            getCoreType() == TagObjectType.UdtInstance) {

            Collection<Property<?>> p = Arrays.asList(RuntimeTagProps.ParentEnabled);
            for (TagNode n : getChildren()) {
                n.onInheritedPropertiesChanged(p);
            }

            onChildConfigurationChanged();
        }
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // These runtime properties are not stored but computed on each read. TypeStructure and
        // TopLevelPath come from the closest top-level UDT. UdtRootPath is the parsed TypeId of
        // the closest UDT node.
        if (RuntimeTagProps.TypeStructure.equals(prop)) {
            return (T) NodeUtil.buildUdtStructureTree(NodeUtil.findClosestTopLevelUdt(this));

        } else if (RuntimeTagProps.UdtRootPath.equals(prop)) {
            return (T) getDefinitionPath(this);

        } else if (RuntimeTagProps.TopLevelPath.equals(prop)) {
            return (T) NodeUtil.findClosestTopLevelUdt(this).getPath();

        } else if (RuntimeTagProps.FullParameterModel.equals(prop)) {
            // The model starts with this node's parameters and then adds those of every nested
            // complex node, found by updateParameterModel.
            BoundPropertySet ps = getPropertyValue(WellKnownTagProps.Parameters);

            ParameterModel pm = new ParameterModel(getPath(), ps);
            updateParameterModel(pm, getChildren());
            return (T) pm;
        } else {
            return super.getPropertyValue(prop);
        }
    }

    @Override
    public void read(
        CompletableFuture<QualifiedValue> cf,
        SecurityContext security,
        Optional<SubIndex> subIndex
    ) {
        // Reads and writes of the node itself go to the default property node, which is jsonValues
        // unless a subclass overrides getDefaultPropertyNode.
        getDefaultPropertyNode().read(cf, security, subIndex);
    }

    @Override
    public void write(
        CompletableFuture<QualityCode> cf,
        SecurityContext security,
        Object value,
        Optional<SubIndex> subIndex
    ) {
        getDefaultPropertyNode().write(cf, security, value, subIndex);
    }

    /**
     * Walks the children depth-first. Complex nodes contribute their Parameters under their own
     * path, and structure nodes are descended into. A node that is both does both.
     */
    protected void updateParameterModel(ParameterModel model, Collection<TagNode> children) {
        for (TagNode n : children) {
            if (n instanceof AbstractComplexTagNode) {
                BoundPropertySet ps =
                    ((AbstractComplexTagNode) n).getWellKnownPropertyValue(WellKnownTagProps.Parameters);

                model.add(
                    n.getPath(),
                    ps
                );
            }

            if (n instanceof StructureNode) {
                updateParameterModel(model, ((StructureNode) n).getChildren());
            }
        }
    }

    protected PropertyValueSource getParameters() {
        return getWellKnownPropertyValue(WellKnownTagProps.Parameters);
    }

    /*
     * Child node that exposes the UDT parameters as browsable, readable and writable properties.
     */
    protected class ParameterNode extends AbstractPropertySetNode {

        public ParameterNode() {
        }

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
            // Follows the same override rule as getChildNode, so the shown name always matches a
            // name that resolves to this node.
            return AbstractComplexTagNode.this.isParameterFolderOverridden() ? ALT_PARAM_NODE_NAME : PARAM_NODE_NAME;
        }

        @Override
        protected PropertyValueSource getTarget() {
            return AbstractComplexTagNode.this.getParameters();
        }

        @Override
        public Node getPropertyNode(Property<?> property) {
            // A null property addresses the parameter folder itself.
            if (property == null) {
                return this;
            }

            // Speculatively convert the property to a RuntimeParameter. This way child nodes are only hit
            // with successful property lookups.
            return super.getPropertyNode(RuntimeParameter.get(property));
        }

        @Override
        public boolean hasChildren() {
            PropertyValueSource params = getTarget();
            // False when there is no parameter source as well as when it holds no properties.
            return params != null && !params.getProperties().isEmpty();
        }

        public QualityCode browse(
            List<NodeDescription> results,
            BrowseFilter filter,
            int startingOffset,
            AtomicInteger currentOffset,
            SecurityContext securityContext
        ) {

            // Without read access on the enclosing node, nothing is added and Good is still
            // returned.
            PermissionsConfig readPermissions = AbstractComplexTagNode.this.getReadPermissions().orElse(null);

            if (TagPermissionsUtil.hasAccess(securityContext, readPermissions)) {

                PropertyValueSource ps = getTarget();
                if (ps == null) {
                    return QualityCode.Bad.derive("No source data available.");
                }

                // The local configuration is used only to mark which parameters are overridden
                // locally.
                BoundPropertySet localConfig = AbstractComplexTagNode.this.getLocalConfiguration();
                BoundPropertySet localParams = null;
                if (localConfig != null) {
                    localParams = localConfig.get(WellKnownTagProps.Parameters);
                }

                NodeAttribute overrideAttribute = CommonTagAttributes.Override;

                NodeAttribute[] overrideAttributes = {overrideAttribute};
                NodeAttribute[] noAttributes = new NodeAttribute[0];

                for (Property<?> p : ps.getProperties()) {

                    // Integer is the fallback when the property is not a Parameter or has no
                    // stored value.
                    DataTypeClass type = DataTypeClass.Integer;

                    if (p instanceof Parameter) {

                        ParameterValue pv = ps.get((Parameter) p);
                        if (pv != null) {
                            type = pv.getDatatype();
                        }
                    }

                    // Integer and Float map to Int4 and Float4. Every other class uses its own
                    // default DataType.
                    DataType dataType = switch (type) {
                        case Integer -> DataType.Int4;
                        case Float -> DataType.Float4;
                        default -> type.getDataType();
                    };

                    // The Override attribute marks parameters present in this node's local
                    // Parameters set.
                    NodeAttribute[] attrs = localParams != null && localParams.contains(p) ? overrideAttributes :
                        noAttributes;

                    results.add(getPropertyDescription(
                        p,
                        dataType,
                        BasicQualifiedValue.fromObject(ps.getOrDefault(RuntimeParameter.get(p))),
                        attrs
                    ));
                }
            }
            return QualityCode.Good;
        }

        @Override
        public NodeDescription getBrowseInfo() {
            // The folder is flagged as overridden when the local configuration holds at least one
            // parameter value.
            BoundPropertySet local = AbstractComplexTagNode.this.getLocalConfiguration();
            BoundPropertySet parameters = local != null ? local.get(WellKnownTagProps.Parameters) : null;

            if (parameters != null && !parameters.getValues().isEmpty()) {
                return getNodeDescription(
                    getName(),
                    CommonTagAttributes.Override
                );
            } else {
                return getNodeDescription(getName());
            }
        }

        @Override
        protected void writeProperty(CompletableFuture<QualityCode> cf, Property<?> target, Object value) {
            try {
                // Qualified values are unwrapped so that only the raw value is stored.
                Object writeVal = BasicQualifiedValue.unwrap(value);

                BoundPropertySetDiff paramDiff = new BoundPropertySetDiff();
                BoundPropertySetDiff diff = new BoundPropertySetDiff();

                PropertyValueSource ps = getTarget();

                // The target is swapped for an existing parameter of the same name, ignoring case.
                // Writing "speed" when "Speed" exists therefore updates "Speed" rather than adding
                // a new key.
                for (Property<?> p : ps.getProperties()) {
                    if (p.getName().equalsIgnoreCase(target.getName())) {
                        target = p;
                        break;
                    }
                }

                Parameter param = Parameter.get(target);

                ParameterValue cur = getTarget().get(param);
                ParameterValue pv = new ParameterValue();

                // A JSON primitive is converted to a Java value before coercion and type
                // inference.
                if (writeVal instanceof JsonPrimitive) {
                    writeVal = JsonUtilities.json2Java((JsonElement) writeVal);
                }

                // An existing datatype is kept and the value coerced to it. Otherwise the datatype
                // is inferred from the value's Java class, an unknown class aborts the write, and
                // a null value leaves the datatype unset.
                if (cur != null && cur.getDatatype() != null) {
                    //preserve the datatype if applicable
                    pv.setDatatype(cur.getDatatype());
                    pv.setValue(TypeUtilities.coerceNullSafe(writeVal, pv.getDatatype().getJavaType()));
                } else {
                    pv.setValue(writeVal);

                    if (writeVal != null) {
                        DataType dataType = DataType.getTypeForClass(writeVal.getClass());
                        if (dataType == null) {
                            throw new IllegalArgumentException(
                                "Cannot determine data type for value with type: " + writeVal.getClass());
                        } else {
                            pv.setDatatype(dataType.getTypeClass());
                        }
                    }
                }

                // The parameter diff is nested under Parameters, matching the shape of the tag
                // configuration.
                diff.set(param, pv);
                paramDiff.set(WellKnownTagProps.Parameters, diff);

                // The configuration is applied before it is saved, and Good is reported only after
                // both succeed.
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
     * Resolves the TypeId of the closest UDT node as a tag path, and returns null when the node
     * has no UDT ancestor.
     */
    static TagPath getDefinitionPath(TagNode node) {
        TagNode instance = NodeUtil.findClosestUdtNode(node);
        if (instance != null) {
            return TagPathParser.parseSafe(instance.getPropertyModel().getOrDefault(WellKnownTagProps.TypeId));
        } else {
            return null;
        }
    }
}
