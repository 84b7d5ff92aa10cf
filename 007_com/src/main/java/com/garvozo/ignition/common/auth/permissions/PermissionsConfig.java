/*
 * Holds a set of required security levels together with an all-of or any-of mode, and decides
 * whether a given set of granted levels meets them. The required levels are immutable
 * SecurityLevelConfig trees, made through the of factories, the path-based Builder, or one of two
 * Gson adapters (a nested object form and a comma-separated path form). isAuthorized builds a
 * decision tree from the granted levels under a synthetic Public root, which gives authenticated
 * roles and security zones special handling, and then walks this config's required tree against
 * it. The AllOf and AnyOf subclasses supply the mode: each has its own builder merge rule and its
 * own decision rule, which either needs every required child or accepts any one.
 */
package com.garvozo.ignition.common.auth.permissions;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.MoreCollectors;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public abstract class PermissionsConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Logger name is prefixed by the current application scope; it is written to only when
     * GsonAdapter fails to read an entry.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(ApplicationScope.getScopePrefix() + ".PermissionsConfig");

    private static final Type DEFAULT_TYPE = Type.AllOf;
    private static final ImmutableSet<SecurityLevelConfig> DEFAULT_SECURITY_LEVELS = ImmutableSet.of();
    /**
     * Static fields initialize in text order, so DEFAULT must stay below DEFAULT_TYPE and
     * DEFAULT_SECURITY_LEVELS; placed above them it would be built from null values. It is an
     * AllOf config with no levels, which authorizes any granted set.
     */
    public static final PermissionsConfig DEFAULT = PermissionsConfig.of();

    /**
     * Extends the SecurityLevelConfig Gson with the object-tree adapter, registered for the whole
     * type hierarchy so both private subclasses go through GsonAdapter; toJsonTree and
     * fromJsonTree therefore always use the nested object form.
     */
    private static final Gson GSON = SecurityLevelConfig.GSON.newBuilder()
        .registerTypeHierarchyAdapter(PermissionsConfig.class, new GsonAdapter())
        .create();

    /**
     * Name of the one zone a SecurityZonesNode holds when the granted levels list no zones.
     */
    private static final String DEFAULT_SECURITY_ZONE_NAME = "Default";

    /**
     * AllOf needs every required child at each level of the tree, AnyOf at least one; of and
     * builder treat any value other than AnyOf, null included, as AllOf.
     */
    public enum Type {
        AllOf, AnyOf
    }

    /**
     * Top-level required levels; each may carry nested children, so the set describes a forest of
     * required paths.
     */
    private final ImmutableSet<SecurityLevelConfig> securityLevels;

    /**
     * Copies into an ImmutableSet, so an entry equal to an earlier one is dropped.
     */
    private PermissionsConfig(ImmutableCollection<SecurityLevelConfig> securityLevels) {
        this.securityLevels = ImmutableSet.copyOf(securityLevels);
    }

    /**
     * Fixed by the subclass rather than stored, which is why equals and hashCode call it.
     */
    public abstract Type getType();

    public ImmutableSet<SecurityLevelConfig> getSecurityLevels() {
        return securityLevels;
    }

    /**
     * An empty config authorizes any granted set, because the decision starts with no required
     * children.
     */
    public boolean isEmpty() {
        return securityLevels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality needs the same subclass and equal level sets, so an AllOf and an AnyOf config
        // with the same levels are different.
        if (o == null || getClass() != o.getClass()) return false;
        PermissionsConfig that = (PermissionsConfig) o;
        return Objects.equals(getType(), that.getType()) &&
            Objects.equals(getSecurityLevels(), that.getSecurityLevels());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), getSecurityLevels());
    }

    /**
     * Always yields the nested form from GsonAdapter: a type value plus a securityLevels array.
     */
    public JsonElement toJsonTree() {
        return GSON.toJsonTree(this, PermissionsConfig.class);
    }

    /**
     * Parses the nested form; a missing type becomes AllOf and a missing securityLevels array
     * becomes an empty set.
     */
    public static PermissionsConfig fromJsonTree(JsonElement json) {
        return GSON.fromJson(json, PermissionsConfig.class);
    }

    @Override
    public String toString() {
        JsonElement jsonElement = toJsonTree();
        return jsonElement.toString();
    }

    public static PermissionsConfig of() {
        return of(DEFAULT_TYPE);
    }

    public static PermissionsConfig of(Type type) {
        return of(type, DEFAULT_SECURITY_LEVELS);
    }

    /**
     * Picks the subclass from the type; only AnyOf selects AnyOfPermissionsConfig, and every other
     * value yields AllOf.
     */
    public static PermissionsConfig of(Type type, ImmutableCollection<SecurityLevelConfig> securityLevels) {
        if (Type.AnyOf.equals(type)) {
            return new AnyOfPermissionsConfig(securityLevels);
        } else {
            return new AllOfPermissionsConfig(securityLevels);
        }
    }

    /**
     * Returns an empty builder whose merge rule follows the type, with the same AllOf fallback as
     * of.
     */
    public static Builder builder(Type type) {
        if (Type.AnyOf.equals(type)) {
            return AnyOfPermissionsConfig.builder();
        } else {
            return AllOfPermissionsConfig.builder();
        }
    }

    /**
     * Collects required levels given as name paths into one tree under a hidden Public root, then
     * turns that tree into SecurityLevelConfig children; the subclass decides how a new path
     * merges with those already added.
     */
    public static abstract class Builder {

        /**
         * Null until the first addSecurityLevel call; build treats null as no levels.
         */
        private Node root;

        private Builder() {}

        abstract Type getType();

        /**
         * Must return a node named Public whose chain of children spells out the whole path.
         */
        abstract Node createRootNode(String... path);

        /**
         * Mutable node used only while building; children keep insertion order, so the built
         * levels list siblings in the order their names first appeared.
         */
        abstract static class Node {

            final String name;
            final LinkedHashSet<Node> children;

            /**
             * Takes its own name from path[i] and, if more entries follow, one child chain for the
             * rest; i must be inside the path. For path A, B, C and i 0 it builds A, then B, then
             * C.
             */
            private Node(int i, String... path) {
                this.name = path[i];
                this.children = new LinkedHashSet<>();
                if (i + 1 < path.length) {
                    Node child = createChild(i + 1, path);
                    this.children.add(child);
                }
            }

            /**
             * Takes the given name and hangs the chain for path[i] onward below it, so name
             * Public, i 0 and path A, B builds Public, then A, then B; an exhausted path leaves it
             * a leaf.
             */
            private Node(String name, int i, String... path) {
                this.name = name;
                this.children = new LinkedHashSet<>();
                if (i < path.length) {
                    Node child = createChild(i, path);
                    this.children.add(child);
                }
            }

            /**
             * Builds the chain from path[i] onward with the subclass's node type, so later merges
             * into it follow the same rule.
             */
            abstract Node createChild(int i, String... path);

            /**
             * Merges path[i] onward into this subtree; the entries before i already matched this
             * node and its ancestors.
             */
            abstract void add(int i, String... path);

            /**
             * Recursively converts the subtree into SecurityLevelConfig values, keeping the order
             * of each children set.
             */
            private SecurityLevelConfig toSecurityLevelConfig() {
                ImmutableSet<SecurityLevelConfig> children = this.children.stream()
                    .map(Node::toSecurityLevelConfig)
                    .collect(ImmutableSet.toImmutableSet());
                return new SecurityLevelConfig(this.name, "", children);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Node that = (Node) o;
                return Objects.equals(this.name, that.name) &&
                    Objects.equals(this.children, that.children);
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.name, this.children);
            }

        }

        /**
         * The first path creates the root; later paths merge into it through the subclass add
         * rule, starting at index 0 because the root is the Public node and matches no path entry.
         * Returns this so calls can chain.
         */
        public Builder addSecurityLevel(String... path) {
            if (root == null) {
                root = createRootNode(path);
            } else {
                root.add(0, path);
            }
            return this;
        }

        public PermissionsConfig build() {
            Type type = getType();
            ImmutableSet<SecurityLevelConfig> securityLevels;
            if (root == null) {
                securityLevels = ImmutableSet.of();
            } else {
                // Drops the synthetic Public root and keeps only its children, the top-level
                // levels the caller added.
                securityLevels = root.toSecurityLevelConfig().getChildren();
            }
            return PermissionsConfig.of(type, securityLevels);
        }

    }

    /**
     * Nested JSON form: an object with a type value and a securityLevels array whose entries each
     * go through the context's SecurityLevelConfig handling.
     */
    public static class GsonAdapter implements JsonDeserializer<PermissionsConfig>, JsonSerializer<PermissionsConfig> {

        private static final String TYPE_KEY = "type";
        private static final String SECURITY_LEVELS_KEY = "securityLevels";

        @Override
        public PermissionsConfig deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // A missing type falls back to AllOf, as with of called without arguments.
            Type t = jsonObject.has(TYPE_KEY) ?
                jsonDeserializationContext.deserialize(jsonObject.get(TYPE_KEY), Type.class) :
                DEFAULT_TYPE;
            // A missing key reads as an empty array, which gives a config with no levels.
            JsonArray jsonArray = jsonObject.has(SECURITY_LEVELS_KEY) ?
                jsonObject.get(SECURITY_LEVELS_KEY).getAsJsonArray() :
                new JsonArray();
            try {
                ImmutableList.Builder<SecurityLevelConfig> builder = ImmutableList.builder();
                for (JsonElement serializedConfig : jsonArray) {
                    SecurityLevelConfig deserializedConfig = jsonDeserializationContext.deserialize(serializedConfig, SecurityLevelConfig.class);
                    builder.add(deserializedConfig);
                }
                ImmutableList<SecurityLevelConfig> securityLevels = builder.build();
                return PermissionsConfig.of(t, securityLevels);
            } catch (Exception e) {
                // A failure while reading any entry is logged at debug level and rethrown as a
                // JsonParseException that keeps the original cause.
                LOG.debug("Unable to deserialize object-tree-style security levels", e);
                throw new JsonParseException("Unable to deserialize object-tree-style security levels", e);
            }
        }

        @Override
        public JsonElement serialize(PermissionsConfig permissionsConfig, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
            // Both keys are always written, so an empty config still yields an empty
            // securityLevels array.
            JsonObject jsonObject = new JsonObject();
            Type t = permissionsConfig.getType();
            JsonElement jsonElement = jsonSerializationContext.serialize(t, Type.class);
            jsonObject.add(TYPE_KEY, jsonElement);
            JsonArray jsonArray = new JsonArray();
            for (SecurityLevelConfig securityLevelConfig : permissionsConfig.getSecurityLevels()) {
                jsonElement = jsonSerializationContext.serialize(securityLevelConfig, SecurityLevelConfig.class);
                jsonArray.add(jsonElement);
            }
            jsonObject.add(SECURITY_LEVELS_KEY, jsonArray);
            return jsonObject;
        }

    }

    /**
     * Alternate JSON form where securityLevels is one string of comma-separated paths, each parsed
     * by StringPath, instead of a nested array.
     */
    public static class PathGsonAdapter implements JsonDeserializer<PermissionsConfig>, JsonSerializer<PermissionsConfig> {

        private static final String TYPE_KEY = "type";
        private static final String SECURITY_LEVELS_KEY = "securityLevels";

        @Override
        public PermissionsConfig deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            Type t = jsonObject.has(TYPE_KEY) ?
                jsonDeserializationContext.deserialize(jsonObject.get(TYPE_KEY), Type.class) :
                DEFAULT_TYPE;
            // A missing key gives an empty string, which later yields no levels.
            String pathsStr = jsonObject.has(SECURITY_LEVELS_KEY) ?
                jsonObject.get(SECURITY_LEVELS_KEY).getAsString() :
                "";
            // defaultString turns null into an empty string and split drops empty tokens, so a
            // value such as " a,,b " yields just the two paths a and b.
            String[] paths = StringUtils.split(StringUtils.strip(StringUtils.defaultString(pathsStr)), ',');
            String[][] pathsParts = new String[paths.length][];
            for (int i = 0; i < paths.length; i++) {
                // Whitespace is stripped around each path and again around each part StringPath
                // splits it into, so "a , b" gives a and b without padding.
                String path = StringUtils.strip(paths[i]);
                StringPath sp = StringPath.parse(path);
                String[] parts = sp.getParts();
                for (int j = 0; j < parts.length; j++) {
                    parts[j] = StringUtils.strip(parts[j]);
                }
                pathsParts[i] = parts;
            }
            // fromPaths merges the part arrays into level trees the same way for either type,
            // unlike Builder, whose merge depends on the type.
            ImmutableSet<SecurityLevelConfig> securityLevels = SecurityLevelConfig.fromPaths(pathsParts);
            return PermissionsConfig.of(t, securityLevels);
        }

        @Override
        public JsonElement serialize(PermissionsConfig permissionsConfig, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            Type t = permissionsConfig.getType();
            JsonElement jsonElement = jsonSerializationContext.serialize(t, Type.class);
            jsonObject.add(TYPE_KEY, jsonElement);
            ImmutableCollection<SecurityLevelConfig> securityLevels = permissionsConfig.getSecurityLevels();
            // Each top-level level expands into its full list of paths through toPaths; the
            // flattened list is written back as one comma-joined string, and an empty config
            // writes an empty string.
            String[][] pathsParts = securityLevels.stream()
                .map(SecurityLevelConfig::toPaths)
                .flatMap(Arrays::stream)
                .toArray(String[][]::new);
            String[] paths = new String[pathsParts.length];
            for (int i = 0; i < pathsParts.length; i++) {
                StringPath sp = StringPath.of(pathsParts[i]);
                paths[i] = sp.toString();
            }
            String pathsStr = String.join(",", paths);
            jsonObject.addProperty(SECURITY_LEVELS_KEY, pathsStr);
            return jsonObject;
        }

    }

    /**
     * Decision tree built from granted levels under a Public root, against which a required tree
     * is matched node by node. Nodes are inner classes, so each one reaches the subclass's
     * matching rule through AuthorizationDecisionTree.this.
     */
    private static abstract class AuthorizationDecisionTree {

        private final PublicNode root;

        /**
         * Wraps the granted levels in a Public root, so their top-level names become the root's
         * children.
         */
        private AuthorizationDecisionTree(ImmutableCollection<SecurityLevelConfig> securityLevels) {
            this.root = new PublicNode(securityLevels);
        }

        /**
         * Wraps the required levels in a matching Public target so the root compares its children
         * with them; an empty target set returns true before the mode rule runs.
         */
        private boolean isAuthorized(ImmutableCollection<SecurityLevelConfig> targets) {
            SecurityLevelConfig target = new SecurityLevelConfig("Public", "", targets);
            return root.isAuthorized(target);
        }

        /**
         * Mode rule: decides whether node meets the given required children, recursing through
         * each matched child's isAuthorized.
         */
        abstract boolean isAuthorized(ImmutableCollection<SecurityLevelConfig> target, AbstractNode node);

        JsonObject toJsonTree() {
            return root.toJsonTree();
        }

        @Override
        public String toString() {
            JsonElement jsonElement = toJsonTree();
            return jsonElement.toString();
        }

        /**
         * Granted-side node; subclasses supply only the child map, while lookup, matching and JSON
         * output are shared.
         */
        abstract class AbstractNode {

            private AbstractNode() {}

            abstract ImmutableSortedMap<String, AbstractNode> getChildren();

            /**
             * Looks the name up with the map's own comparator and turns a missing child into an
             * empty Optional.
             */
            Optional<AbstractNode> getChild(String name) {
                AbstractNode node = getChildren().get(name);
                return Optional.ofNullable(node);
            }

            /**
             * A required level with no children is met as soon as this node exists, whatever lies
             * below it; otherwise the mode rule checks its children here. For example, required
             * Authenticated is met by granted Authenticated with any roles beneath it.
             */
            boolean isAuthorized(SecurityLevelConfig target) {
                ImmutableSet<SecurityLevelConfig> targetChildren = target.getChildren();
                if (targetChildren.isEmpty()) {
                    return true;
                } else {
                    return AuthorizationDecisionTree.this.isAuthorized(targetChildren, this);
                }
            }

            /**
             * Writes the granted tree as nested objects keyed by child name, a leaf becoming an
             * empty object, as the toString methods show.
             */
            JsonObject toJsonTree() {
                JsonObject jsonObject = new JsonObject();
                ImmutableSortedMap<String, AbstractNode> children = getChildren();
                for (Map.Entry<String, AbstractNode> child : children.entrySet()) {
                    String key = child.getKey();
                    AbstractNode value = child.getValue();
                    JsonElement jsonElement = value.toJsonTree();
                    jsonObject.add(key, jsonElement);
                }
                return jsonObject;
            }

            @Override
            public String toString() {
                JsonElement jsonElement = toJsonTree();
                return jsonElement.toString();
            }

        }

        /**
         * Ordinary granted node: builds its child map once from the config, taking each child's
         * type from createChild, which the reserved-level subclasses override.
         */
        private class Node extends AbstractNode {

            private final ImmutableSortedMap<String, AbstractNode> children;

            private Node(SecurityLevelConfig config) {
                // createChildren runs from this constructor, so overrides of it run during
                // construction, before the subclass constructor body.
                this.children = createChildren(config);
            }

            @Override
            ImmutableSortedMap<String, AbstractNode> getChildren() {
                return children;
            }

            ImmutableSortedMap<String, AbstractNode> createChildren(SecurityLevelConfig config) {
                // Names are keyed case-insensitively; if two children differ only by case, the
                // later node replaces the earlier value while the first spelling stays as the key.
                Map<String, AbstractNode> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                ImmutableCollection<SecurityLevelConfig> childConfigs = config.getChildren();
                for (SecurityLevelConfig childConfig : childConfigs) {
                    String name = childConfig.getName();
                    AbstractNode child = createChild(childConfig);
                    map.put(name, child);
                }
                // Copying with the same comparator keeps case-insensitive lookups in the immutable
                // result.
                return ImmutableSortedMap.copyOf(map, String.CASE_INSENSITIVE_ORDER);
            }

            /**
             * Descendants of a plain node are plain nodes too, so reserved names deeper in the
             * tree get no special handling unless an override below reaches them.
             */
            AbstractNode createChild(SecurityLevelConfig config) {
                return new Node(config);
            }

        }

        /**
         * Root of the granted tree: it always has a SecurityZones child, and it turns its direct
         * Authenticated and SecurityZones children into the special nodes below.
         */
        private class PublicNode extends Node {

            private PublicNode(ImmutableCollection<SecurityLevelConfig> children) {
                super(new SecurityLevelConfig("Public", "", children));
            }

            @Override
            ImmutableSortedMap<String, AbstractNode> createChildren(SecurityLevelConfig config) {
                ImmutableSortedMap<String, AbstractNode> children = super.createChildren(config);
                // When the granted levels list no SecurityZones, one is built from an empty name
                // array; if that config has no children, the SecurityZonesNode fallback adds the
                // Default zone, so a user with no listed zones counts as being in Default.
                if (!children.containsKey(ReservedSecurityLevel.SecurityZones.name())) {
                    SecurityLevelConfig securityZonesConfig = ReservedSecurityLevel.SecurityZones.withChildren(new String[0]);
                    SecurityZonesNode securityZonesNode = new SecurityZonesNode(securityZonesConfig);
                    children = ImmutableSortedMap.<String, AbstractNode>orderedBy(String.CASE_INSENSITIVE_ORDER)
                        .putAll(children)
                        .put(ReservedSecurityLevel.SecurityZones.name(), securityZonesNode)
                        .build();
                }
                return children;
            }

            /**
             * Only names directly under the root are tested against the reserved levels here,
             * using their matches method.
             */
            @Override
            AbstractNode createChild(SecurityLevelConfig config) {
                String name = config.getName();
                if (ReservedSecurityLevel.Authenticated.matches(name)) {
                    return new AuthenticatedNode(config);
                } else if (ReservedSecurityLevel.SecurityZones.matches(name)) {
                    return new SecurityZonesNode(config);
                } else {
                    return super.createChild(config);
                }
            }

            /**
             * Granted Authenticated node; its Roles child becomes a RolesNode and any other child
             * a plain node.
             */
            private class AuthenticatedNode extends Node {

                private AuthenticatedNode(SecurityLevelConfig config) {
                    super(config);
                }

                @Override
                AbstractNode createChild(SecurityLevelConfig config) {
                    String name = config.getName();
                    if (ReservedSecurityLevel.Roles.matches(name)) {
                        return new RolesNode(config);
                    } else {
                        return super.createChild(config);
                    }
                }

                /**
                 * Each granted role becomes a RoleNode, and the role's own children in the config
                 * are ignored.
                 */
                private class RolesNode extends Node {

                    private RolesNode(SecurityLevelConfig config) {
                        super(config);
                    }

                    @Override
                    RoleNode createChild(SecurityLevelConfig config) {
                        return new RoleNode();
                    }

                    /**
                     * Leaf for one granted role whose only child is the root's SecurityZones node,
                     * so a required path Authenticated, Roles, role, SecurityZones, zone checks
                     * the role and the zone together.
                     */
                    private class RoleNode extends AbstractNode {

                        @Override
                        ImmutableSortedMap<String, AbstractNode> getChildren() {
                            String name = ReservedSecurityLevel.SecurityZones.name();
                            // Read from the root on each call rather than copied; the root always
                            // holds this key, so the lookup finds the zones node.
                            Optional<AbstractNode> optionalNode = PublicNode.this.getChild(name);
                            ImmutableSortedMap.Builder<String, AbstractNode> builder = ImmutableSortedMap.orderedBy(String.CASE_INSENSITIVE_ORDER);
                            if (optionalNode.isPresent()) {
                                AbstractNode node = optionalNode.get();
                                builder.put(name, node);
                            }
                            return builder.build();
                        }

                    }

                }

            }

            /**
             * Granted zones container; each listed zone becomes a leaf SecurityZoneNode.
             */
            private class SecurityZonesNode extends Node {

                private SecurityZonesNode(SecurityLevelConfig config) {
                    super(config);
                }

                @Override
                ImmutableSortedMap<String, AbstractNode> createChildren(SecurityLevelConfig config) {
                    ImmutableSortedMap<String, AbstractNode> children = super.createChildren(config);
                    // No listed zones falls back to the single Default zone.
                    if (children.isEmpty()) {
                        children = ImmutableSortedMap.of(DEFAULT_SECURITY_ZONE_NAME, new SecurityZoneNode());
                    }
                    return children;
                }

                /**
                 * Zone children in the config are ignored, so every zone is a leaf.
                 */
                @Override
                SecurityZoneNode createChild(SecurityLevelConfig config) {
                    return new SecurityZoneNode();
                }

                private class SecurityZoneNode extends AbstractNode {

                    @Override
                    ImmutableSortedMap<String, AbstractNode> getChildren() {
                        // Always empty, so a required path that continues below a zone is never
                        // met.
                        return ImmutableSortedMap.<String, AbstractNode>orderedBy(String.CASE_INSENSITIVE_ORDER).build();
                    }

                }

            }

        }

    }

    /**
     * AllOf mode: the builder keeps every added path, and the decision tree needs every required
     * child at each level.
     */
    private static final class AllOfPermissionsConfig extends PermissionsConfig {

        private static final long serialVersionUID = 1L;

        private AllOfPermissionsConfig(ImmutableCollection<SecurityLevelConfig> securityLevels) {
            super(securityLevels);
        }

        @Override
        public Type getType() {
            return Type.AllOf;
        }

        private static AllOfBuilder builder() {
            return new AllOfBuilder();
        }

        private static class AllOfBuilder extends Builder {

            private static class AllOfNode extends Node {

                private AllOfNode(int i, String... path) {
                    super(i, path);
                }

                private AllOfNode(String name, int i, String... path) {
                    super(name, i, path);
                }

                @Override
                Node createChild(int i, String... path) {
                    return new AllOfNode(i, path);
                }

                @Override
                void add(int i, String... path) {
                    // Walks the path, reusing a child whose name matches ignoring case (its first
                    // spelling is kept) and grafting a new chain where none does; a path ending at
                    // an existing node adds nothing, since needing A and A, B already needs A. A,
                    // B then a, C gives A with children B and C.
                    if (i < path.length) {
                        String name = path[i];
                        // At most one child can match, because a child is only created when no
                        // existing name matches ignoring case; toOptional would throw if two did.
                        Optional<Node> existingChild = children.stream()
                            .filter(child -> StringUtils.equalsIgnoreCase(name, child.name))
                            .collect(MoreCollectors.toOptional());
                        if (existingChild.isPresent()) {
                            Node child = existingChild.get();
                            child.add(i + 1, path);
                        } else {
                            // Names the new node path[i] and builds the rest of the path below it.
                            Node child = new AllOfNode(name, i + 1, path);
                            children.add(child);
                        }
                    }
                }

            }

            @Override
            Type getType() {
                return Type.AllOf;
            }

            @Override
            AllOfNode createRootNode(String... path) {
                // Root is named Public so build can discard it.
                return new AllOfNode("Public", 0, path);
            }

        }

        private static class AllOfAuthorizationDecisionTree extends AuthorizationDecisionTree {

            private AllOfAuthorizationDecisionTree(ImmutableCollection<SecurityLevelConfig> securityLevels) {
                super(securityLevels);
            }

            @Override
            boolean isAuthorized(ImmutableCollection<SecurityLevelConfig> targetChildren, AbstractNode node) {
                // Fails on the first required child the granted node lacks or that fails its own
                // check, and is true only when all pass. Required Authenticated and Alarms against
                // granted Authenticated alone: Authenticated passes, Alarms is missing, so the
                // result is false.
                for (SecurityLevelConfig targetChild : targetChildren) {
                    String targetName = targetChild.getName();
                    Optional<AbstractNode> optionalChild = node.getChild(targetName);
                    if (!optionalChild.isPresent()) {
                        return false;
                    }
                    AbstractNode child = optionalChild.get();
                    boolean isChildAuthorized = child.isAuthorized(targetChild);
                    if (!isChildAuthorized) {
                        return false;
                    }
                }
                return true;
            }

        }

        @Override
        AllOfAuthorizationDecisionTree createAuthorizationDecisionTree(ImmutableCollection<SecurityLevelConfig> securityLevels) {
            return new AllOfAuthorizationDecisionTree(securityLevels);
        }

    }

    /**
     * AnyOf mode: the builder keeps only the shortest path along each branch, and the decision
     * tree accepts a node when any one required child matches.
     */
    private static final class AnyOfPermissionsConfig extends PermissionsConfig {

        private static final long serialVersionUID = 1L;

        private AnyOfPermissionsConfig(ImmutableCollection<SecurityLevelConfig> securityLevels) {
            super(securityLevels);
        }

        @Override
        public Type getType() {
            return Type.AnyOf;
        }

        private static AnyOfBuilder builder() {
            return new AnyOfBuilder();
        }

        private static class AnyOfBuilder extends Builder {

            private static class AnyOfNode extends Node {

                private AnyOfNode(int i, String... path) {
                    super(i, path);
                }

                private AnyOfNode(String name, int i, String... path) {
                    super(name, i, path);
                }

                @Override
                Node createChild(int i, String... path) {
                    return new AnyOfNode(i, path);
                }

                /**
                 * Worked example: A, B then A clears A's children, leaving A a leaf, and a later
                 * A, C is then ignored because A alone already meets any-of.
                 */
                @Override
                void add(int i, String... path) {
                    // A node without children already matches anything below it
                    if (!children.isEmpty()) {
                        if (i == path.length) {
                            // The path ends here, so this node alone is enough
                            children.clear();
                        } else {
                            // Otherwise the walk mirrors AllOfNode.add, matching names ignoring
                            // case.
                            String name = path[i];
                            Optional<Node> existingChild = children.stream()
                                .filter(child -> StringUtils.equalsIgnoreCase(name, child.name))
                                .collect(MoreCollectors.toOptional());
                            if (existingChild.isPresent()) {
                                Node child = existingChild.get();
                                child.add(i + 1, path);
                            } else {
                                Node child = new AnyOfNode(name, i + 1, path);
                                children.add(child);
                            }
                        }
                    }
                }

            }

            @Override
            Type getType() {
                return Type.AnyOf;
            }

            @Override
            AnyOfNode createRootNode(String... path) {
                // An empty first path leaves this root childless, so every later path is ignored
                // and build returns an empty config.
                return new AnyOfNode("Public", 0, path);
            }

        }

        private static class AnyOfAuthorizationDecisionTree extends AuthorizationDecisionTree {

            private AnyOfAuthorizationDecisionTree(ImmutableCollection<SecurityLevelConfig> securityLevels) {
                super(securityLevels);
            }

            @Override
            boolean isAuthorized(ImmutableCollection<SecurityLevelConfig> targetChildren, AbstractNode node) {
                // Returns true at the first required child that exists and passes, skipping
                // missing ones; false means none passed. Required Roles children Admin and
                // Operator pass for a user granted only Operator.
                for (SecurityLevelConfig targetChild : targetChildren) {
                    String targetName = targetChild.getName();
                    Optional<AbstractNode> optionalChild = node.getChild(targetName);
                    if (optionalChild.isPresent()) {
                        AbstractNode child = optionalChild.get();
                        boolean isChildAuthorized = child.isAuthorized(targetChild);
                        if (isChildAuthorized) {
                            return true;
                        }
                    }
                }
                return false;
            }

        }

        @Override
        AnyOfAuthorizationDecisionTree createAuthorizationDecisionTree(ImmutableCollection<SecurityLevelConfig> securityLevels) {
            return new AnyOfAuthorizationDecisionTree(securityLevels);
        }

    }

    /**
     * Builds the decision tree from the argument and tests this config's own levels as the
     * requirement, so the argument is what a user holds and this object is what is needed; a fresh
     * tree is built on each call.
     */
    public boolean isAuthorized(ImmutableCollection<SecurityLevelConfig> securityLevels) {
        AuthorizationDecisionTree authorizationDecisionTree = createAuthorizationDecisionTree(securityLevels);
        return authorizationDecisionTree.isAuthorized(this.securityLevels);
    }

    /**
     * Each subclass returns the tree whose rule matches its type.
     */
    abstract AuthorizationDecisionTree createAuthorizationDecisionTree(ImmutableCollection<SecurityLevelConfig> securityLevels);

}
