package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.ExtendedInheritanceAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TypeNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtSubTypeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Nodes that may be a parent of an instance, that is, nodes for UDT Definition and UDT Instance.
 */
public abstract class AbstractComplexTagDefinitionNode extends AbstractComplexTagNode implements UdtSubTypeNode {

    @javax.annotation.Nullable
    TypeNode typeNode = null;

    public AbstractComplexTagDefinitionNode(NodeId id, GatewayProviderContext ctx) {
        super(id, ctx);
    }

    /**
     * @return the type that this node is impl of, or null if it is not a definition of a type.
     */
    @Nullable
    public TypeNode getTypeNode() {
        return typeNode;
    }

    public void setTypeNode(TypeNode typeNode) {
        // The old type node is detached only when a different one replaces it, so setting the same
        // instance again keeps its registration.
        if (this.typeNode != null && this.typeNode != typeNode) {
            this.typeNode.detach();
        }
        this.typeNode = typeNode;
        // Validity depends on the type node (see calculateValidity), so it is recomputed after
        // every assignment, including null.
        refreshValidity(true);
    }

    @Override
    public int getHierarchyRank() {
        //rank is one above the higher of the structural rank and the parent type's rank
        int superRank = super.getHierarchyRank();
        int parentRank;

        // A parent type counts only while this type node is valid. Otherwise the rank is just one
        // above the structural rank. Example: structural rank 2 and parent type rank 3 give 4.
        if (typeNode != null && typeNode.getParentType() != null && typeNode.isValid()) {
            parentRank = typeNode.getParentType().getHierarchyRank();
        } else {
            parentRank = 0;
        }

        return Math.max(superRank, parentRank) + 1; //if parent is 0, add 1 to it
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        //Any parameters declared in this node, or in our parent node, may be referenced using {} syntax
        PropertySet params = getPropertyModel().getOrDefault(WellKnownTagProps.Parameters);
        Optional<PropertyValueSource> parent = (getOwner() instanceof UdtNode)
            ? ((UdtNode) getOwner()).getExpressionBindablePropertyModel() : Optional.empty();

        //parent values are set first, so local params set afterwards replace them
        PropertySet ret = new BasicPropertySet();
        if (parent.isPresent()) {
            for (PropertyValue pv : parent.get().getValues()) {
                ret.set(pv);
            }
        }
        if (params != null) {
            for (PropertyValue pv : params.getValues()) {
                ret.set(pv);
            }
        }
        // ret is never null here, so the returned Optional is always present, though it may hold
        // no values.
        return Optional.ofNullable(ret);
    }

    @Override
    protected boolean calculateValidity() {
        boolean base = super.calculateValidity();
        // A node with no type node is judged on its base validity alone. An invalid type node
        // makes this node invalid too.
        return base && (typeNode == null || typeNode.isValid());
    }

    @Override
    public void onPathValidityChanged() {
        super.onPathValidityChanged();
        if (isPathValid()) {
            getLogger().debugf("[%s] Path validity changed. Registering complex node. Valid->true", getId());
            if (typeNode != null) {
                //drop the previous registration so the node can be registered again
                typeNode.detach();
                typeNode = null;
            }
            // A node that is not yet started is not registered here; startupInternal registers it
            // later if the path is valid.
            if (isStarted()) {
                setTypeNode(getProviderContext().getTypeManager().registerComplexNode(this));
            }
        }
    }

    @Override
    protected void startupInternal() {
        super.startupInternal();
        if (isPathValid()) {
            setTypeNode(getProviderContext().getTypeManager().registerComplexNode(this));
        }
    }

    @Override
    public void delete() {
        // The type registration is released before the base deletion runs.
        if (typeNode != null) {
            typeNode.detach();
            typeNode = null;
        }
        super.delete();
    }

    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        super.applyPropertyChangesToTag(props);

        //notify the type node when the type id changes
        if (props.contains(WellKnownTagProps.TypeId) && typeNode != null) {
            typeNode.notifyParentTypeChanged();
        }
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId memberId, Collection<Property<?>> properties, boolean fromOnSuper) {
        if (fromOnSuper) {
            //propagate up from member tag
            onSuperPropertiesChanged(memberId, properties);
        } else {
            //publish the changes to the type tree
            if (typeNode != null) {
                typeNode.publishPropertiesChanged(memberId, properties);
            }
        }
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);

        //add the inheritance chain as an attribute when there are at least two ancestor types
        if (typeNode != null && typeNode.getParentType() != null) {
            TagPath inheritancePath = buildInheritancePath();

            // One ancestor gives a path of length 1 and adds no attribute.
            if (inheritancePath.getPathLength() >= 2) {
                builder.attributes(new ExtendedInheritanceAttribute(inheritancePath.toStringPartial()));
            }
        }
    }

    /**
     * Gets the tag's full inheritance path.  Inheritance path does not include the typeName of the current node type.
     *
     * @return the inheritance path
     */
    private TagPath buildInheritancePath() {
        List<String> pathElements = new ArrayList<>();

        if (typeNode != null) {

            TypeNode parent = typeNode.getParentType();
            Set<TypeNode> visited = new HashSet<>();
            // The visited set stops a cyclic parent chain from looping forever. The repeated type
            // is appended once more before the break, so a chain A -> B -> A yields [A, B, A].
            while (parent != null) {
                pathElements.add(parent.getTypeId().getItemName());
                if (!visited.add(parent)) {
                    break;
                }
                parent = parent.getParentType();
            }
        }

        // the path elements are compiled in a "reverse" order - so flip order around
        Collections.reverse(pathElements);

        // No source is set. After the reversal the farthest ancestor comes first: parent P with
        // grandparent G yields G/P.
        return new BasicTagPath(null, pathElements);
    }
}
