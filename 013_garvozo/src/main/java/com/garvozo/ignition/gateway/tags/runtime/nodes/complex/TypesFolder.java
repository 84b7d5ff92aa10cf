/*
 * Keeps the runtime registry of UDT type definitions for one tag provider as a tree of definition
 * nodes keyed by type path, and exposes it as the "_types_" folder. Type, instance and
 * composite-member nodes register through registerComplexNode, which wraps each in a type node and
 * links it to its parent definition through the tag's TypeId property. Each type node works out a
 * validity state from its tag, its parent chain and a cycle check, and pushes changes down to
 * subtypes and member dependencies, along with inherited configuration and members. Each change to
 * the tree bumps a version that is published as the UdtVersion property and that guards a cached
 * list of registered type names.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.InheritanceRelationship;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TypeNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtSubTypeNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class TypesFolder extends FolderNode implements TypeManager {

    /**
     * Shared by every type node through getLogger.
     */
    private static final LoggerEx typeLogger = TagLoggers.EXEC_TYPEMANAGER;

    /**
     * Tree of {@link TypeDefinitionNode}s representing the UDT types in this provider, along with any members
     * of types based on types that doesn't yet exist in the system. This abstraction is used to maintain
     * the type-folder structure, and only a subset of all possible {@link TypeDefinitionNode} location may have an
     * actual {@link UdtNode} assigned to it.
     */
    private final VersionedPathTree<TagPath, TypeDefinitionNode> typeDefinitions;

    /**
     * Starts at version 0 while the tree starts at 1, so the first getRegisteredTypes call always
     * rebuilds the list.
     */
    private CachedRegisteredTypes cachedRegisteredTypes = new CachedRegisteredTypes(0L, null);

    /**
     * node for all udts
     */
    public TypesFolder(GatewayProviderContext context) {
        super(NodeId.forChain("_types_"),
            context,
            new FolderResources());

        // Runs after each put, remove or clear on the tree, so subscribers to UdtVersion get the
        // new number for every structural change.
        this.typeDefinitions = new VersionedPathTree<>(version -> {
            dispatchPropSubscription(RuntimeTagProps.UdtVersion, version);
        });

        BasicBoundPropertySet props = new BasicBoundPropertySet();
        props.set(WellKnownTagProps.Name, "_types_");
        props.set(WellKnownTagProps.TagType, TagObjectType.Folder);
        getPropertyModel().setLocal(props);
    }

    /**
     * Turns a path into the type-path form used as the key in typeDefinitions.
     */
    private static TagPath n(TagPath path) {
        return TagConstants.makeTypePath(path);
    }

    @Override
    public @NonNull String getName() {
        return "_types_";
    }

    @Override
    protected BoundPropertySet getConfigurationToSave() {
        return null;
    }

    @Override
    public boolean configureTag(@Nullable BoundPropertySet newConfig) {
        // The new configuration is ignored and success is reported.
        return true;
    }

    @Override
    protected boolean calculateValidity() {
        return true;
    }

    /**
     * Re-keys a definition after its type path changes, merging in any node already stored under
     * the new key, and rewrites the TypeId of its subtypes' tags to the new name.
     */
    private void updateTypeNodePath(TagPath originalTypeId, TagPath newTypeId) {
        TagPath origPath = n(originalTypeId);
        TagPath newPath = n(newTypeId);

        //remove old, maintain dependencies.
        synchronized (typeDefinitions) {
            // The whole move runs under the tree monitor so no lookup sees the type missing from
            // both keys.
            TypeDefinitionNode sourceNode = typeDefinitions.remove(origPath);
            if (sourceNode == null) {
                throw new IllegalArgumentException("Unknown type id: " + originalTypeId);
            }

            sourceNode.setTypeId(newPath);
            // A node already under the new key is usually a placeholder that getTagTypeDefinition
            // made for a type referenced before it existed; it is replaced here and its dependents
            // are handed over by absorbNode.
            TypeDefinitionNode existingNode = typeDefinitions.get(newTypeId);
            typeDefinitions.put(newTypeId, sourceNode);
            // Taken before absorbing, so only the moved node's own subtypes get their TypeId
            // rewritten; absorbed subtypes already name the new id.
            List<UdtSubTypeNode> dependants = sourceNode.getDependents(false);

            //update all children across all
            if (existingNode != null) {
                sourceNode.absorbNode(existingNode);
            }

            // The non-type form without the types prefix is the string stored in a tag's TypeId
            // property.
            String typeIdStr = TagConstants.makeNonTypePath(newTypeId).toStringPartial();
            dependants.forEach(d -> d.updateParentTypeId(typeIdStr));
        }

        typeLogger.debugf("Type id '%s' changed to '%s'", origPath, newPath);
    }

    @Override
    public TypeNode registerComplexNode(UdtSubTypeNode node) {
        TagPath nodePath = node.getPath();
        AbstractTypeNode typeNode;
        if (node.getCoreType() == TagObjectType.UdtType) {
            //type node
            nodePath = n(nodePath);
            typeNode = getTagTypeDefinition(nodePath);
            typeNode.setTag(node);
        } else {
            if (node.getId().isMember()) {
                typeNode = new CompositeInstanceDefinition(node);
            } else {
                typeNode = new InstanceDefinition(node);
            }
        }

        typeNode.attach();

        typeLogger.debugf("Registered complex node '%s', parent type=%s", nodePath, typeNode.getParentType());

        return typeNode;
    }

    @Override public void updateCompositeDependency(ExecutableCompositeNode node, boolean add) {
        // A blank TypeId resolves to null and nothing changes; otherwise the definition is fetched
        // or made as a placeholder, so a composite can depend on a type that does not exist yet.
        String typeId = node.getPropertyModel().get(WellKnownTagProps.TypeId);
        TypeDefinitionNode superDef = getTagTypeDefinition(typeId);
        if (superDef != null) {
            superDef.updateCompositeDependency(node, add);
        }
    }

    /**
     * Remove only if the node passed matches the one registered with the given type id
     *
     * @param typeId the registered UDT path
     * @param node   the tag node
     */
    protected void unregisterType(TagPath typeId, TypeDefinitionNode node) {
        // Null ids are ignored; the id is then put into type-path form to match the tree key.
        if (typeId == null) {
            return;
        }

        typeId = n(typeId);

        TypeDefinitionNode delegate;

        //only purge the leaf if we *are* the leaf. Otherwise this method was redundant
        synchronized (typeDefinitions) {
            delegate = typeDefinitions.get(typeId);
        }

        // Clearing the tag drops the definition to Invalid_TagNotDefined, and that state flows to
        // its subtypes through onValidityChanged.
        if (delegate != null && delegate == node) {
            delegate.setTag(null);

            synchronized (typeDefinitions) {
                // A definition that still has subtypes or member dependencies stays as a
                // placeholder, so those nodes keep their link and a type later re-created at this
                // path picks them up.
                if (delegate.getDependantCount() == 0) {
                    //remove it if no dependencies
                    typeDefinitions.remove(typeId);
                }
            }
        } else {
            typeLogger.debugf("Trying to remove, definition '%s' not found" +
                " or not the expected instance.", typeId);
        }

        typeLogger.debugf("Unregistered type '%s'", typeId);
    }

    /**
     * Returns an existing or new UdtDefinition registered to the given name.
     *
     * @param typeId id of the UDT type.
     */
    protected TypeDefinitionNode getTagTypeDefinition(String typeId) {
        // Blank names give null instead of a placeholder; callers treat null as missing type info.
        if (StringUtils.isBlank(typeId)) {
            return null;
        }
        TagPath key = TagConstants.makeTypePath(TagPathParser.parseSafe(typeId));
        return getTagTypeDefinition(key);
    }

    /**
     * Returns an existing or new UdtDefinition registered to the given name.
     *
     * @param typeId id of the UDT type.
     */
    protected TypeDefinitionNode getTagTypeDefinition(TagPath typeId) {
        // Never returns null for a non-null id: an unknown id gets an empty placeholder, which
        // adds one to the tree version. The key is used as given, so callers must pass the
        // type-path form.
        if (typeId == null) {
            return null;
        }
        TypeDefinitionNode node;
        synchronized (typeDefinitions) {
            TypeDefinitionNode udt = typeDefinitions.get(typeId);

            if (udt == null) {
                logger.debugf("Type id '%s' could not be found, creating placeholder.", typeId);
                udt = new TypeDefinitionNode(typeId);
                typeDefinitions.put(typeId, udt);
            }
            node = udt;
        }
        return node;
    }

    @Override
    public List<String> getRegisteredTypes() {
        // Fast path: the cached list is returned while the tree version has not moved since it was
        // built.
        long typeDefVersion = 0;
        synchronized (typeDefinitions) {
            typeDefVersion = typeDefinitions.version.get();
            if (typeDefVersion == cachedRegisteredTypes.version) {
                return cachedRegisteredTypes.registeredTypes;
            }
        }

        // Built outside the tree monitor; browseTypeDefinitions takes the monitor itself.
        List<TypeDefBrowseValue> types = browseTypeDefinitions(true);
        List<String> r = new ArrayList<>();
        for (TypeDefBrowseValue t : types) {
            if (!t.isFolder()) {
                r.add(TagConstants.makeNonTypePath(t.getPath()).toStringPartial());
            }
        }
        List<String> registeredTypes = ImmutableList.copyOf(r);
        synchronized (typeDefinitions) {
            // Stored with the version read before browsing, so if the tree changed during the
            // browse the cache looks stale and the next call rebuilds it.
            cachedRegisteredTypes = new CachedRegisteredTypes(typeDefVersion, registeredTypes);
        }
        return registeredTypes;
    }

    @Override
    public InheritanceRelationship getInheritanceRelationship(String typeA, String typeB) {
        // Unknown names get placeholders rather than null, so MissingTypeInfo comes only from
        // blank names.
        TypeDefinitionNode aDef = getTagTypeDefinition(typeA);
        TypeDefinitionNode bDef = getTagTypeDefinition(typeB);

        if (aDef == null || bDef == null) {
            return InheritanceRelationship.MissingTypeInfo;
        } else if (aDef == bDef) {
            return InheritanceRelationship.Same;
        }

        // Only a deeper type can descend from a shallower one. Example: A has no parent (depth 0)
        // and B inherits from A (depth 1); for typeA=A, typeB=B the call is getRelationship(A, B),
        // which gives DirectSuperType, and swapping the arguments returns that result inverted.
        int aDepth = aDef.getInheritanceDepth();
        int bDepth = bDef.getInheritanceDepth();

        if (aDepth > bDepth) {
            return getRelationship(bDef, aDef).invert();
        } else if (bDepth > aDepth) {
            return getRelationship(aDef, bDef);
        }

        // Types at equal depth can't be ancestors of each other.
        return InheritanceRelationship.None;
    }

    /**
     * Walks up from sub's parent until it reaches sup, runs out of parents or repeats a node; the
     * seen set ends the walk on a cyclic chain. first stays true only when sub's immediate parent
     * is sup.
     */
    protected InheritanceRelationship getRelationship(TypeDefinitionNode sup, TypeDefinitionNode sub) {
        TypeDefinitionNode p = sub.getParentType();
        boolean first = true;
        Set<TypeDefinitionNode> seen = new HashSet<>();
        while (p != null && p != sup && seen.add(p)) {
            p = p.getParentType();
            first = false;
        }

        if (p != null && p == sup) {
            return first ? InheritanceRelationship.DirectSuperType : InheritanceRelationship.SuperType;
        } else {
            return InheritanceRelationship.None;
        }
    }

    @Override
    public List<UdtNode> getRelatedNodes(String typeId, InheritanceRelationship relationship) {
        TypeDefinitionNode type = getTagTypeDefinition(typeId);
        // A set, so a node reached along more than one route is listed once; a null relationship
        // or blank type id gives an empty list.
        Set<UdtNode> ret = new HashSet<>();
        if (type != null && relationship != null) {
            type.getRelatedNodes(ret, relationship);
        }

        return new ArrayList<>(ret);
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);
        builder.subTypeId("_types_");
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        // Three runtime properties come from the tree: its version, a nested browse, and the flat
        // list of type names; everything else goes to the folder.
        if (RuntimeTagProps.UdtVersion.equals(prop)) {
            //noinspection unchecked
            return (T) typeDefinitions.getVersion();
        } else if (RuntimeTagProps.TypeDefinitions.equals(prop)) {
            //noinspection unchecked
            return (T) browseTypeDefinitions(false);
        } else if (RuntimeTagProps.TypeManifest.equals(prop)) {
            //noinspection unchecked
            return (T) getRegisteredTypes();
        }
        return super.getPropertyValue(prop);
    }

    protected List<TypeDefBrowseValue> browseTypeDefinitions(boolean flat) {
        // Browsing starts at the provider name followed by "_types_".
        TagPath path = BasicTagPath.append(new BasicTagPath(getProviderContext().getName()),
            "_types_");
        List<TypeDefBrowseValue> ret = new ArrayList<>();
        // The whole walk holds the tree monitor so it sees one consistent tree.
        synchronized (typeDefinitions) {
            browseTypes(path, ret, flat);
        }
        return ret;
    }

    /**
     * Fills curList with one entry per defined type under path and recurses into folders; with
     * flat set, nested types land in the same list and no folder entries are made.
     */
    private void browseTypes(TagPath path, List<TypeDefBrowseValue> curList, boolean flat) {

        //direct children of folder are types
        for (TypeDefinitionNode t : typeDefinitions.getChildren(path)) {
            // A child with a tag is a real type and is listed with its TypeColor.
            if (t.getTag() != null) {
                TypeDefBrowseValue browseValue = new TypeDefBrowseValue(t.getTypeId());
                browseValue.setTypeColor(new TagColorAttribute(t.getTag()
                    .getPropertyModel()
                    .get(WellKnownTagProps.TypeColor)));
                curList.add(browseValue);
            } else {
                //this is a placeholder, meaning its inner has a type that needs to be browsed
                TagPath placeholderPath = path.getChildPath(t.getTypeId().getLastPathComponent());
                // A placeholder has no tag but may have types stored beneath it, so it is browsed
                // like a folder.
                addChildrenBrowseTypes(placeholderPath, curList, flat);
            }
        }

        //subfolder children are still folders
        for (String folderName : typeDefinitions.getBranches(path, true)) {
            TagPath folderPath = path.getChildPath(folderName);
            addChildrenBrowseTypes(folderPath, curList, flat);
        }
    }

    private void addChildrenBrowseTypes(TagPath folderPath,
                                        List<TypeDefBrowseValue> workingList,
                                        boolean flat) {

        TypeDefBrowseValue folder = new TypeDefBrowseValue(folderPath);

        // In flat mode children go straight into the caller's list; otherwise they are gathered
        // for a folder entry.
        List<TypeDefBrowseValue> children = flat ? workingList : new ArrayList<>();

        browseTypes(folderPath, children, flat);

        // Folders with no types under them are left out of the nested result.
        if (!flat && !children.isEmpty()) {
            folder.setChildren(children);
            workingList.add(folder);
        }
    }

    @Override public void notifyChildDeleted(TagNode node) {
        super.notifyChildDeleted(node);

        // Deleting a folder drops its tree entry at the folder's path, which also bumps the
        // version.
        if (node.getCoreType() == TagObjectType.Folder) {
            synchronized (typeDefinitions) {
                typeDefinitions.remove(node.getPath());
            }
        }
    }

    /**
     * State shared by definition, instance and composite-member wrappers: the parent definition, a
     * validity state, the backing tag and the ids of members inherited from the parent.
     */
    protected abstract class AbstractTypeNode implements TypeNode {

        /**
         * Referenced type definition, or {@code null} if this is the root type.
         */
        private TypeDefinitionNode parentType;
        private TagPath thisTypeId;

        /**
         * Package-visible so subclasses can check it directly; change it through setValidityState
         * so transitions fire onValidityChanged.
         */
        TypeValidityState validityState = TypeValidityState.Unknown;
        UdtSubTypeNode tag;

        /**
         * Ids of parent members this node has taken in; null when none are tracked, and reset
         * whenever validity flips.
         */
        Set<NodeId> memberIds = null;

        public AbstractTypeNode(TagPath typeId) {
            this.thisTypeId = typeId;
        }

        public AbstractTypeNode(UdtSubTypeNode tag) {
            this.thisTypeId = tag.getPath();
            this.tag = tag;
        }

        @Override public NodeId getId() {
            // Placeholder definitions have no tag and so no id.
            return tag == null ? null : tag.getId();
        }

        @Override public TypeDefinitionNode getParentType() {
            return parentType;
        }

        public void attach() {
            notifyParentTypeChanged();
        }

        @Override
        public void notifyParentTypeChanged() {
            // With no tag the current parent link is kept unchanged.
            if (tag != null) {
                String parentType = tag.getPropertyModel().getOrDefault(WellKnownTagProps.TypeId);
                setSuperType(getTagTypeDefinition(parentType));
            }
        }

        /**
         * Relinks this node under a new parent definition and recomputes validity. Setting the
         * same parent again does nothing, so the node is not added to the parent's subtypes twice.
         */
        protected void setSuperType(TypeDefinitionNode parent) {

            if (parentType != null && parentType == parent) {
                return;
            }
            getLogger().debugf("[%s] Setting super type to '%s'", thisTypeId, parent);

            detachParent();

            // Set straight on the field instead of through setValidityState, so the refresh below
            // always counts as leaving Unknown and fires onValidityChanged. A node that was valid
            // and stays valid still gets the new parent's configuration and members.
            this.validityState = TypeValidityState.Unknown;

            //attach to parent UdtDefinition
            this.parentType = parent;

            // A definition naming itself as parent keeps the link but is not added to its own
            // subtypes; calculateValidity reports it as an illegal hierarchy.
            if (parentType != null && parent != this) {
                parentType.addSubTypeDependency(this);
            }

            refreshValidity();
        }

        public TypeValidityState getValidityState() {
            return validityState;
        }

        public UdtSubTypeNode getTag() {
            return tag;
        }

        public void setTag(UdtSubTypeNode tag) {
            this.tag = tag;
            getLogger().debugf("[%s] Tag object set to: %s", getTypeId(), tag);
            refreshValidity();
        }

        /**
         * Counts ancestors up the parent chain, stopping at a repeat so a cycle can't loop.
         * Example: C inherits B, B inherits A, so C gives 2.
         */
        protected int getInheritanceDepth() {
            Set<AbstractTypeNode> seen = new HashSet<>();
            int depth = 0;
            for (AbstractTypeNode p = parentType; p != null && seen.add(p); p = p.getParentType()) {
                depth++;
            }
            return depth;
        }

        /**
         * Wrappers that aren't definitions never hold dependants.
         */
        @Override public int getDependantCount() {
            return 0;
        }

        /**
         * Going through setValidityState means a node that was valid fires
         * onValidityChanged(false) and withdraws the members it inherited.
         */
        public void detachParent() {
            if (parentType != null) {
                if (parentType != this) {
                    parentType.removeSubTypeDependency(this);
                }
                parentType = null;
                setValidityState(TypeValidityState.Unknown);
            }
        }

        @Override public void detach() {
            // The tag is cleared first so the invalid state spreads while the parent link still
            // exists, then the link is cut.
            setTag(null);
            detachParent();
        }

        @Override public final TagPath getTypeId() {
            return thisTypeId;
        }

        protected void setTypeId(TagPath path) {
            this.thisTypeId = path;
        }

        protected LoggerEx getLogger() {
            return typeLogger;
        }

        protected void refreshValidity() {
            setValidityState(calculateValidity());
        }

        /**
         * Checks run in a fixed order and the first failure wins: no tag, no parent where one is
         * named, self-parent, invalid parent, then a cycle through parents and member
         * dependencies. Because a placeholder parent has no tag, its children come out as
         * Invalid_SuperNotValid.
         */
        protected TypeValidityState calculateValidity() {

            if (tag == null) {
                return TypeValidityState.Invalid_TagNotDefined;
            }

            String parentTypeId = tag.getPropertyModel().getOrDefault(WellKnownTagProps.TypeId);
            // With no TypeId a UDT type is a valid root, but an instance has to name a type.
            if (StringUtils.isBlank(parentTypeId)) {
                TagObjectType tagType = tag.getPropertyModel().get(WellKnownTagProps.TagType);
                if (tagType == TagObjectType.UdtInstance) {
                    return TypeValidityState.Invalid_SuperNotValid;
                }

                return TypeValidityState.Valid;
            }

            if (parentType == null) {
                return TypeValidityState.Invalid_TagNotDefined;
            }

            if (parentType == this) {
                // The error is logged only on the transition, not on every recalculation.
                if (validityState != TypeValidityState.Invalid_IllegalHierarchy) {
                    getLogger().errorf("Illegal type hierarchy- tag '%s' is set to inherit from itself.", thisTypeId);
                }
                return TypeValidityState.Invalid_IllegalHierarchy;
            }

            TypeValidityState parentState = parentType.getState();

            if (!parentState.isValid()) {
                // An illegal hierarchy higher up is carried down as is; any other invalid parent
                // shows as Invalid_SuperNotValid here.
                return (parentState == TypeValidityState.Invalid_IllegalHierarchy) ?
                    TypeValidityState.Invalid_IllegalHierarchy :
                    TypeValidityState.Invalid_SuperNotValid;
            }

            try {
                detectCycle(new Stack<>());
            } catch (IllegalHierarchyException ihe) {
                if (validityState != TypeValidityState.Invalid_IllegalHierarchy) {
                    getLogger().errorf("Illegal type hierarchy detected. Cycle: %s", ihe.getStackDisplay());
                }

                return TypeValidityState.Invalid_IllegalHierarchy;
            }

            return TypeValidityState.Valid;
        }

        /**
         * Depth-first walk holding the current path on the stack; finding this node already on it
         * means a cycle. The pop in finally restores the stack while the exception unwinds.
         */
        protected void detectCycle(Stack<AbstractTypeNode> nodes) throws IllegalHierarchyException {
            if (nodes.contains(this)) {
                throw new IllegalHierarchyException(nodes);
            }

            try {
                nodes.push(this);
                checkDependencies(nodes);
            } finally {
                nodes.pop();
            }
        }

        /**
         * Wrappers follow only their parent; definitions also follow their member dependencies.
         */
        protected void checkDependencies(Stack<AbstractTypeNode> nodes) throws IllegalHierarchyException {
            if (parentType != null) {
                parentType.detectCycle(nodes);
            }
        }

        /**
         * Listeners fire only when leaving Unknown or when the valid/invalid outcome flips. Moving
         * between two invalid reasons, such as Invalid_TagNotDefined to Invalid_SuperNotValid,
         * fires nothing.
         */
        public void setValidityState(TypeValidityState state) {
            if (this.validityState == state) {
                return;
            }

            getLogger().tracef("[%s] Validity state calculated %s -> %s", thisTypeId, this.validityState, state);

            boolean wasValid = validityState.isValid();
            boolean isValid = state.isValid();
            boolean wasUnknown = this.validityState == TypeValidityState.Unknown;

            this.validityState = state;
            if (wasUnknown || wasValid != isValid) {
                onValidityChanged(isValid);
            }
        }

        @Override public boolean isValid() {
            return this.validityState.isValid();
        }

        public TypeValidityState getState() {
            return this.validityState;
        }

        /**
         * Becoming valid gives the tag its parent's configuration and sends all of the parent's
         * valid members as new; becoming invalid clears that configuration and reports every
         * tracked member id as invalid.
         */
        protected void onValidityChanged(boolean valid) {
            getLogger().debugf("[%s] Firing validity changed (%s) to dependents", getTypeId(), valid);

            if (tag != null) {
                // When valid, a non-null parent was valid in calculateValidity, and that needs a
                // tag, so the parent's getTag is expected to be non-null here.
                tag.setInheritedConfiguration(valid && parentType != null ? parentType.getTag()
                    .getPropertyModel() : null);

                if (valid) {
                    if (parentType != null) {
                        // Cleared first so the tracked ids match exactly what is sent next.
                        memberIds = new HashSet<>();
                        onSuperMembersChanged(parentType.getId(), parentType.getValidMembers(), null, null);
                    }
                } else if (memberIds != null) {
                    onSuperMembersChanged(null, null, new ArrayList<>(memberIds), null);
                    memberIds = null;
                }
            }
        }

        @Override
        public void publishMembersChanged(List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
            getLogger().debugf("[%s] Firing members changed: new=%s, invalid=%s, deleted=%s",
                getTypeId(), newMembers, invalidMembers, deletedMembers);
        }

        @Override public void publishPropertiesChanged(NodeId memberId, Collection<Property<?>> properties) {
            getLogger().debugf("[%s] Firing member properties changed: [%s->%s]",
                getTypeId(), memberId, properties);
        }

        /**
         * Updates the tracked member ids (new ones added, invalid and deleted ones removed), then
         * passes the change to the tag, even when all three lists are null.
         */
        public void onSuperMembersChanged(NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
            getLogger().debugf("[%s] Super members changed: new=%s, invalid=%s, deleted=%s",
                getTypeId(), newMembers, invalidMembers, deletedMembers);

            if (newMembers != null || invalidMembers != null || deletedMembers != null) {

                if (newMembers != null) {
                    if (memberIds == null) {
                        memberIds = new HashSet<>();
                    }
                    //add all members and inherited members
                    memberIds.addAll(newMembers.stream().map(TagNode::getId).toList());
                }
                if (invalidMembers != null && memberIds != null) {
                    invalidMembers.forEach(memberIds::remove);
                }

                if (deletedMembers != null && memberIds != null) {
                    deletedMembers.forEach(memberIds::remove);
                }
            }

            if (tag != null) {
                tag.onSuperMembersChanged(typeDefId, newMembers, invalidMembers, deletedMembers);
            }
        }

        /**
         * Covers Same and the supertype relationships by walking up parents; subtype relationships
         * are handled in TypeDefinitionNode. Other relationships add nothing.
         */
        public void getRelatedNodes(Set<UdtNode> results, InheritanceRelationship relationship) {
            switch (relationship) {

                case Same:
                    CollectionUtils.addIgnoreNull(results, getTag());
                    break;

                case SuperType:
                case DirectSuperType:

                    TypeDefinitionNode p = getParentType();
                    if (p != null) {
                        // isDeep separates SuperType from DirectSuperType. Only the deep variant
                        // recurses up the chain, and not past a type already found, so a cycle ends.
                        if (CollectionUtils.addIgnoreNull(results, p.getTag()) && relationship.isDeep()) {
                            p.getRelatedNodes(results, relationship);
                        }
                    }
                    break;

                default:
                    break;
            }

        }

        @Override public String toString() {
            return thisTypeId.toString();
        }

    }

    /**
     * A UDT type in the tree, or an empty placeholder for a type that is referenced but not yet
     * defined. The lock guards the three dependency sets; callbacks into other nodes run on copies
     * taken under the lock, not while holding it.
     */
    protected class TypeDefinitionNode extends AbstractTypeNode {

        private final ReadWriteLock lock = new ReentrantReadWriteLock();

        /**
         * Nodes whose parent is this definition, stored through addSubTypeDependency.
         */
        private final Set<AbstractTypeNode> subTypes = new HashSet<>();

        /**
         * A set of nodes that have a dependency that is in this folder.
         * The dependency doesn't have to point to a UdtType directly
         */
        private final Set<AbstractTypeNode> memberDependencies = new HashSet<>();

        /**
         * a set of tag nodes that are dependent on any children inside this
         * structure. this is typically list of the all ExecutableCompositeNode nodes
         * which have same parent folder (e.g Runtime Folder)
         */
        private final Set<UdtNode> compositeDependencies = new HashSet<>();

        public TypeDefinitionNode(TagPath typeId) {
            super(typeId);
        }

        @Override
        public void getRelatedNodes(Set<UdtNode> results, InheritanceRelationship relationship) {
            super.getRelatedNodes(results, relationship);
            // Subtypes' tags are added and, for the deep variant, their own subtypes too;
            // composite dependencies are added in full for either variant.
            if (relationship == InheritanceRelationship.SubType ||
                relationship == InheritanceRelationship.DirectSubType) {
                lock.readLock().lock();
                try {
                    for (AbstractTypeNode n : subTypes) {
                        if (CollectionUtils.addIgnoreNull(results, n.getTag()) && relationship.isDeep()) {
                            n.getRelatedNodes(results, relationship);
                        }
                    }
                    results.addAll(compositeDependencies);
                } finally {
                    lock.readLock().unlock();
                }
            }
        }

        @Override public void detach() {
            super.detach();

            // Also drops this definition from the tree, but only if it is still the instance
            // stored there and nothing depends on it.
            TypesFolder.this.unregisterType(getTypeId(), this);
        }

        @Override
        protected void checkDependencies(Stack<AbstractTypeNode> nodes) throws IllegalHierarchyException {
            // Besides the parent, a cycle can run through members: a type containing a member of
            // its own type fails as that member's parent leads back here while this node is still
            // on the stack.
            super.checkDependencies(nodes);

            lock.readLock().lock();

            try {
                for (AbstractTypeNode t : memberDependencies) {
                    t.detectCycle(nodes);
                }
            } finally {
                lock.readLock().unlock();
            }
        }

        protected List<AbstractTypeNode> getSubtypes(boolean validOnly) {
            Predicate<AbstractTypeNode> validPredicate = validOnly ? AbstractTypeNode::isValid : n -> true;

            lock.readLock().lock();
            try {
                return subTypes.stream().filter(validPredicate).toList();
            } finally {
                lock.readLock().unlock();
            }
        }

        protected List<AbstractTypeNode> getMemberDependencies(boolean validOnly) {
            Predicate<AbstractTypeNode> validPredicate = validOnly ? AbstractTypeNode::isValid : n -> true;

            lock.readLock().lock();
            try {
                return memberDependencies.stream().filter(validPredicate).toList();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Unlike getSubtypes this returns the subtypes' tags, with no member dependencies.
         */
        protected List<UdtSubTypeNode> getDependents(boolean validOnly) {
            lock.readLock().lock();
            Predicate<AbstractTypeNode> validPredicate = validOnly ? AbstractTypeNode::isValid : n -> true;
            try {
                return subTypes.stream().filter(validPredicate).map(AbstractTypeNode::getTag).toList();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * unregisterType keeps the tree entry while this is above zero.
         */
        @Override public int getDependantCount() {
            lock.readLock().lock();
            try {
                return subTypes.size() + memberDependencies.size();
            } finally {
                lock.readLock().unlock();
            }
        }

        public void removeSubTypeDependency(AbstractTypeNode node) {
            lock.writeLock().lock();
            subTypes.remove(node);
            lock.writeLock().unlock();

            //a child is leaving us and we were in circular refs - force a recalc
            if (!(node instanceof InstanceDefinition) && validityState == TypeValidityState.Invalid_IllegalHierarchy) {
                refreshValidity();
            }
        }

        public void removeMemberDependency(AbstractTypeNode node) {
            lock.writeLock().lock();
            memberDependencies.remove(node);
            lock.writeLock().unlock();
        }

        /**
         * Only subtypes stuck in Invalid_IllegalHierarchy are recalculated; a composite member
         * leaving its container calls this, since that can break a cycle.
         */
        public void refreshInvalidSubtypes() {
            lock.readLock().lock();
            Set<AbstractTypeNode> subTypeClone = new HashSet<>(subTypes);
            lock.readLock().unlock();

            subTypeClone.stream()
                .filter(t -> t.getValidityState() == TypeValidityState.Invalid_IllegalHierarchy)
                .forEach(AbstractTypeNode::refreshValidity);
        }

        public void addSubTypeDependency(AbstractTypeNode node) {
            lock.writeLock().lock();
            subTypes.add(node);
            lock.writeLock().unlock();
        }

        public void addMemberDependency(AbstractTypeNode node) {
            lock.writeLock().lock();
            memberDependencies.add(node);
            lock.writeLock().unlock();
        }

        /**
         * Member dependencies are recalculated even when this node's own state did not change,
         * since their cycle checks pass through this node.
         */
        @Override protected void refreshValidity() {
            super.refreshValidity();

            lock.readLock().lock();
            Set<AbstractTypeNode> memberClone = new HashSet<>(memberDependencies);
            lock.readLock().unlock();

            memberClone.forEach(AbstractTypeNode::refreshValidity);
        }

        /**
         * Returns null when there is no tag or the tag gives no member list. Valid members are
         * sorted by path length, shallowest first, so a member at length 2 comes before a nested
         * one at length 3 and parents arrive before their children.
         */
        public List<TagNode> getValidMembers() {
            List<TagNode> ret = tag == null ? null : tag.getMemberNodes();
            if (ret != null) {
                ret = ret.stream()
                    .filter(TagNode::isValid)
                    .sorted(Comparator.comparingInt(n -> n.getPath().getPathLength()))
                    .collect(Collectors.toList());
            }
            return ret;
        }

        /**
         * Runs only on real transitions, which limits how far a recalculation spreads through
         * subtypes and member dependencies.
         */
        @Override protected void onValidityChanged(boolean valid) {
            super.onValidityChanged(valid);

            lock.readLock().lock();
            Set<AbstractTypeNode> subTypeClone = new HashSet<>(subTypes);
            Set<AbstractTypeNode> memberDependenciesClone = new HashSet<>(memberDependencies);
            lock.readLock().unlock();

            subTypeClone.forEach(AbstractTypeNode::refreshValidity);
            memberDependenciesClone.forEach(AbstractTypeNode::refreshValidity);
        }

        protected void onCompositeValidityChanged(CompositeInstanceDefinition compositeNode) {
            // Sends the repaired composite's tag to valid subtypes as a new member.
            getLogger().debugf("[%s] Composite '%s' validity changed to 'valid'",
                getTypeId(),
                compositeNode.getTypeId());

            //since this is just the composite that has just been fixed (or broken), we can safely assume that everything
            // else is still "intact"
            publishMembersChanged(Collections.singletonList(compositeNode.getTag()), null, null);
        }

        @Override
        public void publishMembersChanged(List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers) {
            super.publishMembersChanged(newMembers, invalidMembers, deletedMembers);

            if (newMembers != null || invalidMembers != null || deletedMembers != null) {
                getSubtypes(true).forEach(tn -> tn.onSuperMembersChanged(getId(), newMembers, invalidMembers, deletedMembers));
            }
        }

        /**
         * Forwards changed property names to valid dependents. Name, Path and TypeId changes on
         * the definition itself are identity changes: they are left out of what dependents get,
         * and a name or path change moves this node in the tree afterwards. Member-level changes
         * go out unfiltered.
         */
        @Override public void publishPropertiesChanged(NodeId memberId, Collection<Property<?>> properties) {
            if (properties != null && !properties.isEmpty()) {
                Collection<Property<?>> toSend = properties;

                boolean pathChanged = false;
                if (memberId == null) { //definition ones
                    pathChanged = properties.contains(WellKnownTagProps.Name) || properties.contains(WellKnownTagProps.Path);
                    boolean typeChanged = properties.contains(WellKnownTagProps.TypeId);

                    if (pathChanged || typeChanged) {
                        //copy so we can modify
                        toSend = new HashSet<>(properties);
                        toSend.remove(WellKnownTagProps.Name);
                        toSend.remove(WellKnownTagProps.Path);
                        toSend.remove(WellKnownTagProps.TypeId);
                    }
                }

                if (!toSend.isEmpty()) {
                    Collection<Property<?>> p = toSend;
                    // Each dependent gets its own copy of the set.
                    getDependents(true).forEach(n -> n.onSuperPropertiesChanged(memberId, new HashSet<>(p)));
                }

                if (pathChanged) {
                    moveTypeNode(this.tag.getPath());
                }
            }

            super.publishPropertiesChanged(memberId, properties);
        }

        /**
         * Does nothing when the full string forms of the old and new type path match.
         */
        protected void moveTypeNode(TagPath typeId) {
            TagPath newTypeId = n(typeId);

            if (!getTypeId().toStringFull().equals(newTypeId.toStringFull())) {
                getLogger().debugf("[%s] Changing type id to '%s'", getTypeId(), newTypeId);
                updateTypeNodePath(getTypeId(), newTypeId);
            }
        }

        /**
         * Takes over a replaced node's dependants. Composite dependencies move across directly;
         * subtypes and member dependencies re-resolve their parent by TypeId, which now finds this
         * node because the tree entry was replaced before this call.
         */
        private void absorbNode(TypeDefinitionNode node) {

            //now absorb the dependent UdtNode nodes which are still pointing to broken version
            node.lock.readLock().lock();
            node.compositeDependencies.forEach(dep -> updateCompositeDependency(dep, true));
            node.lock.readLock().unlock();

            //update all children to the new parent type (indirectly this will bring their children etc.
            node.getSubtypes(false).forEach(AbstractTypeNode::notifyParentTypeChanged);
            node.getMemberDependencies(false).forEach(AbstractTypeNode::notifyParentTypeChanged);
        }

        public void updateCompositeDependency(UdtNode node, boolean add) {
            lock.writeLock().lock();
            if (add) {
                compositeDependencies.add(node);
            } else {
                compositeDependencies.remove(node);
            }
            lock.writeLock().unlock();
        }
    }

    /**
     * A plain UDT instance; it adds nothing to the shared wrapper behaviour.
     */
    protected class InstanceDefinition extends AbstractTypeNode {

        public InstanceDefinition(UdtSubTypeNode instance) {
            super(instance);
        }
    }

    /**
     * An instance that sits as a member inside a top-level structure. container is the definition
     * of that top-level owner, and the member is listed in its member dependencies so cycle checks
     * can pass through it.
     */
    protected class CompositeInstanceDefinition extends AbstractTypeNode {

        TypeDefinitionNode container = null;

        public CompositeInstanceDefinition(UdtSubTypeNode instance) {
            super(instance);
        }

        /**
         * The member is added to its container before super.attach resolves the parent, so the
         * first validity check already walks through the container.
         */
        @Override public void attach() {
            StructureNode topLevelTag = NodeUtil.getTopLevelOwner(getTag().getOwner());
            TagPath containerPath = topLevelTag == null ? null : topLevelTag.getPath();
            this.container = getTagTypeDefinition(containerPath);

            getLogger().debugf("[%s] Registering container dependency to type '%s'", getTypeId(), container);

            if (container != null) {
                container.addMemberDependency(this);
            }
            super.attach();
        }

        @Override public void detach() {
            // The old container is kept so it can be refreshed once this member is fully detached.
            TypeDefinitionNode cnt = container;
            if (container != null) {
                container.removeMemberDependency(this);
                container = null;
            }
            super.detach();

            // Losing this member may break a cycle, so the container's subtypes stuck in
            // Invalid_IllegalHierarchy are recalculated.
            if (cnt != null) {
                cnt.refreshInvalidSubtypes();
            }
        }

        @Override protected TypeValidityState calculateValidity() {
            // A member with no container definition is never valid.
            if (container == null) {
                return TypeValidityState.Invalid_IllegalHierarchy;
            }
            return super.calculateValidity();
        }

        @Override protected void onValidityChanged(boolean valid) {
            // Telling the container first means its valid subtypes get this member before the
            // member's own inherited state is applied.
            if (valid) {
                if (container != null) {
                    container.onCompositeValidityChanged(this);
                }
            }

            super.onValidityChanged(valid);
        }
    }

    /**
     * A path tree that adds one to a version counter and reports the new value after every put,
     * remove and clear, even a remove that found nothing.
     */
    private static class VersionedPathTree<P extends Path, T> extends PathTree<P, T> {

        /**
         * Starts at 1, above the initial cache version of 0.
         */
        private final AtomicLong version = new AtomicLong(1);
        private final Consumer<Long> onVersionChange;

        VersionedPathTree(Consumer<Long> onVersionChange) {
            this.onVersionChange = onVersionChange;
        }

        private Long getVersion() {
            return version.get();
        }

        private void incrementUdtVersion() {
            onVersionChange.accept(version.incrementAndGet());
        }

        @Override public boolean put(P path, T value) {
            boolean success = super.put(path, value);
            incrementUdtVersion();
            return success;
        }

        @Override public T remove(P path) {
            T removed = super.remove(path);
            incrementUdtVersion();
            return removed;
        }

        @Override public void clear() {
            super.clear();
            incrementUdtVersion();
        }
    }

    //    ---------------------------------------------------------------------------------
    //    helper classes
    //    ---------------------------------------------------------------------------------

    public enum TypeValidityState {
        Valid,
        Unknown,
        Invalid_TagNotDefined,
        Invalid_SuperNotValid,
        Invalid_IllegalHierarchy;

        public boolean isValid() {
            return this == Valid;
        }

        public TypeValidityState worseOf(TypeValidityState other) {
            return worseOf(this, other);
        }

        public static TypeValidityState worseOf(TypeValidityState a, TypeValidityState b) {
            // Example: worseOf(Unknown, Invalid_SuperNotValid) has ordinals 1 and 3, so it returns
            // Invalid_SuperNotValid; on a tie a is returned.
            return a.ordinal() >= b.ordinal() ? a : b;
        }

    }

    protected static class IllegalHierarchyException extends Exception {
        AbstractTypeNode[] stack;

        public IllegalHierarchyException(Stack<AbstractTypeNode> nodes) {
            // Copied bottom first while thrown, because the stack is popped as detectCycle
            // unwinds.
            stack = nodes.toArray(new AbstractTypeNode[0]);
        }

        public IllegalHierarchyException(AbstractTypeNode[] stack) {
            this.stack = stack;
        }

        /**
         * Joins the stacked type ids in non-type form with "->", for example "A->B", writing
         * "[unknown]" for a missing id.
         */
        public String getStackDisplay() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; stack != null && i < stack.length; i++) {
                TagPath typeId = stack[i].getTypeId();
                sb.append(typeId == null ? "[unknown]" : TagConstants.makeNonTypePath(typeId).toStringPartial());
                if (i < stack.length - 1) {
                    sb.append("->");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Version and list are replaced together as one object under the tree monitor, so a reader
     * never pairs a version with another list.
     */
    private static class CachedRegisteredTypes {
        final Long version;
        final List<String> registeredTypes;

        private CachedRegisteredTypes(Long version, List<String> registeredTypes) {
            this.version = version;
            this.registeredTypes = registeredTypes;
        }
    }

}
