/*
 * Names the fixed security levels, each with a description and its name path within a security
 * level tree. The find method looks a level up by that path. The withChildren and withoutChildren
 * methods build a config node named after the constant.
 */
package com.garvozo.ignition.common.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Represents the well known, reserved items within the SecurityLevelConfig tree.
 */
public enum ReservedSecurityLevel {
  Authenticated (
    "Represents a user who has been authenticated by the system.",
    "Authenticated"
  ),
  Roles (
    "Represents the roles that a user has.",
    "Authenticated", "Roles"
  ),
  SecurityZones (
    "Represents the security zones that a user has.",
    "SecurityZones"
  );

  private final String description;
  /**
   * Roles sits under Authenticated, so its path holds two names.
   */
  private final String[] path;

  ReservedSecurityLevel(String description, String... path) {
    this.description = description;
    this.path = path;
  }

  public String description() {
    return description;
  }

  /**
   * Compares against the constant's exact name, case-sensitively; null never matches.
   */
  public boolean matches(@Nullable String candidate) {
    return name().equals(candidate);
  }

  public Optional<SecurityLevelConfig> find(ImmutableCollection<SecurityLevelConfig> securityLevelConfigs) {
    return SecurityLevelConfig.find(securityLevelConfigs, path);
  }

  /**
   * Each child name becomes a leaf config with an empty description.
   */
  public SecurityLevelConfig withChildren(String... childNames) {
    var children = Arrays.stream(childNames)
      .map(SecurityLevelConfig::new)
      .toArray(SecurityLevelConfig[]::new);
    return withChildren(children);
  }

  /**
   * Children that are equal in name, description and children collapse into a single entry.
   */
  public SecurityLevelConfig withChildren(SecurityLevelConfig... children) {
    return new SecurityLevelConfig(
      name(),
      description,
      ImmutableSet.copyOf(children)
    );
  }

  public SecurityLevelConfig withoutChildren() {
    return new SecurityLevelConfig(
      name(),
      description
    );
  }
}
