/*
 * Provides a complex tag node that places itself in a type hierarchy through a TypeNode handle. It
 * gets that handle from the provider's type manager each time its path becomes valid, and detaches
 * the previous handle when it is replaced or the node is deleted. The node counts as valid only
 * while its handle is valid. Member property changes are published through the handle. The
 * expression-bindable model merges the owning UDT's parameters with this node's own. Browse info
 * gains an inheritance attribute built by walking the parent-type chain.
 */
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

import org.jspecify.annotations.Nullable;

public abstract class AbstractComplexTagDefinitionNode extends AbstractComplexTagNode implements UdtSubTypeNode {

    /**
     * Stays null until the type manager registers this node, and returns to null on delete or
     * re-registration. While it is null, validity rests only on the superclass check and hierarchy
     * notifications are skipped.
     */
    @Nullable
    TypeNode typeNode = null;

    public AbstractComplexTagDefinitionNode(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @SuppressWarnings("DataFlowIssue")
    public void setTypeNode(TypeNode typeNode) {
        // Only a different previous handle is detached, so passing the current handle again leaves
        // it attached. refreshValidity runs after the assignment so that calculateValidity sees
        // the new handle.
        if (this.typeNode != null && this.typeNode != typeNode) {
            this.typeNode.detach();
        }

        this.typeNode = typeNode;
        refreshValidity();
    }

    @Override
    public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
        // The owner's model is used only when the owner is itself a UdtNode; otherwise only this
        // node's own Parameters set is used.
        PropertySet params = getPropertyModel().getOrDefault(WellKnownTagProps.Parameters);
        Optional<PropertyValueSource> parent = getOwner() instanceof UdtNode
                ? getOwner().getExpressionBindablePropertyModel()
                : Optional.empty();

        PropertySet ret = new BasicPropertySet();
        // The parent's values are written first and this node's parameters after them. A parameter
        // defined in both ends up with this node's value, e.g. parent X=1 and own X=2 give X=2.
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

        return Optional.of(ret);
    }

    @Override
    protected boolean calculateValidity() {
        boolean base = super.calculateValidity();
        // A node with no handle yet is not made invalid by the hierarchy, only by the superclass
        // check.
        return base && (typeNode == null || typeNode.isValid());
    }

    @Override
    @SuppressWarnings("DataFlowIssue")
    public void onPathValidityChanged() {
        super.onPathValidityChanged();

        // Registration happens only when the path turns valid. The old handle is detached and
        // cleared first, so the newly registered handle replaces a node that has no attachment.
        if (isPathValid()) {
            getLogger().debugf("[%s] Path validity changed. Registering complex node. Valid->true", getId());

            if (typeNode != null) {
                typeNode.detach();
                typeNode = null;
            }

            setTypeNode(getProviderContext().getTypeManager().registerComplexNode(this));
        }
    }

    //
    // Event triggers for the type hierarchy. This is the primary implementation of the interfaces-- in these subclasses,
    // this will be the class that injects itself into the appropriate point in the hierarchy.
    //

    @Override
    public void delete(boolean save) {
        // The handle is detached before the superclass deletes the node, so the type hierarchy no
        // longer refers to this node once it is gone.
        if (typeNode != null) {
            typeNode.detach();
            typeNode = null;
        }

        super.delete(save);
    }

    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        super.applyPropertyChangesToTag(props);

        // Only a TypeId change notifies the hierarchy, and only while a handle exists.
        if (props.contains(WellKnownTagProps.TypeId) && typeNode != null) {
            typeNode.notifyParentTypeChanged();
        }
    }

    @Override
    public void fireMemberPropertiesChanged(NodeId memberId, Collection<Property<?>> properties, boolean fromOnSuper) {
        // Changes flagged as coming from the super type are handled locally. Other changes go out
        // through the handle and are dropped when there is none.
        if (fromOnSuper) {
            onSuperPropertiesChanged(memberId, properties);
        } else if (typeNode != null) {
            typeNode.publishPropertiesChanged(memberId, properties);
        }
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);

        if (typeNode != null && typeNode.getParentType() != null) {
            TagPath inheritancePath = buildInheritancePath();

            // The attribute is added only when there are at least two ancestor types, e.g. a
            // parent B that itself inherits from A.
            if (inheritancePath.getPathLength() >= 2) {
                builder.attributes(
                    new ExtendedInheritanceAttribute(inheritancePath.toStringPartial())
                );
            }
        }
    }

    @Override
    public void updateParentTypeId(String newTypeId) {
        getLogger().tracef("[%s] Type id refactored to '%s'", getId(), newTypeId);
        // The new id is persisted first and then handed to managePropertyChangesIfStarted as a
        // TypeId change.
        persistProperty(WellKnownTagProps.TypeId, newTypeId);
        managePropertyChangesIfStarted(Collections.singleton(WellKnownTagProps.TypeId));
    }

    /**
     * Collects the item names of the ancestor types from the nearest parent upward, then reverses
     * them so the path starts at the topmost ancestor.
     */
    private TagPath buildInheritancePath() {
        List<String> pathElements = new ArrayList<>();

        if (typeNode != null) {
            TypeNode parent = typeNode.getParentType();
            Set<TypeNode> visited = new HashSet<>();
            while (parent != null) {
                pathElements.add(parent.getTypeId().getItemName());

                // The name is added before the visited check, so a cycle ends after one repeat.
                // For example, parents P1→P2→P1 collect [P1, P2, P1] and then stop.
                if (!visited.add(parent)) {
                    break;
                }

                parent = parent.getParentType();
            }
        }

        // Example: the parent is B and B's parent is A. The loop collects [B, A], which becomes
        // [A, B], a path of length 2.
        Collections.reverse(pathElements);

        return new BasicTagPath(
            null,
            pathElements
        );
    }
}
