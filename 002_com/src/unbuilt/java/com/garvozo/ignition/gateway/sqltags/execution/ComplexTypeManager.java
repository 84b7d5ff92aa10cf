/*
 * Keeps an in-memory registry of user-defined complex types, their instances and the folders that
 * hold them, all rooted under the "_types_" path. registerType turns a type's stored config into a
 * definition held in a TypeNode in typeNodeTree, and links it to the nodes of its parent type and
 * of its members' types. A full definition, with inherited and nested members merged in, is built
 * lazily and cached per node. When a type changes, its cache is cleared and the change spreads
 * through its dependants, collecting the ids of every instance whose members must be rebuilt.
 * registerInstance then expands an instance into member definitions, and browse exposes folders,
 * types and a dependant-count query.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.SQLTagConstants;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagTree;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.tags.FolderTag;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDefinition;
import com.garvozo.ignition.common.sqltags.udt.DefaultMember;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.MemberConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.sqltags.providers.ComplexInstanceEntityId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Nodes that no config has defined yet are created as placeholders when something refers to them,
 * so links can exist before registration order settles. checkNecessity drops such placeholders
 * again once nothing depends on them.
 */
public class ComplexTypeManager implements TypeManager {

    /**
     * Splits a browse path into an optional function and the type path it applies to; the function
     * is the second component when it is wrapped in underscores, e.g.
     * _types_/_dependentcount_/Motor gives "_dependentcount_" with the path built from the
     * components after it.
     */
    protected class BrowseFunction {
        private final String functionName;
        private TagPath path;

        public BrowseFunction(TagPath funcPath) {
            // Index 1 is read because browse has already made the path a type path, so index 0 is
            // the type root.
            String tmpName = funcPath.getPathLength() > 1 ? funcPath.getPathComponent(1) : null;
            functionName = (tmpName != null && tmpName.startsWith("_") && tmpName.endsWith("_")) ? tmpName : null;
            if (functionName != null) {
                // The remaining components are re-prefixed as a type path so they match the keys
                // of typeNodeTree.
                path = SQLTagConstants.makeTypePath(BasicTagPath.subPath(funcPath, 2, funcPath.getPathLength() - 2));
            } else {
                path = funcPath;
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
     * Caught in updateDefinition, where it marks the node as having a cyclic hierarchy instead of
     * failing registration.
     */
    protected class InvalidHierarchyException extends RuntimeException {

    }

    /**
     * invalidStructure is set when some member's folder could not be resolved; the caller then
     * keeps the config so the build can be retried later.
     */
    protected class TagConstructionResult {
        public ComplexTagDefinition definition;
        public boolean invalidStructure = false;
    }

    /**
     * Fields are reached directly by the enclosing manager and by other nodes; the links must be
     * kept symmetric, so change them only through addDependancy and detach.
     */
    protected class TypeNode {
        TypeNode parent = null;
        TagPath typePath;
        EntityId entityId;

        /**
         * Holds only the members declared in this type's own config; inherited and nested members
         * are added in the cached full definition.
         */
        ComplexTagDefinition typeDefinition;
        /**
         * Non-null only while the last build had an unresolved member folder; buildFullType
         * rebuilds from it and drops it once the structure resolves.
         */
        TagStoreObject<TagConfig> configObject;

        ComplexTag fullTagCache;

        /**
         * Types this node refers to, namely its parent type and the types of its complex members;
         * dependants is the reverse link kept on those nodes.
         */
        Set<TypeNode> dependencies = new HashSet<TypeNode>();
        Set<TypeNode> dependants = new HashSet<TypeNode>();
        /**
         * Ids of registered instances of this type, reported as affected whenever the type is
         * invalidated.
         */
        Set<EntityId> instances = new HashSet<EntityId>();

        boolean invalidHierarchy = false;

        public TypeNode() {

        }

        public TypeNode(TagPath typePath) {
            this.typePath = typePath;
        }

        /**
         * Counts what keeps a node without a definition alive in the tree; also the value reported
         * by the dependant-count browse function.
         */
        public int getDependantAndInstanceCount() {
            return dependants.size() + instances.size();
        }

        public void setEntityId(EntityId entityId) {
            this.entityId = entityId;
        }

        public EntityId getEntityId() {
            return entityId;
        }

        public void setTagPath(TagPath typePath) {
            this.typePath = typePath;
        }

        public TagPath getTypePath() {
            return typePath;
        }

        /**
         * The cache is cleared and instances are collected before the visited check, but recursion
         * stops at an already visited id, so cyclic dependants do not loop forever.
         */
        public void invalidate(Set<EntityId> affectedTypes, Set<EntityId> affectedInstances) {
            fullTagCache = null;
            affectedInstances.addAll(instances);
            if (affectedTypes.contains(entityId))
                return;

            affectedTypes.add(entityId);
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("Type '%s' invalidated.", typePath));
            for (TypeNode n : dependants) {
                n.invalidate(affectedTypes, affectedInstances);
            }
        }

        public ComplexTag getFullDefinition() {
            return getFullDefinition(null);
        }

        /**
         * typeHierarchy carries the ids already entered during one top-level build, so a parent or
         * member type that leads back to one of them is caught in buildFullType.
         */
        protected ComplexTag getFullDefinition(Set<EntityId> typeHierarchy) {
            if (fullTagCache == null) {
                if (typeHierarchy == null)
                    typeHierarchy = new HashSet<EntityId>();
                fullTagCache = buildFullType(typeHierarchy);
            }
            return fullTagCache;
        }

        /**
         * Returns null for a placeholder node; otherwise merges own members, with each complex
         * member's sub-members expanded, over the parent type's full definition.
         */
        protected ComplexTag buildFullType(Set<EntityId> typeHierarchy) {
            if (typeDefinition == null) {
                return null;
            }

            // Retries the config build here because the parent type may have been registered
            // since, letting inherited folders resolve.
            if (configObject != null) {
                TagConstructionResult res = buildFromConfig(configObject);
                typeDefinition = res.definition;
                if (!res.invalidStructure)
                    configObject = null;
            }

            // On a cycle the node keeps its own members without merging the parent, and that
            // partial result is what gets cached.
            if (typeHierarchy.contains(entityId)) {
                invalidHierarchy = true;
                getLogger().error(String.format(
                    "The type '%s' cannot be loaded - it has an invalid (cyclic) type hierarchy.",
                    getTypePath()));
                return typeDefinition;
            }

            typeHierarchy.add(entityId);

            TypeNode node = getParentType(typeDefinition);
            ComplexTagDefinition intermediate = new ComplexTagDefinition(typeDefinition, false);
            for (Member m : typeDefinition.getMembers(false)) {
                addSubMembers(intermediate, m, typeHierarchy);
            }
            // The parent's full definition is built with the same hierarchy set, so a parent chain
            // that loops back to this type ends at the check above.
            ComplexTagDefinition ret = new ComplexTagDefinition(intermediate, node == null ? null
                : node.getFullDefinition(typeHierarchy));
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("Built full type for '%s'", getTypePath()));
            return ret;
        }

        /**
         * For a member whose object names a parent type, the member object is combined with that
         * type's full definition; e.g. a member "Pump" of a type with member "Speed" adds Pump
         * plus its expanded sub-members such as Pump/Speed.
         */
        protected void addSubMembers(ComplexTagDefinition def, Member mem, Set<EntityId> typeHierarchy) {
            TypeNode node = getParentType(mem.getObject());
            ComplexTag subTag = node == null ? null : node.getFullDefinition(typeHierarchy);
            ComplexTag fullSubDef = new ComplexTagDefinition(mem.getObject(), subTag);

            Member o;
            if (subTag == null) {
                o = mem;
            } else {
                ComplexTag simpleObj = new ComplexTagDefinition(fullSubDef, false);
                // The new member keeps the original name, defining type, UID and folder UID so
                // instance ids derived from the UID stay stable.
                o = new DefaultMember(mem.getQualifiedName(), simpleObj, mem.getDefiningType(), mem.getUID(),
                    mem.getFolderUID());
            }

            def.addCompositeMember(o, fullSubDef.getMembers(true));
        }

        public void addDependant(TypeNode dependant) {
            dependants.add(dependant);
        }

        /**
         * Losing a dependant may leave a placeholder node unused, so necessity is checked at once.
         */
        public void removeDependant(TypeNode dependant) {
            dependants.remove(dependant);
            checkNecessity();
        }

        /**
         * Null is ignored because getParentType returns null for plain tags and for blank or
         * unparsable parent references.
         */
        public void addDependancy(TypeNode dependancy) {
            if (dependancy == null)
                return;

            dependencies.add(dependancy);
            dependancy.addDependant(this);
        }

        /**
         * Unlinking from each dependency may remove that dependency from the tree if it is a
         * placeholder with nothing else using it.
         */
        protected void detach() {
            parent = null;
            for (TypeNode t : dependencies) {
                t.removeDependant(this);
            }

            dependencies.clear();
        }

        /**
         * Links are cleared before rebuilding so references from the old definition do not keep
         * stale nodes alive.
         */
        protected void updateDependencies() {
            detach();
            if (typeDefinition != null) {
                parent = getParentType(typeDefinition);
                addDependancy(parent);

                for (Member m : typeDefinition.getMembers(false)) {
                    addDependancy(getParentType(m.getObject()));
                }
            }
        }

        /**
         * Only a node without a definition is removed; a defined type stays even with no
         * dependants or instances.
         */
        protected void checkNecessity() {
            if (typeDefinition == null && getDependantAndInstanceCount() == 0) {
                removeTypeNode(typePath);
            }
        }

        /**
         * Order matters: links are rebuilt first, then invalidation collects affected types and
         * instances, then necessity is checked, so passing a null definition unregisters the type
         * and removes it if unused.
         */
        public void updateDefinition(ComplexTagDefinition tagDef, TagStoreObject<TagConfig> configObject,
                Set<EntityId> affectedTypes, Set<EntityId> affectedInstances) {
            typeDefinition = tagDef;
            this.configObject = configObject;

            try {
                updateDependencies();
                invalidate(affectedTypes, affectedInstances);
                checkNecessity();
                invalidHierarchy = false;
            } catch (InvalidHierarchyException he) {
                getLogger().error(
                    String.format("The type '%s' cannot be loaded - it has an invalid (cyclic) type hierarchy.",
                        getTypePath()));
                invalidHierarchy = true;
            }
        }

        /**
         * Does not check type necessity - meaning an instance has no effect on a type
         * 
         * @param id
         */
        public void removeInstance(EntityId id) {
            instances.remove(id);
        }

        /**
         * The first entry is the instance itself under tagId; the rest are its expanded members,
         * each with an id combining tagId and the member UID.
         */
        public List<ComplexMemberDefinition> createInstance(EntityId tagId, TagPath tagPath, TagDefinition instanceDef) {
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("Created instance '%s' for type '%s'", tagPath, this.typePath));

            instances.add(tagId);

            ComplexTag fullTag = getFullDefinition();
            // The instance's own definition is laid over the type's full definition, so
            // instance-level values sit on top of the type.
            ComplexTagDefinition rootDef = new ComplexTagDefinition(instanceDef, fullTag);
            List<ComplexMemberDefinition> ret = new ArrayList<ComplexMemberDefinition>();

            TagPath memberPathRoot = tagPath;

            ret.add(new ComplexMemberDefinition(tagId, tagPath, rootDef));
            ComplexAttributeRefCompiler compiler = new ComplexAttributeRefCompiler();

            // don't re-browse so expand all the members to re-register
            List<Member> members = compiler.expandMembers(rootDef.getExtendedProperties(), rootDef.getMembers(true));

            for (Member m : members) {
                // append the member name to the path of the parent as it had to be the original path
                EntityId id = new ComplexInstanceEntityId(tagId, m.getUID());
                // Member paths are the instance path plus the member's qualified name, e.g.
                // instance Line/Motor1 with member Status/Running gives
                // Line/Motor1/Status/Running.
                ret.add(new ComplexMemberDefinition(id, BasicTagPath.append(memberPathRoot,
                    m.getQualifiedName()), m.getObject()));
            }

            return ret;
        }

        public String toString() {
            return String.format("TypeNode[id=%s,name=%s,built=%s,dependants=%s,dependencies=%s]", entityId,
                typeDefinition != null ? typeDefinition.getName() : "unknown", fullTagCache != null,
                dependants.size(), dependencies.size());
        }
    }

    public static final ComplexTag INVALID_TAG = new ComplexTagDefinition();

    /**
     * Type entity id to the type path it was last registered under; used to detect renames and to
     * find the node when unregistering.
     */
    private final Map<EntityId, TagPath> eidToPath;
    /**
     * Instance entity id to the type node that currently counts it, so re-registration can move it
     * to a new type.
     */
    private final Map<EntityId, TypeNode> instanceToParent;

    /**
     * Folder entity id to its last path, so a moved or removed folder can be taken out of
     * folderTree.
     */
    private final Map<EntityId, TagPath> folders = new HashMap<EntityId, TagPath>();
    private final TagPathTree<TypeNode> typeNodeTree = new TagPathTree<TypeNode>();
    private Logger log;
    private final TagTree folderTree;
    TagPath rootPath = new BasicTagPath("", Arrays.asList("_types_"));

    public ComplexTypeManager() {
        eidToPath = new HashMap<EntityId, TagPath>();
        instanceToParent = new HashMap<EntityId, TypeNode>();
        folderTree = new TagTree();
        // The root folder is inserted so browsing the type root works before any folder is
        // registered.
        folderTree.insertTag(rootPath, new FolderTag(""));
    }

    public ComplexTypeManager(Logger log) {
        this();
        this.log = log;
    }

    protected Logger getLogger() {
        if (log == null) {
            log = LogManager.getLogger(getClass());
        }
        return log;
    }

    /**
     * Returns TypeNode based at the path provided in typePath. If the TypeNode does not exist a TypeNode with no
     * definition is constructed in its place.
     * 
     * @param typePath
     * @return
     */
    protected TypeNode getType(TagPath typePath) {
        // Callers may pass paths with or without the type prefix; normalising keeps one node per
        // type.
        typePath = SQLTagConstants.makeTypePath(typePath);

        TypeNode ret = typeNodeTree.get(typePath);
        if (ret == null) {
            ret = new TypeNode(typePath);
            typeNodeTree.insertValue(typePath, ret);
        }
        return ret;
    }

    /**
     * Removes a TypeNode if its instance dependency count is zero and it has no possible valid definition
     * 
     * @param typePath
     */
    protected void removeTypeNode(TagPath typePath) {
        if (getLogger().isDebugEnabled())
            getLogger().debug(String.format("Type '%s' fully removed from type system.", typePath));
        typeNodeTree.remove(typePath);
    }

    /**
     * Returns a TypeNode if one exists at the defined path. If no such node exists, it is created and inserted into the
     * tree. Pathological cases of bad definitions such as circular dependencies need to be handled
     * 
     * @param tag
     * @return
     */
    protected TypeNode getParentType(Tag tag) {
        // Only complex definitions and instances carry a parent-type reference; any other tag
        // yields no node.
        String parent = isComplexTag(tag.getType()) ? (String) tag
            .getAttribute(TagProp.UDTParentType).getValue() : null;

            // A parent reference that parses as a path always returns a node, creating a
            // placeholder if the type is not registered yet.
            TagPath typePath = StringUtils.isBlank(parent) ? null : TagPathParser.parseSafe(parent);
            return typePath == null ? null : getType(typePath);
    }

    /**
     * Returns a full ComplexTag representing the definition of the type at the provided path. If no type is found at
     * the provided path, null is returned.
     * 
     * @param typePath
     */
    public ComplexTag getTypeDefinition(TagPath typePath) {
        // Looking up an unknown path inserts a placeholder node, whose full definition is null.
        TypeNode node = getType(typePath);
        return node == null ? null : node.getFullDefinition();
    }

    protected boolean isComplexTag(TagType type) {
        return type == TagType.UDT_DEF || type == TagType.UDT_INST;
    }

    /**
     * Analyzes the supplied member configuration and returns UID based map. This map provides the root path for the
     * member to be appended to for all members that are not root
     * 
     * @param members
     * @return
     */
    protected Map<String, TagPath> buildFolderStructureForMembers(Collection<TagStoreObject<MemberConfig>> members,
            Collection<Member> inheritedMembers) {
        // Members are indexed by UID so folder chains can be followed; members with a blank UID
        // cannot be referenced and are skipped.
        Map<String, MemberConfig> prelim = new HashMap<String, MemberConfig>();
        Map<String, TagPath> folderCache = new HashMap<String, TagPath>();// maps id to folder path for that member

        for (TagStoreObject<MemberConfig> tso : members) {
            String uid = (String) tso.getEntity().getDefinition().getAttribute(TagProp.UDTMemberUID).getValue();
            if (!StringUtils.isBlank(uid))
                prelim.put(uid, tso.getEntity());
        }

        // Folders inherited from the parent type seed the cache, so a member placed in a parent's
        // folder resolves without being declared here.
        if (inheritedMembers != null) {
            for (Member m : inheritedMembers) {
                if (m.getObject().getType() != TagType.Folder)
                    continue;

                folderCache.put(m.getUID(), m.getQualifiedName());
            }
        }

        for (Map.Entry<String, MemberConfig> e : prelim.entrySet()) {
            String parent = e.getValue().getPath();
            TagPath parentPath = null;

            // A blank parent means the member sits at the type root and needs no folder entry.
            if (!StringUtils.isBlank(parent)) {
                // it isn't root, so construct folder info.
                // Reset parts each time!!!!

                parentPath = folderCache.get(parent);

                if (parentPath == null) {
                    List<String> parts = new ArrayList<String>();
                    String cur = parent;

                    // The chain is walked upward to the root; e.g. folder f2 named Inner inside f1
                    // named Outer collects [Inner, Outer], reversed to Outer/Inner and cached
                    // under f2.
                    while (!StringUtils.isBlank(cur)) {
                        MemberConfig folder = prelim.get(cur);
                        // A missing link or a non-folder parent voids the whole chain, leaving the
                        // UID unresolved so buildFromConfig marks the structure invalid.
                        if (folder == null || folder.getDefinition().getType() != TagType.Folder) {
                            parts = null; // deal with bad data
                            break;
                        }
                        parts.add(folder.getDefinition().getName());
                        cur = folder.getPath();
                    }

                    if (parts == null) {
                        getLogger()
                            .warn(
                                String
                                .format(
                                    "Invalid folder structure for UDT member. Tag cannot be added to hierarchy. Parent details may not be loaded yet, will try again if the udt parent is updated. Info: [name=%s, uid:%s, parent-uid:%s]",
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
     * Registers the type (or type folder) in the config object and invalidates any instances that use the type's
     * hierarchy
     * 
     * @param configObject
     * @param affectedInstances
     * @param affectedTypes
     */
    public void registerType(TagStoreObject<TagConfig> configObject, Set<EntityId> affectedInstances,
            Set<EntityId> affectedTypes) {
        /*
         * The potential number of issues with building up a type is very large, so what has been parsed makes the most
         * sense. The type definition is kept, but if it has malformed data in the structure the type will not load
         * children many different wrong things can happen here. example is member declared in a type with a parent that
         * has the same member name
         */
        TagDefinition def = configObject.getEntity().getDefinition();
        // The type path is normalised here, while the folder branch below uses the stored path as
        // given.
        EntityId typeId = configObject.getId();
        TagPath path = SQLTagConstants.makeTypePath(configObject.getEntity().getPath());

        if (def.getType() != TagType.UDT_DEF && def.getType() != TagType.Folder) {
            getLogger().error(
                "Cannot registered tag type '" + def.getType().name() + "' with complex tag manager. (object id: "
                    + configObject.getId().toString() + ")");
            return;

        }

        // Folders only update folderTree; the old path is removed only when the path changed,
        // compared ignoring case, since removing an unchanged path would delete the entry just
        // inserted.
        if (def.getType() == TagType.Folder) {
            TagPath prevPath = folders.get(configObject.getId());
            folderTree.insertTag(configObject.getEntity().getPath(), def);
            folders.put(configObject.getId(), configObject.getEntity().getPath());
            if (prevPath != null && !TypeUtilities.equalsIgnoreCase(configObject.getEntity().getPath().toStringPartial(),
                prevPath.toStringPartial()))
                folderTree.remove(prevPath);
            return;
        }

        // Callers may pass null when they do not need the affected ids; local sets are used
        // instead.
        if (affectedInstances == null)
            affectedInstances = new HashSet<EntityId>();

        if (affectedTypes == null)
            affectedTypes = new HashSet<EntityId>();

        TypeNode thisTypeNode = getType(path);
        TagConstructionResult cpxDefResult = buildFromConfig(configObject);

        // unregister the type under its old path if it's been renamed
        TagPath oldPath = eidToPath.get(typeId);
        // Must run before eidToPath is updated, because internalUnregisterType finds the old node
        // through that map.
        if (oldPath != null && !oldPath.equals(path)) {
            internalUnregisterType(typeId, affectedInstances, affectedTypes);
        }

        eidToPath.put(typeId, path);

        thisTypeNode.setEntityId(typeId);
        // The config is kept only for an invalid structure, so the next full build retries it.
        thisTypeNode.updateDefinition(cpxDefResult.definition, cpxDefResult.invalidStructure ? configObject : null,
            affectedTypes, affectedInstances);

        if (getLogger().isDebugEnabled())
            getLogger().debug(
                String.format("Registered type '%s'. Affected types: [%s], Affected Instances: [%s]", path,
                    affectedTypes.toString(), affectedInstances.toString()));
    }

    /**
     * Constructs a ComplexTagDefinition object based off of the info and children declared in the configObject. The
     * data contained in the object is NOT guaranteed to be within the spec of the standard.
     * 
     * @param configObject
     * @return
     */
    protected TagConstructionResult buildFromConfig(TagStoreObject<TagConfig> configObject) {
        TagConstructionResult res = new TagConstructionResult();
        // The definition is named by the non-type path, while nodes are keyed by type path.
        res.definition = new ComplexTagDefinition(SQLTagConstants.makeNonTypePath(configObject.getEntity().getPath()), configObject
            .getEntity().getDefinition());
        ComplexTagDefinition ret = res.definition;
        Set<TagPath> dupDetection = new HashSet<TagPath>();

        if (configObject instanceof ComplexTagStoreObject) {
            TypeNode parentType = getParentType(ret);
            ComplexTagStoreObject cpxConfig = (ComplexTagStoreObject) configObject;
            // Folder paths are resolved against this config's members plus the parent type's
            // own-level members, if the parent has a full definition.
            Map<String, TagPath> folders = buildFolderStructureForMembers(cpxConfig.getChildren(),
                parentType == null || parentType.getFullDefinition() == null ? null : parentType.getFullDefinition()
                .getMembers(false));

            for (TagStoreObject<MemberConfig> child : cpxConfig.getChildren()) {
                String memFolderUID = child.getEntity().getPath();
                TagPath folder = StringUtils.isBlank(memFolderUID) ? null : folders.get(memFolderUID);
                // A member whose folder did not resolve is left out and the result is flagged, so
                // the config is retried later rather than the member placed at the root.
                if (folder == null && !StringUtils.isBlank(memFolderUID)) {
                    res.invalidStructure = true;
                    continue;
                }
                TagDefinition childTag = child.getEntity().getDefinition();

                TagPath childFullName = BasicTagPath.append(folder, childTag.getName());

                // Duplicates are compared by full path within the type, so the same name in
                // different folders is allowed; the first member seen wins.
                if (dupDetection.contains(childFullName)) {
                    getLogger()
                        .warn(
                            String
                            .format(
                                "Duplicate member detected. The member '%s' appears to exist multiple times for data type '%s'. The previous definition will be used, and the data type will continue to load. Duplicate id: %s",
                                childFullName, ret.getFullyQualifiedType(), child.getId()));
                    continue;
                }

                dupDetection.add(childFullName);

                ret.addMember(child.getEntity().getPath(), childFullName, childTag);
            }
        }
        return res;
    }

    /**
     * Unregisters the type definition currently existing at the specified entity ID (if any) and invalidates any
     * instances and children of that type. Typically, this is done as the provider notifies this class of something
     * changing
     * 
     * @param id
     * @return
     */
    public Set<EntityId> unregisterType(EntityId id) {

        Set<EntityId> affectedInstances = new HashSet<EntityId>();
        Set<EntityId> affectedTypes = new HashSet<EntityId>();
        internalUnregisterType(id, affectedInstances, affectedTypes);
        return affectedInstances;
    }

    protected void internalUnregisterType(EntityId id, Set<EntityId> affectedInstances, Set<EntityId> affectedTypes) {
        TagPath path = eidToPath.remove(id);

        TypeNode node = path == null ? null : typeNodeTree.get(path);
        if (node != null) {
            // If the id is not a registered type it is treated as a folder id.
            node.updateDefinition(null, null, affectedTypes, affectedInstances); // this is the same as invalidating and
            // forcing a removal if necessary
        } else {
            TagPath tp = folders.remove(id);
            if (tp != null)
                folderTree.remove(tp);
        }
    }

    /**
     * Adds the tag to the type system as an instance of the parent type denoted in the config. If the type is not
     * found, this turns into a no-op
     */
    public List<ComplexMemberDefinition> registerInstance(TagStoreObject<TagConfig> tag) {
        // Returns null, not an empty list, when the parent type cannot be resolved, and throws for
        // any tag that is not a complex instance.
        TagDefinition def = tag.getEntity().getDefinition();
        EntityId tagId = tag.getId();

        if (def.getType() != TagType.UDT_INST)
            throw new IllegalArgumentException("Provided tag definition is not a complex instance.");

        TypeNode parentNode = getParentType(def);

        List<ComplexMemberDefinition> ret = null;

        if (parentNode != null) {
            // Removing first moves an instance that changed type out of its previous node's
            // instance set.
            TypeNode prevParentNode = instanceToParent.remove(tagId);
            if (prevParentNode != null)
                prevParentNode.removeInstance(tagId);

            instanceToParent.put(tag.getId(), parentNode);
            ret = parentNode.createInstance(tagId, tag.getEntity().getPath(), def);
        } else {
            LogManager.getLogger("SQLTags.TypeManager").warn(
                "Could not find type information for tag id '" + def.getName() + "'");
        }

        if (getLogger().isDebugEnabled())
            getLogger().debug(
                String.format("Registered type '%s' to parent '%s'.", def.getName(),
                    parentNode == null ? "NOT_FOUND" : parentNode.getTypePath()));

        return ret;
    }

    /**
     * Leaves a placeholder type node in place even if this was its last instance, because
     * removeInstance does not check necessity.
     */
    public void unregisterInstance(EntityId tagId) {
        TypeNode parentNode = instanceToParent.remove(tagId);
        if (parentNode != null)
            parentNode.removeInstance(tagId);
    }

    protected BrowseFunction extractFunction(TagPath path) {
        return new BrowseFunction(path);
    }

    /**
     * Browses the tree for the specified path and returns the results
     */
    @Override
    public List<Tag> browse(TagPath path) {
        TagPath tp = SQLTagConstants.makeTypePath(path);
        BrowseFunction func = extractFunction(tp);
        List<Tag> ret = null;

        // Unrecognised function names produce an empty list rather than an error.
        if (func.getFunctionName() == null) {
            ret = executeDirectBrowse(func.getPath());
        } else if ("_dependentcount_".equalsIgnoreCase(func.getFunctionName())) {
            ret = executeDependantCount(func.getPath());
        }

        if (ret == null)
            ret = Collections.emptyList();
        return ret;
    }

    protected List<Tag> executeDirectBrowse(TagPath tp) {
        List<TypeNode> nodes = typeNodeTree.browse(tp);
        // Folders are listed first, then defined types; placeholder nodes have no full definition
        // and are skipped.
        List<Tag> folders = folderTree.browse(tp);
        List<Tag> ret = new ArrayList<Tag>(nodes.size() + folders.size());
        ret.addAll(folders);

        for (TypeNode n : nodes) {
            if (n == null || n.getFullDefinition() == null)
                continue;

            ret.add(n.getFullDefinition());
        }
        return ret;
    }

    /**
     * Reads the tree directly instead of calling getType, so querying an unknown path creates no
     * placeholder and reports 0.
     */
    protected List<Tag> executeDependantCount(TagPath tp) {
        TypeNode node = typeNodeTree.get(tp);
        TagDefinition ret = new TagDefinition("DependantCount", TagType.DB);
        ret.setValue(new BasicTagValue(Integer.valueOf(node == null ? 0 : node.getDependantAndInstanceCount())));
        return Arrays.asList((Tag) ret);
    }
}
