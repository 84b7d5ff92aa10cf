/*
 * Represents one node of a security level tree: a name, a description and an immutable set of
 * child nodes. Nodes can be looked up by a path of names, or built from name paths with shared
 * prefixes merged. They can also be flattened back into root-to-leaf paths, and written to or read
 * from JSON through a shared Gson instance and its adapter. Merging groups nodes by name at each
 * level and then recurses into their children.
 */
package com.garvozo.ignition.common.auth.security.level;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the configuration for a <code>SecurityLevel</code> instance.
 */
public class SecurityLevelConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Shared instance using the default, non-simple adapter; the JSON helpers and the child parsing
   * in deserialize all go through it.
   */
  public static final Gson GSON = new GsonBuilder().registerTypeAdapter(
    SecurityLevelConfig.class,
    new GsonAdapter()
  ).create();

  private final String name;
  private final String description;
  private final ImmutableSet<SecurityLevelConfig> children;

  public SecurityLevelConfig(String name) {
    this(name, "");
  }

  public SecurityLevelConfig(String name, String description) {
    this.name = name;
    this.description = description;
    this.children = ImmutableSet.of();
  }

  public SecurityLevelConfig(
    String name,
    String description,
    ImmutableCollection<SecurityLevelConfig> children
  ) {
    this.name = name;
    this.description = description;
    this.children = ImmutableSet.copyOf(children);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public ImmutableSet<SecurityLevelConfig> getChildren() {
    return children;
  }

  /**
   * Picks the child named path[index], with Reducers.reduceRight deciding among same-named
   * children, and then recurses into that child for the next name. An empty path fails the index
   * check with IllegalArgumentException.
   */
  private static Optional<SecurityLevelConfig> find(
    ImmutableCollection<SecurityLevelConfig> children,
    int index,
    String... path
  ) {
    Preconditions.checkArgument(index >= 0);
    Preconditions.checkArgument(index < path.length);

    return children.stream()
      .filter(child -> StringUtils.equals(child.name, path[index]))
      .reduce(Reducers::reduceRight)
      .flatMap(child -> child.find(index + 1, path));
  }

  public static Optional<SecurityLevelConfig> find(
    ImmutableCollection<SecurityLevelConfig> children, String... path
  ) {
    return find(children, 0, path);
  }

  /**
   * Example: looking up Authenticated then Roles matches a root Authenticated at index 0 and its
   * child Roles at index 1, then returns Roles once index reaches 2.
   */
  private Optional<SecurityLevelConfig> find(int index, String... path) {
    if (index == path.length) {
      return Optional.of(this);
    }
    return find(children, index, path);
  }

  /**
   * The path is relative to this node's children; this node's own name is not part of it.
   */
  public Optional<SecurityLevelConfig> find(String... path) {
    return find(children, path);
  }

  @Override
  public int hashCode() {
    // Description is part of identity, so same-named nodes with different descriptions are
    // separate set entries.
    return Objects.hash(name, description, children);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    var that = (SecurityLevelConfig) o;

    return Objects.equals(name, that.name) &&
           Objects.equals(description, that.description) &&
           Objects.equals(children, that.children);
  }

  @Override
  public String toString() {
    var jsonElement = toJsonTree();
    return jsonElement.toString();
  }

  public static SecurityLevelConfig fromJson(String s) {
    return GSON.fromJson(s, SecurityLevelConfig.class);
  }

  public static SecurityLevelConfig fromJsonTree(JsonElement jsonElement) {
    return GSON.fromJson(jsonElement, SecurityLevelConfig.class);
  }

  public String toJson() {
    return GSON.toJson(this, SecurityLevelConfig.class);
  }

  public JsonElement toJsonTree() {
    return GSON.toJsonTree(this, SecurityLevelConfig.class);
  }

  public static class GsonAdapter implements JsonDeserializer<SecurityLevelConfig>, JsonSerializer<SecurityLevelConfig> {

    private static final String NAME_ATTR = "name";
    private static final String DESCRIPTION_ATTR = "description";
    private static final String CHILDREN_ATTR = "children";

    private final boolean simple;

    public GsonAdapter() {
      this(false);
    }

    public GsonAdapter(boolean simple) {
      this.simple = simple;
    }

    @Override
    public SecurityLevelConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      var jsonObject = json.getAsJsonObject();
      var nameElement = jsonObject.get(NAME_ATTR);
      if (nameElement == null) {
        throw new JsonParseException("Expected a name attribute");
      }

      var name = nameElement.getAsString();
      // The description is empty in simple mode, or when it is missing or JSON null.
      var description = (
        !simple &&
        jsonObject.has(DESCRIPTION_ATTR) &&
        !jsonObject.get(DESCRIPTION_ATTR).isJsonNull()
      ) ? jsonObject.get(DESCRIPTION_ATTR).getAsString() : "";

      var jsonArray = jsonObject.getAsJsonArray(CHILDREN_ATTR);
      ImmutableList<SecurityLevelConfig> children;
      // A missing children array yields a leaf node.
      if (jsonArray == null) {
        children = ImmutableList.of();
      } else {
        var builder = ImmutableList.<SecurityLevelConfig>builderWithExpectedSize(jsonArray.size());
        for (JsonElement jsonElement : jsonArray) {
          // Children are parsed through the shared GSON instead of the given context, so they
          // always use the default adapter with simple off.
          var securityLevelConfig = SecurityLevelConfig.fromJsonTree(jsonElement);
          builder.add(securityLevelConfig);
        }

        children = builder.build();
      }

      return new SecurityLevelConfig(name, description, children);
    }

    @Override
    public JsonElement serialize(SecurityLevelConfig src, Type typeOfSrc, JsonSerializationContext context) {
      var jsonObject = new JsonObject();

      var name = src.getName();
      jsonObject.addProperty(NAME_ATTR, name);

      if (!simple) {
        var description = src.getDescription();
        // Blank descriptions are left out and read back as empty, so a whitespace-only description
        // does not survive a round trip.
        if (!StringUtils.isBlank(description)) {
          jsonObject.addProperty(DESCRIPTION_ATTR, description);
        }
      }

      var children = src.getChildren();
      var jsonArray = new JsonArray(children.size());
      for (SecurityLevelConfig child : children) {
        // Children are written through the caller's context, so they use whichever adapter that
        // Gson registered.
        var jsonElement = context.serialize(child, SecurityLevelConfig.class);
        jsonArray.add(jsonElement);
      }

      // The children array is written even when it is empty.
      jsonObject.add(CHILDREN_ATTR, jsonArray);

      return jsonObject;
    }
  }

  /**
   * Groups non-null configs by name in first-seen order and takes each group's description through
   * Reducers.reduceRight. It then merges all of the group's children recursively. Example: merging
   * A{B} with A{C} gives A{B, C}, and no input gives an empty set.
   */
  public static ImmutableSet<SecurityLevelConfig> merge(SecurityLevelConfig... configs) {
    return Arrays.stream(configs).filter(Objects::nonNull)
      .collect(Collectors.groupingBy(
        SecurityLevelConfig::getName,
        LinkedHashMap::new,
        Collectors.toList()
      ))
      .entrySet().stream()
      .map(entry -> new SecurityLevelConfig(
        entry.getKey(),
        entry.getValue().stream()
          .map(SecurityLevelConfig::getDescription)
          .reduce(Reducers::reduceRight)
          .orElse(""),
        merge(entry.getValue().stream()
          .map(SecurityLevelConfig::getChildren)
          .flatMap(Collection::stream)
          .toArray(SecurityLevelConfig[]::new)
        )
      ))
      .collect(ImmutableSet.toImmutableSet());
  }

  /**
   * Builds a single chain: ["a","b"] becomes a with one child b. A null entry fails with a
   * NullPointerException naming its index.
   */
  private static SecurityLevelConfig fromPath(int index, String... path) {
    Preconditions.checkArgument(index < path.length);
    Preconditions.checkNotNull(path[index], "Path at index %s is null", index);

    if (index == path.length - 1) {
      return new SecurityLevelConfig(path[index]);
    }

    return new SecurityLevelConfig(
      path[index],
      "",
      ImmutableSet.of(fromPath(index + 1, path))
    );
  }

  private static SecurityLevelConfig fromPath(String... path) {
    return fromPath(0, path);
  }

  /**
   * Null and empty paths are dropped and the remaining chains are merged. For example,
   * {"Authenticated"} and {"Authenticated","Roles"} become one Authenticated node with the child
   * Roles.
   */
  public static ImmutableSet<SecurityLevelConfig> fromPaths(String[]... paths) {
    var expandedPaths = Arrays.stream(paths)
      .filter(Objects::nonNull)
      .filter(path -> path.length > 0)
      .map(SecurityLevelConfig::fromPath)
      .toArray(SecurityLevelConfig[]::new);

    return merge(expandedPaths);
  }

  /**
   * Each leaf returns a fresh array sized to its depth, with its name in the last slot, and each
   * parent writes its own name into slot length-1 on the way back up. Example: a{b, c} yields [a,
   * b] and [a, c], and a lone leaf yields [[name]].
   */
  private static String[][] toPaths(SecurityLevelConfig config, int length) {
    Preconditions.checkArgument(length > 0);

    if (config.children.isEmpty()) {
      var path = new String[length];
      path[length - 1] = config.name;
      return new String[][] {
        path
      };
    }

    return config.children.stream()
      .map(child -> toPaths(child, length + 1))
      .flatMap(Arrays::stream)
      .peek(path -> path[length - 1] = config.name)
      .toArray(String[][]::new);
  }

  private static String[][] toPaths(SecurityLevelConfig config) {
    return toPaths(config, 1);
  }

  public String[][] toPaths() {
    return toPaths(this);
  }

}
