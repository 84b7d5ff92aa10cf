/*
 * Maintains a graph of complex (UDT) types and their instances, resolving parent types and nested
 * member types into cached full definitions and reporting which types and instances a change
 * affects. registerType builds a ComplexTagDefinition from a stored config and attaches it to a
 * TypeNode in a path tree. It then rewires the node's edges to its parent type and member types,
 * and invalidates that node and every transitive dependant, collecting their ids and instance ids.
 * Full definitions are built lazily on first request and cached per node until the next
 * invalidation. registerInstance binds an instance to its type node and expands it into per-member
 * definitions, which ComplexInstanceConfigProvider later serves by id through a short-lived cache.
 * A separate folder tree holds folders, and browse merges it with the type nodes.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagTree;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.ExtendedTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.tags.FolderTag;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDefinition;
import com.garvozo.ignition.common.sqltags.udt.DefaultMember;
import com.garvozo.ignition.common.sqltags.udt.WellKnownUDTParameters;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.MemberConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfigProvider;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.sqltags.providers.ComplexInstanceEntityId;
import com.garvozo.ignition.gateway.sqltags.providers.LongEntityId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ComplexTypeManager {
    public static final ComplexTag INVALID_TAG = new ComplexTagDefinition();

    /**
     * Result of building a type from config. invalidStructure is true when at least one member's
     * folder could not be resolved and that member was left out, which tells callers to keep the
     * config object so the build can be retried later.
     */
    protected class TagConstructionResult {
        public ComplexTagDefinition definition;
        public boolean invalidStructure = false;
    }

    /**
     * Serves definitions for instance roots and instance members by entity id, computing them from
     * the InstanceData held in type nodes. Cache entries expire 10 seconds after being written and
     * may be reclaimed under memory pressure, so a cached definition can lag behind instance
     * changes for up to that long.
     */
    protected class ComplexInstanceConfigProvider implements TagConfigProvider {
        /**
         * Stored in place of a missing definition, because a Guava CacheLoader may not return
         * null.
         */
        private final TagDefinition nullCacheVal = new TagDefinition();
        LoadingCache<EntityId, TagDefinition> definitionCache =
                CacheBuilder.newBuilder().softValues().expireAfterWrite(10, TimeUnit.SECONDS).build(new CacheLoader<EntityId, TagDefinition>() {
                    @Override
                    public TagDefinition load(EntityId from) throws Exception {
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug(String.format("Loading tag definition from database into cache for id '%s'.", from));
                        }
                        TagDefinition ret = generateTag(from);
                        return ret == null ? nullCacheVal : ret;
                    }
                });

        /**
         * Returns null for a null id, for an id that generates nothing, and when loading fails
         * with a logged ExecutionException. A cached miss is invalidated before returning, so the
         * next call tries to load again instead of getting the sentinel for the rest of the expiry
         * window.
         */
        @Override
        public Tag getDefinition(EntityId id) {
            if (id == null) {
                return null;
            }
            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("Retrieving instance definition for id %s", id));
            }
            TagDefinition ret = null;
            try {
                ret = definitionCache.get(id);
            } catch (ExecutionException e) {
                log.error(String.format("Error loading instance definition for id '%s'", id), e);
            }
            if (ret == nullCacheVal) {
                definitionCache.invalidate(id);
                return null;
            }
            return ret;
        }

        /**
         * Ids that do not resolve are dropped, so the result keeps input order but can be shorter
         * than ids. The cast holds because the cache only yields TagDefinition values.
         */
        @Override
        public List<TagDefinition> getDefinitions(List<EntityId> ids) {
            List<TagDefinition> ret = new ArrayList<TagDefinition>();
            for (EntityId id : ids) {
                TagDefinition d = (TagDefinition) getDefinition(id);
                if (d != null) {
                    ret.add(d);
                }
            }
            return ret;
        }

        @Override
        public QualifiedValue getProperty(EntityId id, TagProp prop) {
            Tag d = getDefinition(id);
            return (d == null) ? null : d.getAttribute(prop);
        }

        /**
         * Accepts two id forms. A LongEntityId names an instance root and yields a copy of its
         * whole stored definition. A ComplexInstanceEntityId pairs an instance id with a member
         * path and yields that member's tag, wrapped in an ExtendedTag when the instance has
         * overrides for that path. Both forms find the type node through instanceToParent and then
         * the instance data inside it, returning null if either is missing; any other id type is
         * rejected.
         */
        protected TagDefinition generateTag(EntityId id) {
            if (id instanceof LongEntityId) {
                TypeNode parent = instanceToParent.get(id);
                InstanceData rootData = parent == null ? null : parent.instances.get(id);
                return rootData == null ? null : new ComplexTagDefinition(rootData.getFullDefinition());
            }
            if (!(id instanceof ComplexInstanceEntityId)) {
                throw new IllegalArgumentException("Expected complex instance id.");
            }
            ComplexInstanceEntityId cid = (ComplexInstanceEntityId)id;
            TypeNode parent = instanceToParent.get(cid.getId());
            InstanceData instanceData = parent == null ? null : parent.instances.get(cid.getId());
            if (instanceData != null) {
                ComplexTagDefinition instance = instanceData.getFullDefinition();
                Member m = instance.getMember(cid.getPath());
                PropertySet o = instance.getOverrides(cid.getPath());
                Tag t = m.getObject();
                if (o != null) {
                    t = new ExtendedTag(t, o);
                }
                return new TagDefinition(t);
            }
            return null;
        }
    }

    /**
     * Per-instance record held in the owning TypeNode: the instance definition merged over the
     * type's full definition as it was when createInstance ran.
     */
    protected class InstanceData {
        ComplexTagDefinition fullDefinition;

        public InstanceData(ComplexTagDefinition fullDefinition) {
            this.fullDefinition = fullDefinition;
        }

        public ComplexTagDefinition getFullDefinition() {
            return fullDefinition;
        }
    }

    protected class InvalidHierarchyException extends RuntimeException {
    }

    /**
     * Node of the type graph for one type path. getType creates nodes on lookup, so a node can
     * exist before its type is registered (typeDefinition null), letting dependants and instances
     * attach early; such a node is removed once nothing refers to it. dependencies and dependants
     * mirror each other: addDependancy adds both directions and detach removes both.
     */
    protected class TypeNode {
        TypeNode parent = null;
        TagPath typePath;
        EntityId entityId;
        /**
         * The type's own definition as built from config, before parent and member types are
         * merged in; null for an unregistered type.
         */
        ComplexTagDefinition typeDefinition;
        /**
         * Kept only while the last build left members out, so buildFullType can rebuild once their
         * folders resolve.
         */
        TagStoreObject<TagConfig> configObject;
        /**
         * Lazily built full definition; invalidate clears it.
         */
        ComplexTag fullTagCache;
        Set<TypeNode> dependencies = new HashSet<TypeNode>();
        Set<TypeNode> dependants = new HashSet<TypeNode>();
        /**
         * Instances bound to this type, keyed by instance tag id.
         */
        Map<EntityId, InstanceData> instances = new HashMap<EntityId, InstanceData>();
        boolean invalidHierarchy = false;

        public TypeNode() {
        }

        public TypeNode(TagPath typePath) {
            this.typePath = typePath;
        }

        public int getDependantAndInstanceCount() {
            return dependants.size() + instances.size();
        }

        public EntityId getEntityId() {
            return entityId;
        }

        public void setEntityId(EntityId entityId) {
            this.entityId = entityId;
        }

        public void setTagPath(TagPath typePath) {
            this.typePath = typePath;
        }

        public TagPath getTypePath() {
            return typePath;
        }

        /**
         * Clears the cached full definition and records all instance ids, then stops if this type
         * id was already recorded. That early return ends the recursion on cycles and on types
         * reached by several paths. Example: if B's parent is A and B has instance 7, invalidating
         * A records A's instances and A's id, then B clears its cache and records 7 and B's id.
         */
        public void invalidate(Set<EntityId> affectedTypes, Set<EntityId> affectedInstances) {
            fullTagCache = null;
            affectedInstances.addAll(instances.keySet());
            if (affectedTypes.contains(entityId)) {
                return;
            }
            affectedTypes.add(entityId);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Type '%s' invalidated.", typePath));
            }
            for (TypeNode n : dependants) {
                n.invalidate(affectedTypes, affectedInstances);
            }
        }

        public ComplexTag getFullDefinition() {
            return getFullDefinition(null);
        }

        /**
         * typeHierarchy is shared across the whole recursive build and collects every type id
         * entered. A type reached again while its own build is still in progress is caught as a
         * cycle in buildFullType; a type whose build has finished returns its cache before any
         * check.
         */
        protected ComplexTag getFullDefinition(Set<EntityId> typeHierarchy) {
            if (fullTagCache == null) {
                if (typeHierarchy == null) {
                    typeHierarchy = new HashSet<EntityId>();
                }
                fullTagCache = buildFullType(typeHierarchy);
            }
            return fullTagCache;
        }

        /**
         * Builds the own definition with member types expanded, then merges the parent type's full
         * definition under it. Returns null while the type is unregistered.
         */
        protected ComplexTag buildFullType(Set<EntityId> typeHierarchy) {
            if (typeDefinition == null) {
                return null;
            }
            // The retained config is rebuilt first because folders inherited from the parent type
            // may resolve now. The config is dropped once the build is complete, otherwise it is
            // kept for the build after the next invalidation.
            if (configObject != null) {
                //attempt a rebuild based on the config object
                TagConstructionResult res = buildFromConfig(configObject);
                typeDefinition = res.definition;
                if (!res.invalidStructure) {
                    //we don't need the object anymore
                    configObject = null;
                }
            }
            //cyclic hierarchy: fall back to the bare definition
            if (typeHierarchy.contains(entityId)) {
                // The re-entered type gets its own definition without parent or member expansion,
                // and that result becomes its cached full definition until the next invalidation.
                invalidHierarchy = true;
                getLogger().error(String.format("The type '%s' cannot be loaded - it has an invalid (cyclic) type hierarchy.", getTypePath()));
                return typeDefinition;
            }
            // Marks this type as entered before visiting its parent and member types, so a path
            // leading back here is detected.
            typeHierarchy.add(entityId);
            TypeNode node = getParentType(typeDefinition);
            ComplexTagDefinition intermediate = new ComplexTagDefinition(typeDefinition, false);
            // Expands each of the type's own members; a member whose tag names a type gets that
            // type's members added below it.
            for (Member m : typeDefinition.getMembers(false)) {
                addSubMembers(intermediate, m, typeHierarchy);
            }
            //need to do this again after sub members have been populated so we can override them
            ComplexTagDefinition ret = (new ComplexTagDefinition(intermediate, node == null ? null : node.getFullDefinition(typeHierarchy)));
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Built full type for '%s'", getTypePath()));
            }
            return ret;
        }

        /**
         * For a member whose tag names a type, merges the member's object over that type's full
         * definition and adds a shallow copy of the member plus all members of the merged
         * definition; other members are added as they are. Passing typeHierarchy through lets
         * cycles that run through member types be detected too.
         */
        protected void addSubMembers(ComplexTagDefinition def, Member mem, Set<EntityId> typeHierarchy) {
            TypeNode node = getParentType(mem.getObject());
            //get the full definition from the parent node
            ComplexTag subTag = node == null ? null : node.getFullDefinition(typeHierarchy);
            //create a definition object so we can populate the full
            //definition of any children
            ComplexTag fullSubDef = new ComplexTagDefinition(mem.getObject(), subTag);
            Member o;
            if (subTag == null) {
                o = mem;
            } else {
                //add a tagdef to our intermediate to represent this type before we populate
                //the full definitions of its children. this is a shallow object just the
                //type property needs to be filled in
                ComplexTag simpleObj = new ComplexTagDefinition(fullSubDef, false);
                // The rebuilt member keeps the original qualified name, defining type, UID and
                // folder UID, so lookups by any of them find it as they would find mem.
                o = new DefaultMember(mem.getQualifiedName(), simpleObj, mem.getDefiningType(), mem.getUID(), mem.getFolderUID());
            }
            //add the member plus any sub types that exist for that member
            def.addCompositeMember(o, fullSubDef.getMembers(true));
        }

        public void addDependant(TypeNode dependant) {
            dependants.add(dependant);
        }

        /**
         * Removing the last dependant of an unregistered node drops that node from the tree
         * through checkNecessity.
         */
        public void removeDependant(TypeNode dependant) {
            dependants.remove(dependant);
            checkNecessity();
        }

        /**
         * Null is ignored because getParentType returns null for members without a type, and
         * callers pass its result straight in.
         */
        public void addDependancy(TypeNode dependancy) {
            if (dependancy == null) {
                return;
            }
            dependencies.add(dependancy);
            dependancy.addDependant(this);
        }

        /**
         * Each removal can delete a dependency node that was unregistered and kept alive only by
         * this one.
         */
        protected void detach() {
            parent = null;
            for (TypeNode t : dependencies) {
                t.removeDependant(this);
            }
            dependencies.clear();
        }

        /**
         * Rebuilds the edges from the current definition: one to the parent type and one for each
         * member whose tag names a type. Because detach runs first, an unregistered node used only
         * by this one can be removed and then recreated empty by getParentType for the same path.
         */
        protected void updateDependencies() {
            detach();
            if (typeDefinition == null) {
                //we can skip this because this top type just has
                //dependants, it has no dependencies so this part of
                //the construction is done
                return;
            }
            parent = getParentType(typeDefinition);
            addDependancy(parent);
            for (Member m : typeDefinition.getMembers(false)) {
                addDependancy(getParentType(m.getObject()));
            }
        }

        /**
         * Only unregistered nodes are removed; a registered type stays in the tree even with no
         * dependants or instances.
         */
        protected void checkNecessity() {
            //don't delete this node if there still may be people
            //referring to it
            if (typeDefinition == null && getDependantAndInstanceCount() == 0) {
                removeTypeNode(typePath);
            }
        }

        /**
         * The order matters. Edges are rebuilt from the new definition first. invalidate then
         * records this type, its dependants and all their instances, and only after that may
         * checkNecessity drop the node (e.g. on unregister, where tagDef is null).
         * invalidHierarchy is reset here and can be set again by the next lazy build.
         */
        public void updateDefinition(ComplexTagDefinition tagDef, TagStoreObject<TagConfig> configObject, Set<EntityId> affectedTypes, Set<EntityId> affectedInstances) {
            this.typeDefinition = tagDef;
            this.configObject = configObject;
            try {
                updateDependencies();
                invalidate(affectedTypes, affectedInstances);
                checkNecessity();
                invalidHierarchy = false;
            } catch (InvalidHierarchyException he) {
                getLogger().error(String.format("The type '%s' cannot be loaded - it has an invalid (cyclic) type hierarchy.", getTypePath()));
                invalidHierarchy = true;
            }

        }

        public void removeInstance(EntityId id) {
            instances.remove(id);
        }

        /**
         * Returns the root definition first, under tagId and tagPath. Then follows one definition
         * for each expanded member, with an id combining tagId and the member UID and a path of
         * tagPath plus the member's qualified name. For an unregistered type the full definition
         * is null, and the instance is still recorded in this node.
         */
        public List<ComplexMemberDefinition> createInstance(EntityId tagId, TagPath tagPath, TagDefinition instanceDef) {
            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("Created instance '%s' for type '%s'", tagPath, typePath));
            }
            ComplexTag fullTag = getFullDefinition();
            ComplexTagDefinition rootDef = new ComplexTagDefinition(instanceDef, fullTag);
            List<ComplexMemberDefinition> ret = new ArrayList<ComplexMemberDefinition>();
            TagPath memberPathRoot = tagPath;
            // The stored InstanceData keeps rootDef, not the expanded members; generateTag later
            // reads members and overrides from it.
            InstanceData instanceData = new InstanceData(rootDef);
            ret.add(new ComplexMemberDefinition(tagId, tagPath, rootDef));

            ComplexAttributeRefCompiler compiler = new ComplexAttributeRefCompiler();

            // Built-in parameters for expansion: InstanceName and TagName both get the instance
            // name, plus the partial paths of the tag and of its parent folder.
            PropertySet instNameScope = BasicPropertySet.of(
                    new PropertyValue(WellKnownUDTParameters.InstanceName, rootDef.getName()),
                    new PropertyValue(WellKnownUDTParameters.TagName, rootDef.getName()),
                    new PropertyValue(WellKnownUDTParameters.PathToTag, memberPathRoot.toStringPartial()),
                    new PropertyValue(WellKnownUDTParameters.PathToParentFolder, memberPathRoot.getParentPath().toStringPartial())
            );
            //expand the extended definitions so we have instance values we can use
            PropertySet expandedExtended = compiler.expandPropertySet(rootDef.getName(), instNameScope, rootDef.getExtendedProperties());
            // Members are expanded in a scope where the expanded extended properties are layered
            // with the built-in parameters, so member references can use either.
            List<Member> members = compiler.expandMembers(ExtendedPropertySet.extend(expandedExtended, instNameScope), rootDef.getMembers(true));
            //add the members
            for (Member m : members) {
                EntityId id = new ComplexInstanceEntityId(tagId, m.getUID());
                ret.add(new ComplexMemberDefinition(id, BasicTagPath.append(memberPathRoot, m.getQualifiedName()), m.getObject()));
            }
            //register the instance with this type node.
            instances.put(tagId, instanceData);

            return ret;
        }

        @Override
        public String toString() {
            return String.format("TypeNode[id=%s,name=%s,built=%s,dependants=%s,dependencies=%s]", entityId, typeDefinition == null ? "unknown" : typeDefinition.getName(), fullTagCache != null, dependants.size(), dependencies.size());
        }
    }

    /**
     * Splits a browse path into an optional function and the type path it applies to. A component
     * at index 1 that both starts and ends with an underscore is taken as a function name (a lone
     * "_" qualifies, "_x" does not), and the components from index 2 on form a new type path;
     * otherwise the whole path is browsed directly.
     */
    protected class BrowseFunction {
        private final String functionName;
        private TagPath path;

        public BrowseFunction(TagPath funcPath) {
            String tmpName = (funcPath.getPathLength() > 1) ? funcPath.getPathComponent(1) : null;
            this.functionName = (tmpName != null && tmpName.startsWith("_") && tmpName.endsWith("_")) ? tmpName : null;
            if (functionName != null) {
                this.path = SQLTagConstants.makeTypePath(BasicTagPath.subPath(funcPath, 2, funcPath.getPathLength() - 2));
            } else {
                this.path = funcPath;
            }
        }

        public String getFunctionName() {
            return functionName;
        }

        public TagPath getPath() {
            return path;
        }
    }

    /**
     * Registered type id to its normalized type path, used to detect a moved type and to find its
     * node on unregister.
     */
    private final Map<EntityId, TagPath> eidToPath;
    /**
     * Instance tag id to the type node it is bound to.
     */
    private final Map<EntityId, TypeNode> instanceToParent;
    /**
     * Folder entity id to its path in folderTree.
     */
    private final Map<EntityId, TagPath> folders = new HashMap<EntityId, TagPath>();
    private final TagPathTree<TypeNode> typeNodeTree = new TagPathTree<TypeNode>();
    /**
     * Folders listed when browsing, seeded with a root folder at rootPath.
     */
    private final TagTree folderTree;

    private LoggerEx log;

    TagPath rootPath = new BasicTagPath("", Arrays.asList("_types_"));
    TagConfigProvider instanceCfp = new ComplexInstanceConfigProvider();

    public ComplexTypeManager() {
        this.eidToPath = new HashMap<EntityId, TagPath>();
        this.instanceToParent = new HashMap<EntityId, TypeNode>();
        this.folderTree = new TagTree();
        folderTree.insertTag(rootPath, new FolderTag(""));
    }

    public ComplexTypeManager(LoggerEx log) {
        this();
        this.log = log;
    }

    /**
     * Creates a logger on first use when none was passed to the constructor.
     */
    protected LoggerEx getLogger() {
        if (log == null) {
            log = LoggerEx.newBuilder().build("tags.legacy.provider.datatypemanager");
        }
        return log;
    }

    /**
     * Normalizes the path and inserts an empty node when none exists, so it never returns null and
     * every lookup through it, including getTypeDefinition and getParentType, can add an
     * unregistered node to the tree.
     */
    protected TypeNode getType(TagPath typePath) {
        typePath = SQLTagConstants.makeTypePath(typePath);
        TypeNode ret = typeNodeTree.get(typePath);
        if (ret == null) {
            ret = new TypeNode(typePath);
            typeNodeTree.insertValue(typePath, ret);
        }
        return ret;
    }

    protected void removeTypeNode(TagPath typePath) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Type '%s' fully removed from type system.", typePath));
        }
        typeNodeTree.remove(typePath);
    }

    /**
     * Only UDT definitions and instances carry a parent type, read as a string from UDTParentType;
     * a blank value gives null.
     */
    protected TypeNode getParentType(Tag tag) {
        String parent = isComplexTag(tag.getType())? (String) tag.getAttribute(TagProp.UDTParentType).getValue() : null;
        TagPath typePath = StringUtils.isBlank(parent) ? null : TagPathParser.parseSafe(parent);
        return typePath == null ? null : getType(typePath);
    }

    /**
     * Returns null for a type that is not registered, since building an unregistered node gives
     * null.
     */
    public ComplexTag getTypeDefinition(TagPath typePath) {
        TypeNode node = getType(typePath);
        return node == null ? null : node.getFullDefinition();
    }

    protected boolean isComplexTag(TagType type) {
        return type == TagType.UDT_DEF || type == TagType.UDT_INST;
    }

    /**
     * The walk moves up while the current path is not in the folder tree; it stops at an empty
     * path, null, or the first path that is a folder there.
     */
    public TagPath findClosestExistingFolder(TagPath path) {
        // Example: for _types_/A/B where only _types_ is a folder in the tree, B and A are skipped
        // and _types_ is returned.
        TagPath ret = path;
        while (ret != null && ret.getPathLength() > 0 && folderTree.get(ret) == null) {
            ret = ret.getParentPath();
        }
        return ret;
    }

    /**
     * Builds a map from folder UID to folder path, using explicit member configs and the folder
     * members inherited from the parent type. Inherited folders are entered by UID with their
     * qualified name. From the explicit chain, only each member's direct parent folder gets an
     * entry. A parent that cannot be resolved gets no entry, which buildFromConfig treats as an
     * invalid structure.
     */
    protected Map<String, TagPath> buildFolderStructureForMembers(Collection<TagStoreObject<MemberConfig>> members, Collection<Member> inheritedMembers) {
        Map<String, MemberConfig> prelim = new HashMap<String, MemberConfig>();
        Map<String, TagPath> folderCache = new HashMap<String, TagPath>();
        //first get all explicit members
        for (TagStoreObject<MemberConfig> tso : members) {
            // Members are keyed by UDTMemberUID; a member without one cannot be a folder target
            // and is skipped.
            String uid = (String) tso.getEntity().getDefinition().getAttribute(TagProp.UDTMemberUID).getValue();
            if (!StringUtils.isBlank(uid)) {
                prelim.put(uid, tso.getEntity());
            }
        }
        //put any known folders from inherited members
        if (inheritedMembers != null) {
            for (Member m : inheritedMembers) {
                //only need to look at folder segments, not actual config objects.
                if (m.getObject().getType() == TagType.Folder) {
                    folderCache.put(m.getUID(), m.getQualifiedName());
                }
            }
        }
        //now build folder structure, caching the folders that were resolved
        for (Map.Entry<String, MemberConfig> e : prelim.entrySet()) {
            // A member's path holds its parent folder's UID, not a name.
            String parent = e.getValue().getPath();
            TagPath parentPath = null;
            if (!StringUtils.isBlank(parent)) {
                parentPath = folderCache.get(parent);
                if (parentPath == null) {
                    String cur = parent;
                    List<String> parts = new ArrayList<String>();
                    boolean fail = false;
                    // Walks from the parent folder toward the root, collecting names child first.
                    // It stops at a blank parent or at an inherited folder, whose components are
                    // appended last first, and fails on an unknown or non-folder UID. Example:
                    // parent f2 is folder Inner whose parent f1 is inherited folder Base/Outer;
                    // this gives [Inner, Outer, Base], reversed to Base/Outer/Inner.
                    while(!StringUtils.isBlank(cur)) {
                        MemberConfig folder = prelim.get(cur);
                        if (folder != null && folder.getDefinition().getType() == TagType.Folder) {
                            parts.add(folder.getDefinition().getName());
                            cur = folder.getPath();
                        } else {
                            TagPath inheritedFolder = folderCache.get(cur);
                            if (inheritedFolder != null) {
                                for (int i = inheritedFolder.getPathLength() - 1; i >= 0; i--) {
                                    parts.add(inheritedFolder.getPathComponent(i));
                                }
                            } else {
                                fail = true;
                            }
                            break;
                        }

                    }
                    //couldn't resolve the parent folder, so nothing is cached for it
                    if (fail) {
                        getLogger().warn(String.format("Invalid folder structure for UDT member. Tag cannot be added to hierarchy. " +
                                        "Parent details may not be loaded yet, will try again if the udt parent is updated. " +
                                        "Info: [name=%s, uid:%s, parent-uid:%s]",
                                e.getValue().getDefinition().getName(), e.getKey(), e.getValue().getPath()));
                    } else {
                        Collections.reverse(parts);
                        parentPath = new BasicTagPath(null, parts);
                        folderCache.put(parent, parentPath);
                    }
                }
            }
        }
        return folderCache;
    }

    /**
     * Parameter order differs: instances come before types here, while updateDefinition takes
     * types first.
     */
    public void registerType(TagStoreObject<TagConfig> configObject, Set<EntityId> affectedInstances, Set<EntityId> affectedTypes) {
        TagDefinition def = configObject.getEntity().getDefinition();
        EntityId typeId = configObject.getId();
        TagPath path = SQLTagConstants.makeTypePath(configObject.getEntity().getPath());
        if (def.getType() != TagType.UDT_DEF && def.getType() != TagType.Folder) {
            getLogger().error("Cannot register tag type '" + def.getType().name() + "' with complex tag manager. (object id: " + configObject.getId().toString() + ")");
            return;
        }
        // A folder only updates folderTree and folders. When the same id moves to a path that
        // differs other than by case, the old entry is removed after the new one is inserted.
        if (def.getType() == TagType.Folder) {
            TagPath p = configObject.getEntity().getPath();
            TagPath prevPath = folders.get(configObject.getId());
            folderTree.insertTag(p, def);
            folders.put(configObject.getId(), configObject.getEntity().getPath());
            if (prevPath != null) {
                if (!TypeUtilities.equalsIgnoreCase(p.toStringPartial(), prevPath.toStringPartial())) {
                    folderTree.remove(prevPath);
                }
            }
            return;
        }

        //make sure the parent folder exists
        TagPath folder = path.getParentPath();
        // A type's parent folder is created in folderTree if missing, so browsing reaches the
        // type.
        Tag t = (folder == null) ? null : folderTree.get(folder);
        if (t == null) {
            folderTree.put(folder, new FolderTag(folder));
        }

        // Callers may pass null when they do not need the affected ids.
        if (affectedInstances == null) {
            affectedInstances = new HashSet<EntityId>();
        }
        if (affectedTypes == null) {
            affectedTypes = new HashSet<EntityId>();
        }

        // Creates the node if needed, so it exists before the definition is attached.
        TypeNode thisTypeNode = getType(path);

        //build complex object from the config
        TagConstructionResult cpxDefResult = buildFromConfig(configObject);

        //handle path changes.. this gets complicated
        TagPath oldPath = eidToPath.get(typeId);
        if (oldPath != null && !oldPath.toStringPartial().equalsIgnoreCase(path.toStringPartial())) {
            //if we're not in exactly the same path, detach old and create new
            internalUnregisterType(typeId, affectedInstances, affectedTypes);
            //unregister will mark us as affected, unmark us here (this keeps things fair for path changes
            //that aren't actual changes)
            affectedTypes.remove(typeId);
        }

        //register the type we will update
        eidToPath.put(typeId, path);
        //let the type node know we have an identity
        thisTypeNode.setEntityId(typeId);
        // The config is handed over only when members were left out, so the node can retry the
        // build later.
        thisTypeNode.updateDefinition(cpxDefResult.definition, (cpxDefResult.invalidStructure ? configObject : null), affectedTypes, affectedInstances);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Registered type '%s'. Affected types: [%s], Affected Instances: [%s]", path, affectedTypes.toString(), affectedInstances.toString()));
        }
    }

    /**
     * Builds the type's own definition, placing each child member under its resolved folder. For a
     * ComplexTagStoreObject, folders inherited from the parent type's full definition are also
     * used, which can trigger building the parent type.
     */
    protected TagConstructionResult buildFromConfig(TagStoreObject<TagConfig> configObject) {
        TagConstructionResult res = new TagConstructionResult();
        res.definition = new ComplexTagDefinition(SQLTagConstants.makeNonTypePath(configObject.getEntity().getPath()), configObject.getEntity().getDefinition());
        ComplexTagDefinition ret = res.definition;
        Set<TagPath> dupDetection = new HashSet<TagPath>();
        if (configObject instanceof ComplexTagStoreObject) {
            TypeNode parentType = getParentType(ret);
            ComplexTagStoreObject cpxConfig = (ComplexTagStoreObject) configObject;
            // This local map shadows the folders field; it holds member folder UID to path.
            Map<String, TagPath> folders = buildFolderStructureForMembers(cpxConfig.getChildren(), (parentType == null || parentType.getFullDefinition() == null) ? null : parentType.getFullDefinition().getMembers(false));
            for (TagStoreObject<MemberConfig> child : cpxConfig.getChildren()) {
                String memFolderUid = child.getEntity().getPath();
                // A blank folder UID places the member at the root, with a null folder.
                TagPath folder = StringUtils.isBlank(memFolderUid) ? null : folders.get(memFolderUid);
                if (folder == null && !StringUtils.isBlank(memFolderUid)) {
                    //mark that we didn't get a full hierarchy right now; the member is
                    //skipped until the structure can be rebuilt.
                    res.invalidStructure = true;
                } else {
                    TagDefinition childTag = child.getEntity().getDefinition();
                    TagPath childFullName = BasicTagPath.append(folder, childTag.getName());
                    // Duplicates are compared by full member path, and the first definition seen
                    // is kept.
                    if (dupDetection.contains(childFullName)) {
                        getLogger().warn(String.format("Duplicate member detected. " +
                                "The member '%s' appears to exist multiple times for data type '%s'. " +
                                "The previous definition will be used, and the data type will continue to load." +
                                " Duplicate id: %s",
                                childFullName, ret.getFullyQualifiedType(), child.getId()));
                    } else {
                        dupDetection.add(childFullName);
                        ret.addMember(child.getEntity().getPath(), childFullName, childTag);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Only affected instances are returned; affected types are computed but discarded.
     */
    public Set<EntityId> unregisterType(EntityId id) {
        Set<EntityId> affectedInstances = new HashSet<EntityId>();
        Set<EntityId> affectedTypes = new HashSet<EntityId>();
        internalUnregisterType(id, affectedInstances, affectedTypes);
        return affectedInstances;
    }

    /**
     * An id that is not a registered type is tried as a folder id, and an unknown id changes
     * nothing. For a type, passing null to updateDefinition leaves the node unregistered, and it
     * stays in the tree while dependants or instances remain.
     */
    protected void internalUnregisterType(EntityId id, Set<EntityId> affectedInstances, Set<EntityId> affectedTypes) {
        TagPath path = eidToPath.remove(id);
        TypeNode node = path == null ? null : typeNodeTree.get(path);
        if (node != null) {
            node.updateDefinition(null, null, affectedTypes, affectedInstances);
        } else {
            TagPath tp = folders.remove(id);
            if (tp != null) {
                folderTree.remove(tp);
            }
        }
    }

    /**
     * Because getParentType creates a node for any named type, an instance of a type not yet
     * registered is still bound to an unregistered node; when that type registers, invalidation
     * reports the instance as affected. Returns null only when no parent type path can be read
     * from the definition, and any earlier binding is then kept.
     */
    public List<ComplexMemberDefinition> registerInstance(TagStoreObject<TagConfig> tag) {
        TagDefinition def = tag.getEntity().getDefinition();
        EntityId tagId = tag.getId();
        if (def.getType() != TagType.UDT_INST) {
            throw new IllegalArgumentException("Provided tag definition is not a complex instance.");
        }
        TypeNode parentNode = getParentType(def);
        List<ComplexMemberDefinition> ret = null;
        if (parentNode != null) {
            //cleanup any previous explicit binding to a different type
            TypeNode prevParentNode = instanceToParent.remove(tagId);
            // Rebinding to the same node also goes through removal, so the instance data is
            // replaced.
            if (prevParentNode != null) {
                prevParentNode.removeInstance(tagId);
            }
            //register with our parent node
            instanceToParent.put(tag.getId(), parentNode);
            ret = parentNode.createInstance(tagId, tag.getEntity().getPath(), def);
        } else {
            getLogger().warn("Could not find type information for tag id '"+def.getName() + "'");
        }
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Registered type '%s' to parent '%s'.", def.getName(), parentNode == null ? "NOT_FOUND" : parentNode.getTypePath()));
        }
        return ret;
    }

    /**
     * Ids that are not bound to a type are ignored.
     */
    public void unregisterInstance(EntityId tagId) {
        TypeNode parentNode = instanceToParent.remove(tagId);
        if (parentNode != null) {
            parentNode.removeInstance(tagId);
        }
    }

    //removes a folder that was created implicitly
    public void removeImplicitFolder(TagPath path) {
        folderTree.remove(path);
    }

    protected BrowseFunction extractFunction(TagPath path) {
        return new BrowseFunction(path);
    }

    /**
     * Unrecognized function names give an empty list, as does a null result.
     */
    public List<Tag> browse(TagPath path) {
        TagPath tp = SQLTagConstants.makeTypePath(path);
        BrowseFunction func = extractFunction(tp);
        List<Tag> ret = null;
        if (func.getFunctionName() == null) {
            ret = executeDirectBrowse(func.getPath());
        } else if ("_dependentcount_".equalsIgnoreCase(func.getFunctionName())) {
            ret = executeDependantCount(func.getPath());
        }
        if (ret == null) {
           ret = Collections.emptyList();
        }
        return ret;
    }

    /**
     * Merges types and folders found at the path, comparing names case-insensitively; types are
     * listed first, so a type wins a name clash with a folder. Nodes without a full definition are
     * skipped.
     */
    protected List<Tag> executeDirectBrowse(TagPath tp) {
        List<TypeNode> nodes = typeNodeTree.browse(tp);
        List<Tag> folders = folderTree.browse(tp);
        List<Tag> ret = new ArrayList<Tag>(nodes.size() + folders.size());
        Set<String> names = new HashSet<String>();
        for (TypeNode n : nodes) {
            if (n != null && n.getFullDefinition() != null) {
                String tempName = n.getFullDefinition().getName().toLowerCase();
                if(!names.contains(tempName)) {
                    ret.add(n.getFullDefinition());
                    names.add(tempName);
                }
            }
        }
        for (Tag t : folders) {
            String tempName = t.getName().toLowerCase();
            if(!names.contains(tempName)) {
                ret.add(t);
                names.add(tempName);
            }
        }
        return ret;

    }

    /**
     * Uses typeNodeTree.get rather than getType, so counting never creates a node; a missing node
     * reports 0. The value counts dependants plus instances.
     */
    protected List<Tag> executeDependantCount(TagPath tp) {
        TypeNode node = typeNodeTree.get(tp);
        TagDefinition ret = new TagDefinition("DependantCount", TagType.DB);
        ret.setCurrentValue(new BasicQualifiedValue(node == null ? 0 : node.getDependantAndInstanceCount()));
        return Arrays.asList((Tag)ret);
    }
}
