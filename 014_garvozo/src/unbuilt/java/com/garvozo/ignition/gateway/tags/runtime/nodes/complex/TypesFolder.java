/*
 * Keeps a registry of user-defined type definitions keyed by type path and tracks how types,
 * instances and composite members inherit from one another. registerComplexNode wraps each complex
 * tag in a type node. attach then reads the tag's TypeId property, links the node to its parent
 * definition and computes a validity state. Validity changes move parent members and inherited
 * configuration to dependents. Definitions that are looked up before their tag exists are stored
 * as placeholders so later instances can link to them. Every put or remove in the registry bumps a
 * version number that is published as the UdtVersion property.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.attribute.TagColorAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TypeNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtSubTypeNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the fixed "_types_" folder node and as the TypeManager. Every key in typeDefinitions is
 * in type-path form, and access to it is guarded by synchronizing on the tree itself.
 */
public class TypesFolder extends FolderNode implements TypeManager
{
    private final static LoggerEx typeLogger = TagLoggers.EXEC_TYPEMANAGER;
    /**
     * Each mutation of the tree passes the new version to dispatchPropSubscription for UdtVersion.
     * The first put raises the version from 1 to 2.
     */
    private final VersionedPathTree<TagPath, TypeDefinitionNode> typeDefinitions =
        new VersionedPathTree<>( (version) ->
        {
            dispatchPropSubscription( RuntimeTagProps.UdtVersion, version );
        });

    public TypesFolder(GatewayProviderContext context)
    {
        super( NodeId.forChain("_types_"), context);
    }

    /**
     * Converts a path to the type-path form used for every key in the definition tree; callers
     * normalize with this before lookup so that both forms of a name find the same entry.
     */
    private static TagPath toTypePath(TagPath path)
    {
        return TagConstants.makeTypePath( path );
    }

    @NotNull
    @Override
    public String getName()
    {
        return "_types_";
    }

    @Override
    protected boolean calculateValidity()
    {
        // this folder contains no tag object, but it should always be logically valid
        return true;
    }


    /**
     * Re-keys a definition after a rename, keeping the same node object so its subtypes and
     * dependencies stay attached. Throws IllegalArgumentException when nothing is stored under the
     * old id. Does nothing if both ids normalize to the same path.
     */
    protected void updateTypeId(TagPath originalTypeId, TagPath newTypeId)
    {
        TagPath origPath = toTypePath( originalTypeId );
        TagPath newPath = toTypePath( newTypeId );

        if( TypeUtilities.equals( origPath, newPath) ) return;
        synchronized( typeDefinitions )
        {
            // Remove and put happen under one lock, so no reader sees the type missing in between.
            // Each call still bumps the version, so a rename raises it by two.
            TypeDefinitionNode delegate = typeDefinitions.remove( origPath );
            if( delegate == null )
                throw new IllegalArgumentException( "Unknown type id: " + originalTypeId.toString() );
            typeDefinitions.put( newPath, delegate );
        }

        typeLogger.debugf("Type id '%s' changed to '%s'", origPath, newPath);
    }

    /**
     * UdtType tags become definitions. The definition is fetched or created under its type path,
     * so a placeholder made earlier by an instance is filled in rather than replaced. Other tags
     * get a new per-instance node, and member tags get the composite variant that also tracks its
     * container. attach runs last, once the tag is set, to resolve the parent type and compute
     * validity.
     */
    @Override
    public TypeNode registerComplexNode(UdtSubTypeNode node)
    {
        TagPath nodePath = node.getPath();
        AbstractTypeNode typeNode;

        if (node.getCoreType() == TagObjectType.UdtType)
        // this is a definition
        {
            nodePath = toTypePath( nodePath );
            typeNode = getTagTypeDefinition( nodePath );
            typeNode.setTag( node );
        }
        else
        {
            if( node.getId().isMember() )
                typeNode = new CompositeInstanceDefinition( node );
            else
                typeNode = new InstanceDefinition( node );
        }

        typeNode.attach();
        typeLogger.debugf("Registered complex node '%s', parent type=%s", nodePath, typeNode.getParentType() );
        return typeNode;
    }



    /**
     * Removes a definition only when the stored node is the same object that asks for removal, so
     * a stale node cannot evict a newer registration.
     */
    protected void unregisterType(TagPath typeId, TypeDefinitionNode node)
    {
        if( typeId == null ) return;

        typeId = toTypePath( typeId );
        TypeDefinitionNode delegate;
        synchronized( typeDefinitions )
        {
            delegate = typeDefinitions.get( typeId );
        }

        if( delegate == null || delegate != node )
        {
            typeLogger.debugf("Trying to remove, definition '%s' not found or not the expected instance.", typeId);
        }
        else
        {
            // The tag is cleared first, which drops the node to Invalid_TagNotDefined and notifies
            // dependents. The entry itself stays as a placeholder while subtypes or member
            // dependencies still point at it, so they can relink when the type comes back.
            delegate.setTag(null);
            synchronized (typeDefinitions)
            {
                // don't leak definitions
                if (delegate.getDependantCount() == 0) typeDefinitions.remove(typeId);
            }
        }
        typeLogger.debugf("Unregistered type '%s'", typeId );
    }

    /**
     * Blank ids mean "no parent type" and yield null. Other ids are parsed and normalized to
     * type-path form before the lookup.
     */
    protected TypeDefinitionNode getTagTypeDefinition(String typeId)
    {
        if( StringUtils.isBlank( typeId ) ) return null;
        TagPath key = TagConstants.makeTypePath( TagPathParser.parseSafe( typeId ) );
        return getTagTypeDefinition( key );
    }

    /**
     * Never returns null for a non-null id. A missing type gets an empty TypeDefinitionNode
     * placeholder with no tag, which computes as not valid, so subtypes linked to it stay invalid
     * until registerComplexNode supplies the tag. The caller must pass an id already in type-path
     * form.
     */
    protected TypeDefinitionNode getTagTypeDefinition(TagPath typeId)
    {
        if( typeId == null ) return null;
        final TypeDefinitionNode node;

        synchronized( typeDefinitions )
        {
            TypeDefinitionNode udt = typeDefinitions.get( typeId );
            if (udt == null)
            {
                logger.debugf("Type id '%s' could not be found, creating placeholder.", typeId);
                udt = new TypeDefinitionNode( typeId );
                // keep track of this to link the instances later on, when we get it.
                typeDefinitions.put( typeId, udt );
            }
            node = udt;
        }
        return node;
    }

    /**
     * Builds the type manifest from a flat browse. Folder entries are skipped, and each definition
     * path is converted back to its non-type string form.
     */
    public List<String> getRegisteredTypes()
    {
        List<TypeDefBrowseValue> types = browseTypeDefinitions(true);
        List<String> r = new ArrayList<>();
        for(TypeDefBrowseValue t : types )
        {
            if(!t.isFolder())
                r.add( TagConstants.makeNonTypePath( t.getPath() ).toStringPartial());
        }
        return r;
    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder)
    {
        super.configureBrowseInfo( builder );
        builder.subTypeId("_types_");
    }

    /**
     * Serves the three registry properties directly (version, nested definition tree, flat
     * manifest) and delegates every other property to the folder node.
     */
    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException
    {
         if(RuntimeTagProps.UdtVersion.equals( prop))
            return (T)typeDefinitions.getVersion();
         if(RuntimeTagProps.TypeDefinitions.equals( prop))
            return (T)browseTypeDefinitions(false);
         if(RuntimeTagProps.TypeManifest.equals( prop))
            return (T)getRegisteredTypes();
        return super.getPropertyValue(prop);
    }

    protected List<TypeDefBrowseValue> browseTypeDefinitions(boolean flat)
    {
        // only the types paths should be browseable.
        TagPath path = TagConstants.UDT_ROOT_PATH;
        List<TypeDefBrowseValue> ret = new ArrayList<>();
        browseTypes(path, ret, flat);

        return ret;
    }

    /**
     * Recursive walk of the definition tree. Only nodes with a tag are listed, so placeholders
     * never appear. In flat mode each folder's contents are appended to the same list and the
     * folder entry itself is omitted. Otherwise each folder gets its own child list and is added
     * as a nested entry.
     */
    protected void browseTypes(TagPath path, List<TypeDefBrowseValue> curList, boolean flat)
    {
        // add direct children definitions under the given path
        for(TypeDefinitionNode t : typeDefinitions.getChildren( path ) )
        {
            if( t.getTag() != null)
            {
                TypeDefBrowseValue browseValue = new TypeDefBrowseValue(t.getTypeId());
                // The TypeColor property value is cast to Integer to build the color attribute.
                browseValue.setTypeColor(new TagColorAttribute( (Integer)t.getTag().getPropertyModel().get( WellKnownTagProps.TypeColor)) );
                // add type configuration
                curList.add(browseValue);
            }
        }
        // drill down folder by folder
        for( String folder : typeDefinitions.getBranches( path, true ) )
        {
            TagPath fldrPath = path.getChildPath( folder );
            TypeDefBrowseValue fldr = new TypeDefBrowseValue( fldrPath );
            List<TypeDefBrowseValue> fldrChildren;
            if( flat )
                fldrChildren = curList;
            else
                fldrChildren = new ArrayList<>();
            browseTypes( fldrPath, fldrChildren, flat );
            if( !flat )
            {
                fldr.setChildren( fldrChildren );
                curList.add( fldr );
            }
        }
    }

    private TypeDefBrowseValue buildParents( TagPath parentPath, TypeDefBrowseValue child, Map<TagPath, TypeDefBrowseValue> typeMap)
    {
        if( parentPath == null || TagConstants.UDT_ROOT_PATH.equals( parentPath ) )
            return child;

        TypeDefBrowseValue parent = typeMap.computeIfAbsent( parentPath, TypeDefBrowseValue::new );
        parent.addChild( child );
        return buildParents( parent.getPath().getParentPath(), parent, typeMap );
    }

    /**
     * Common base for definitions, plain instances and composite members. It holds the link to the
     * parent definition, the current validity state, and the set of member ids taken from the
     * parent. memberIds stays null until the node becomes valid with a parent or first receives
     * new members.
     */
    protected abstract class AbstractTypeNode implements TypeNode
    {
        private TypeDefinitionNode parentType;
        private TagPath thisTypeId;
        TypeValidityState validityState = TypeValidityState.Unknown;
        UdtSubTypeNode tag;
        Set<NodeId> memberIds = null;

        public AbstractTypeNode(TagPath typeId)
        {
            thisTypeId = typeId;
        }

        public AbstractTypeNode(UdtSubTypeNode tag)
        {
            thisTypeId = tag.getPath();
            this.tag = tag;
        }

        /**
         * Returns null while no tag is set, for example on a placeholder.
         */
        public NodeId getId(){return tag == null ? null : tag.getId();}

        public TypeDefinitionNode getParentType(){return parentType;}

        public void attach()
        {
            notifyParentTypeChanged();
        }

        /**
         * Re-reads the TypeId property from the tag and relinks to that definition. A blank id
         * resolves to a null parent. Nothing happens when no tag is set.
         */
        @Override
        public void notifyParentTypeChanged()
        {
            if( tag != null )
            {
                String parentType = (String)tag.getPropertyModel().getOrDefault( WellKnownTagProps.TypeId );
                setSuperType( getTagTypeDefinition( parentType ) );
            }
        }

        /**
         * The order matters. detachParent drops this node from the old parent's subtypes. The
         * state is then forced to Unknown so that refreshValidity always fires onValidityChanged,
         * even when the new state has the same validity as before. The node is not added to its
         * own subtypes when it names itself as parent. Setting the same non-null parent again is a
         * no-op, but a null parent is recomputed each time.
         */
        protected void setSuperType(TypeDefinitionNode parent)
        {
            if(parentType != null && parentType == parent ) return;
            getLogger().debugf("[%s] Setting super type to '%s'", thisTypeId, parent);
            detachParent();
            validityState = TypeValidityState.Unknown;

            parentType = parent;
            if(parentType != null && parent != this) parentType.addSubTypeDependency( this );
            refreshValidity();
        }

        public TypeValidityState getValidityState()
        {
            return validityState;
        }

        public UdtSubTypeNode getTag(){return tag;}
        public void setTag(UdtSubTypeNode tag)
        {
            this.tag = tag;
            getLogger().debugf("[%s] Tag object set to: %s",getTypeId(), tag);
            refreshValidity();
        }

        /**
         * Returns 0 while the node is invalid or has no tag.
         */
        @Override
        public int getHierarchyRank()
        {
            // rank only counts for valid and deployed members. If invalid, we trust runtime hierarchy
            if(isValid() && tag != null) return tag.getHierarchyRank();
            return 0;
        }


        @Override
        public int getDependantCount()
        {
            return 0;
        }

        /**
         * Setting the state to Unknown goes through setValidityState, so a node that was valid
         * notifies dependents that it is now invalid.
         */
        public void detachParent()
        {
            if( parentType != null)
            {
                if(parentType != this) parentType.removeSubTypeDependency( this );
                parentType = null;
                setValidityState( TypeValidityState.Unknown );
            }
        }

        /**
         * Clearing the tag comes first, so the invalidation is sent while the parent link still
         * exists.
         */
        public void detach()
        {
            setTag( null );
            detachParent();
        }

        public final TagPath getTypeId(){return thisTypeId;}
        protected void setTypeId(TagPath path){thisTypeId = path;}

        protected LoggerEx getLogger(){return typeLogger;}

        protected void refreshValidity()
        {
            setValidityState( calculateValidity() );
        }

        /**
         * The checks run in a fixed order. Without a tag the result is Invalid_TagNotDefined. A
         * blank TypeId means a root type and is Valid. A missing parent is Invalid_TagNotDefined,
         * and self-inheritance is Invalid_IllegalHierarchy. An invalid parent passes on
         * Invalid_IllegalHierarchy, or else gives Invalid_SuperNotValid. Only then is a cycle
         * search run. The error logs fire only when the state is not already
         * Invalid_IllegalHierarchy, so repeated refreshes do not log again.
         */
        protected TypeValidityState calculateValidity()
        {
            if(tag == null) return TypeValidityState.Invalid_TagNotDefined;

            String parentTypeId = (String)tag.getPropertyModel().getOrDefault( WellKnownTagProps.TypeId );

            if(StringUtils.isBlank( parentTypeId )) return TypeValidityState.Valid;

            if (parentType == null) return TypeValidityState.Invalid_TagNotDefined;

            if(parentType == this)
            {
                if ( validityState != TypeValidityState.Invalid_IllegalHierarchy )
                    getLogger().errorf("Illegal type hierarchy- tag '%s' is set to inherit from itself.", thisTypeId );
                return TypeValidityState.Invalid_IllegalHierarchy;
            }
            // at this point, the naming tells us that the UDT is *named* correctly
            TypeValidityState parentState = parentType.getState();
            if( !parentState.isValid() )
            {
                return parentState == TypeValidityState.Invalid_IllegalHierarchy ?
                    TypeValidityState.Invalid_IllegalHierarchy : TypeValidityState.Invalid_SuperNotValid;
            }

            try
            {
                detectCycle( new Stack<AbstractTypeNode>() );
            }
            catch(IllegalHierarchyException ihe)
            {
                if (validityState != TypeValidityState.Invalid_IllegalHierarchy)
                {
                    getLogger().errorf("Illegal type hierarchy detected. Cycle: %s",
                        ihe.getStackDisplay() );
                }
                return TypeValidityState.Invalid_IllegalHierarchy;
            }
            return TypeValidityState.Valid;
        }

        /**
         * Depth-first search over the dependencies that checkDependencies yields, with the stack
         * holding the current chain. With A inheriting from B and B from A, the search from A
         * pushes A, then B, then finds A on the stack and throws with the chain [A, B]. The
         * finally block pops even during a throw, so the stack stays balanced for the caller.
         */
        protected void detectCycle(Stack<AbstractTypeNode> nodes) throws IllegalHierarchyException
        {
            if( nodes.contains( this ) ) throw new IllegalHierarchyException( nodes );
            try
            {
                nodes.push( this );
                checkDependencies(nodes);
            }
            finally
            {
                nodes.pop();
            }
        }

        protected void checkDependencies(Stack<AbstractTypeNode> nodes) throws IllegalHierarchyException
        {
            if(parentType != null) parentType.detectCycle( nodes );
        }

        /**
         * Dependents are notified only when leaving Unknown or when validity flips. Going from
         * Invalid_TagNotDefined to Invalid_SuperNotValid fires nothing. Going from Unknown to
         * Invalid_TagNotDefined fires onValidityChanged(false).
         */
        public void setValidityState(TypeValidityState state)
        {
            if(validityState == state) return;
            getLogger().tracef("[%s] Validity state calculated %s -> %s", thisTypeId, validityState, state);
            boolean wasValid = validityState.isValid();
            boolean isValid = state.isValid();
            boolean wasUnknown = (validityState == TypeValidityState.Unknown);
            validityState = state;
            if(wasUnknown || wasValid != isValid)
                onValidityChanged( isValid );
        }

        @Override
        public boolean isValid()
        {
            return validityState.isValid();
        }

        public TypeValidityState getState()
        {
            return validityState;
        }

        /**
         * A node only becomes Valid with a parent when that parent is Valid, and so has a tag.
         * That makes parentType.getTag() non-null here. When valid, the member set is rebuilt from
         * the parent's valid members. When invalid, every tracked member id is retracted as
         * invalid and the set is cleared.
         */
        protected void onValidityChanged(boolean valid)
        {
            getLogger().debugf("[%s] Firing validity changed (%s) to dependents",getTypeId(), valid);
            if( tag != null )
            {
                tag.setInheritedConfiguration( valid && parentType != null ? parentType.getTag().getPropertyModel() : null );

                if(valid)
                {
                    if (parentType != null)
                    {
                        // safe to pick up the members
                        memberIds = new HashSet<>();
                        onSuperMembersChanged(parentType.getId(), parentType.getValidMembers(), null, null);
                    }
                }
                else
                {
                    if( memberIds != null )
                    {
                        onSuperMembersChanged(null, null, new ArrayList<NodeId>(memberIds), null);
                        memberIds = null;
                    }
                }
            }
        }

        public void publishMembersChanged(List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers)
        {
            getLogger().debugf("[%s] Firing members changed: new=%s, invalid=%s, deleted=%s",getTypeId(), newMembers, invalidMembers, deletedMembers);
        }


        public void publishPropertiesChanged(NodeId memberId, Collection<Property<?>> properties)
        {
            getLogger().debugf("[%s] Firing member properties changed: [%s->%s]",getTypeId(), memberId, properties);
        }

        /**
         * Keeps memberIds in step with the parent's changes before forwarding them to the tag. New
         * ids are added, and invalid or deleted ids are removed. The tag still receives the call
         * when all three lists are null.
         */
        public void onSuperMembersChanged(NodeId typeDefId, List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers)
        {
            getLogger().debugf("[%s] Super members changed: new=%s, invalid=%s, deleted=%s",getTypeId(), newMembers, invalidMembers, deletedMembers);
            if(newMembers != null || invalidMembers != null || deletedMembers != null)
            {
                if( newMembers != null)
                {
                    if( memberIds == null ) memberIds = new HashSet<NodeId>();
                    memberIds.addAll(
                        newMembers.stream().map( TagNode::getId )
                            .collect( Collectors.toList() ) );
                }
                if( invalidMembers != null && memberIds != null) memberIds.removeAll( invalidMembers );
                if( deletedMembers != null && memberIds != null) memberIds.removeAll(deletedMembers);
            }

            if( tag != null )
                tag.onSuperMembersChanged( typeDefId, newMembers, invalidMembers, deletedMembers );
        }

        @Override
        public String toString(){return  thisTypeId.toString();}
    }

    /**
     * A named type in the registry. subtypes holds nodes whose parent is this definition.
     * memberDependencies holds composite members found inside this definition. Both sets are
     * walked when validity or members change.
     */
    protected class TypeDefinitionNode extends AbstractTypeNode
    {
        Set<AbstractTypeNode> subtypes = new HashSet<>();
        // because composite instances have their composites as their super type, we must track that here.
        Set<AbstractTypeNode> memberDependencies = new HashSet<>();

        public TypeDefinitionNode(TagPath typeId)
        {
            super(typeId);
        }

        /**
         * Besides clearing its own tag and parent link, the definition asks the folder to drop its
         * registry entry. The entry is kept while dependants remain.
         */
        public void detach()
        {
            super.detach();
            unregisterType( getTypeId(), this );
        }

        /**
         * Cycle search also descends into this definition's composite members. That catches
         * composition loops, such as A containing a member of type B while B contains a member of
         * type A.
         */
        @Override
        protected void checkDependencies(Stack<AbstractTypeNode> nodes) throws IllegalHierarchyException
        {
            super.checkDependencies(nodes);
            for(AbstractTypeNode t : memberDependencies) t.detectCycle( nodes );

        }

        protected Stream<AbstractTypeNode> getValidSubTypes()
        {
            return subtypes.stream().filter( AbstractTypeNode::isValid );
        }

        protected Stream<UdtSubTypeNode> getDependents()
        {
            return subtypes.stream().filter( AbstractTypeNode::isValid ).map( AbstractTypeNode::getTag );
        }

        @Override
        public int getDependantCount()
        {
            return subtypes.size() + memberDependencies.size();
        }

        /**
         * Removing a subtype re-evaluates a definition stuck in Invalid_IllegalHierarchy, so it
         * can recover. Removing a plain InstanceDefinition skips this step.
         */
        public void removeSubTypeDependency(AbstractTypeNode node)
        {
            subtypes.remove(node);
            // attempt to settle invalid hierarchy issues
            if( !(node instanceof InstanceDefinition) && validityState == TypeValidityState.Invalid_IllegalHierarchy)
                refreshValidity();
        }

        public void removeMemberDependency(AbstractTypeNode node)
        {
            memberDependencies.remove(node);
        }

        /**
         * Re-runs validity only for subtypes in Invalid_IllegalHierarchy. A composite calls this
         * after leaving its container.
         */
        public void refreshInvalidSubtypes()
        {
            for( AbstractTypeNode st : subtypes )
            if( st.getValidityState() == TypeValidityState.Invalid_IllegalHierarchy)
                st.refreshValidity();
        }

        public void addSubTypeDependency(AbstractTypeNode node)
        {
            subtypes.add(node);
        }

        public void addMemberDependency(AbstractTypeNode node)
        {
            memberDependencies.add( node );
        }

        /**
         * Composite members compute their validity using their container, so they are refreshed
         * whenever the container recomputes.
         */
        @Override
        protected void refreshValidity()
        {
            super.refreshValidity();
            for (AbstractTypeNode n : memberDependencies) n.refreshValidity();
        }

        /**
         * Returns null when there is no tag or the tag returns no member list. Otherwise it keeps
         * only members whose isValid is true.
         */
        public List<TagNode> getValidMembers()
        {
            List<TagNode> ret = tag == null ? null : tag.getMemberNodes();
            if(ret != null)
            {
                ret = ret.stream().filter( TagNode::isValid ).collect( Collectors.toList() );
            }
            return ret;
        }

        /**
         * Once the base handling is done, every subtype and composite member recomputes, because
         * their result reads this definition's state.
         */
        @Override
        protected void onValidityChanged(boolean valid)
        {
            super.onValidityChanged( valid );
            subtypes.stream().forEach( AbstractTypeNode::refreshValidity );
            memberDependencies.stream().forEach( AbstractTypeNode::refreshValidity );
        }

        /**
         * Announces the composite's tag as a new member to this definition's valid subtypes.
         */
        protected void onCompositeValidityChanged(CompositeInstanceDefinition compositeNode)
        {
            getLogger().debugf("[%s] Composite '%s' validity changed to 'valid'",getTypeId() ,compositeNode.getTypeId());
            publishMembersChanged( Arrays.asList( compositeNode.getTag() ), null, null);
        }

        @Override
        public void publishMembersChanged(List<TagNode> newMembers, List<NodeId> invalidMembers, List<NodeId> deletedMembers)
        {
            super.publishMembersChanged(newMembers, invalidMembers, deletedMembers);
            if(newMembers != null || invalidMembers != null || deletedMembers != null) // guarantee it
                getValidSubTypes().forEach(tn -> tn.onSuperMembersChanged(getId(), newMembers, invalidMembers, deletedMembers) );
        }

        /**
         * A null memberId means the properties belong to the definition itself. Name, Path and
         * TypeId are removed from a copy, so the caller's collection is left as it is, and only
         * the remaining properties go to valid dependents. Each dependent gets its own HashSet. If
         * the name or path changed, the registry key is updated afterwards from the tag's current
         * path.
         */
        @Override
        public void publishPropertiesChanged(NodeId memberId, Collection<Property<?>> properties)
        {
            if(properties != null && !properties.isEmpty())
            {
                Collection<Property<?>> toSend = properties;
                boolean pathChanged = false;

                if(memberId == null)
                {
                    // these properties pertain to the definition of the UDT itself, not a member, so we don't send them down the tree.
                    pathChanged = properties.contains( WellKnownTagProps.Name ) ||
                        properties.contains( WellKnownTagProps.Path );
                    boolean typeChanged = properties.contains( WellKnownTagProps.TypeId );

                    if(pathChanged || typeChanged)
                    {
                        toSend = new HashSet<>( properties );
                        toSend.remove( WellKnownTagProps.Name );
                        toSend.remove( WellKnownTagProps.Path );
                        toSend.remove( WellKnownTagProps.TypeId );
                    }
                }

                if(! toSend.isEmpty())
                {
                    final Collection<Property<?>> p = toSend;
                    getDependents().forEach(n -> n.onSuperPropertiesChanged( memberId, new HashSet<Property<?>>(p) ) );
                }
                if(pathChanged)
                    changeTypeId( tag.getPath());
            }

            super.publishPropertiesChanged(memberId, properties);
        }

        /**
         * Does nothing when the normalized path already matches. Otherwise it re-keys the registry
         * entry before updating the stored id, so updateTypeId still finds the old key. Valid
         * dependents then receive the new name in non-type string form.
         */
        protected void changeTypeId(TagPath typeId)
        {
            TagPath newTypeId = TypesFolder.toTypePath( typeId );
            if( !getTypeId().equals( newTypeId ) )
            {
                getLogger().debugf("[%s] Changing type id to '%s'",getTypeId(), typeId );
                updateTypeId( getTypeId(), newTypeId);

                setTypeId( newTypeId );
                //todo, recursive type id changes- these depend on string names.
                String typeIdStr = TagConstants.makeNonTypePath( typeId ).toStringPartial();
                getDependents().forEach( d -> d.onTypeNameRefactor( typeIdStr ) );
            }
        }
    }

    protected class InstanceDefinition extends AbstractTypeNode
    {

        public InstanceDefinition(UdtSubTypeNode instance)
        {
            super(instance);
        }
    }

    /**
     * A member tag inside a definition. container is the definition owning the top-level tag. This
     * node is registered there as a member dependency, so container changes re-trigger its
     * validity.
     */
    protected class CompositeInstanceDefinition extends AbstractTypeNode
    {
        TypeDefinitionNode container = null;

        public CompositeInstanceDefinition(UdtSubTypeNode instance)
        {
            super(instance);
        }

        /**
         * The container is linked before super.attach, so the first validity calculation already
         * sees it. When there is no top-level owner, the path is null, the lookup returns null,
         * and the node computes as Invalid_IllegalHierarchy.
         */
        public void attach()
        {
            StructureNode topLevelTag = NodeUtil.getTopLevelOwner(getTag().getOwner());
            TagPath containerPath = topLevelTag == null ? null : topLevelTag.getPath();
            container = getTagTypeDefinition( containerPath );
            getLogger().debugf("[%s] Registering container dependency to type '%s'", getTypeId(), container);
            if(container != null) container.addMemberDependency( this );
            super.attach();
        }

        /**
         * The container reference is saved before it is cleared. That lets its subtypes stuck in
         * Invalid_IllegalHierarchy be re-evaluated after this member is gone, since the member may
         * have been part of the loop.
         */
        public void detach()
        {
            TypeDefinitionNode cnt = container;
            if(container != null)
            {
                container.removeMemberDependency( this );
                container = null;
            }
            super.detach();
            if(cnt != null){cnt.refreshInvalidSubtypes();}
        }

        @Override
        protected TypeValidityState calculateValidity()
        {
            if(container == null) return TypeValidityState.Invalid_IllegalHierarchy;
            return super.calculateValidity();
        }

        /**
         * The container announces this member to its subtypes before the base class pushes
         * inherited members into the tag.
         */
        @Override
        protected void onValidityChanged(boolean valid)
        {
            if(valid && container != null) container.onCompositeValidityChanged( this );
            super.onValidityChanged( valid );
        }
    }

    /**
     * PathTree that increments an atomic version after every put, remove and clear, whether or not
     * the call changed anything, and hands the new value to a callback.
     */
    private static class VersionedPathTree<P extends Path, T> extends PathTree<P,T>
    {
        private AtomicLong version = new AtomicLong( 1L );
        private Consumer<Long> onVersionChange;

        VersionedPathTree(Consumer<Long> onVersionChange)
        {
            this.onVersionChange = onVersionChange;
        }

        private Long getVersion()
        {
            return version.get();
        }

        private void incrementUdtVersion()
        {
            onVersionChange.accept(version.incrementAndGet());
        }

        @Override
        public boolean put(P path, T value )
        {
            boolean success = super.put( path, value );
            incrementUdtVersion();

            return success;
        }

        @Override
        public T remove(P path )
        {
            T removed = super.remove( path );
            incrementUdtVersion();

            return removed;
        }

        @Override
        public void clear()
        {
            super.clear();
            incrementUdtVersion();
        }
    }

    /**
     * Constants are declared from best to worst, and worseOf compares their ordinals. Valid is
     * least severe and Invalid_IllegalHierarchy is most severe, and a tie keeps the left value.
     * Only Valid counts as valid, so Unknown is treated as invalid.
     */
    public enum TypeValidityState
    {
        Valid, Unknown, Invalid_TagNotDefined, Invalid_SuperNotValid, Invalid_IllegalHierarchy;

        public boolean isValid(){return this == TypeValidityState.Valid;}

        public TypeValidityState worseOf(TypeValidityState other)
        { return worseOf(this, other);}

        public static TypeValidityState worseOf(TypeValidityState left, TypeValidityState right)
        {
            return left.ordinal() >= right.ordinal() ? left : right;
        }
    }

    /**
     * Carries a copy of the dependency chain found by detectCycle. The array is taken when the
     * exception is built, so later pops do not change it.
     */
    protected class IllegalHierarchyException extends Exception
    {
        AbstractTypeNode[] stack;

        public IllegalHierarchyException(Stack<AbstractTypeNode> nodes)
        {
            stack = nodes.toArray( new AbstractTypeNode[nodes.size()] );
        }

        public IllegalHierarchyException(AbstractTypeNode[] stack)
        {
            this.stack = stack;
        }

        /**
         * Joins the chain with "->" in non-type path form. A node without a type id is shown as
         * "[unknown]", and a null array gives an empty string.
         */
        public String getStackDisplay()
        {
            StringBuilder sb = new StringBuilder();
            for(int i = 0;  stack != null && i < stack.length; i++)
            {
                TagPath typeId = stack[i].getTypeId();
                sb.append(typeId == null ? "[unknown]" : TagConstants.makeNonTypePath( typeId ).toStringPartial());
                if(i < stack.length -1) sb.append("->");
            }
            return sb.toString();
        }

    }



}
