package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.DBTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.config.types.OpcTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ReferenceTagTypeProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide registry of tag properties keyed by lower-cased name, so lookups ignore case. The
 * maps are plain HashMaps, so registration and locate with create set to true are not
 * synchronized.
 */
public class TagPropertyDirectory implements PropertyResolver {
   private static final TagPropertyDirectory INSTANCE = new TagPropertyDirectory();

   private final Map<String, Property<?>> properties;
   private final Map<String, String> legacyAliases;
   private final Set<Property<String>> internedStringProps;
   private final Map<String, Function<TagPath, TagPath>> remappers;

   public static TagPropertyDirectory getInstance() {
      return INSTANCE;
   }

   private TagPropertyDirectory() {
      properties = new HashMap<String, Property<?>>();
      legacyAliases = new HashMap<String, String>();
      internedStringProps = new HashSet<Property<String>>();
      remappers = new HashMap<String, Function<TagPath, TagPath>>();

      // note that order matters, since key collisions will overwrite old values, new values can mask old ones
      
      register(PropertyUtils.values(WellKnownTagProps.class, Property.class));
      register(PropertyUtils.values(RuntimeTagProps.class, Property.class));
      register(PropertyUtils.values(EncodingProps.class, Property.class));
      register(PropertyUtils.values(OpcTagTypeProperties.class, Property.class));
      register(PropertyUtils.values(ExpressionTypeProperties.class, Property.class));
      register(PropertyUtils.values(DBTagTypeProperties.class, Property.class));
      register(PropertyUtils.values(ReferenceTagTypeProps.class, Property.class));
      register(PropertyUtils.values(TagHistoryProps.class, Property.class));

      registerInternedStringProp(WellKnownTagProps.TagGroup);
      registerInternedStringProp(WellKnownTagProps.ValueSource);

      // Alias targets are resolved at lookup time, so they may name properties registered after
      // this point.
      registerAlias("lastChange", "timestamp");
      registerAlias("scanclass", "taggroup");
   }

   public boolean isInternedStringProp(Property<String> prop) {
      return internedStringProps.contains(prop);
   }

   public void registerInternedStringProp(Property<String> prop) {
      internedStringProps.add(prop);
   }

   public void register(Property<?>[] values) {
      for (Property<?> p : values) {
         properties.put(p.getName().toLowerCase(), p);
      }
   }

   public void registerAlias(String legacyName, String newName) {
      legacyAliases.put(legacyName.toLowerCase(), newName.toLowerCase());
   }

   public void registerRemapper(Property<?> legacy, Function<TagPath, TagPath> mapper) {
      registerRemapper(legacy.getName(), mapper);
   }

   public void registerRemapper(String legacyName, Function<TagPath, TagPath> mapper) {
      remappers.put(legacyName.toLowerCase(), mapper);
   }

   public Property<?> locate(String name) { return locate(name, false); }

   public Property<?> locateNotNull(String name) { return locate(name, true); }

   /**
    * Unknown properties are added to the directory, so later locate calls with the same name
    * return this instance. A known name returns the registered instance, even if its type differs
    * from the argument.
    */
   public Property<?> locateCached(Property<?> property) {
      if (property == null) {
         return null;
      }

      Property<?> real = locate(property.getName(), false);
      if (real == null) {
         real = property;
         properties.put(property.getName().toLowerCase(), property);
      }

      return real;
   }

   /**
    * Same as locateCached but never mutates the directory; an unknown property is returned as-is
    * and stays unregistered.
    */
   public Property<?> locateRegistered(Property<?> property) {
      if (property == null) {
         return null;
      }

      Property<?> real = locate(property.getName(), false);
      if (real == null) {
         real = property;
      }
      return real;
   }

   /**
    * Lookup runs in a fixed order: direct name first, then one legacy alias hop, then an optional
    * new Object-typed property. A null name becomes "" rather than throwing. A created property
    * keeps the caller's original casing but is stored under the lower-cased key, so "Foo" and
    * "foo" share one entry.
    */
   protected Property<?> locate(String name, boolean create) {
      String key = StringUtils.defaultString(name).toLowerCase();
      Property<?> p = properties.get(key);
      if (p == null) {
         // Aliases are consulted only when the direct name misses, so a real property registered
         // under a legacy name masks its alias.
         String aliasKey = legacyAliases.get(key);
         if (aliasKey != null) {
            key = aliasKey;
            p = properties.get(key);
         }
      }

      if (p == null && create) {
         p = new BasicProperty<Object>(name, Object.class);
         // When an alias matched, key now holds the alias target, so the created property is
         // stored under the new name, not the legacy one.
         properties.put(key, p);
      }

      return p;
   }

   @Override
   public Property<?> resolve(String id) { return locate(id); }

   /**
    * Returns true if the specified tag path contains a property with the name of a known legacy property that
    * has been remapped to something else.
    *
    * @param path the path to check
    * @return true if the path needs to be remapped and its property replaced.
    */
   public boolean isRemappedPath(TagPath path) {
      // Paths with no property are never reported as remapped, matching remapPath, which returns
      // them unchanged.
      String key = path != null && path.getProperty() != null ? path.getProperty().getName().toLowerCase() : null;
      if (key != null) {
         if (legacyAliases.containsKey(key) || remappers.containsKey(key)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Remaps the property in the specified tag path, if necessary. This can be called on any tag path, but should only
    * be done on paths representing properties.
    *
    * @param path the path to remap
    * @return a new tag path with its property replaced, or the original tag path if it didn't need to be remapped.
    */
   public TagPath remapPath(TagPath path) {
      if (path == null || path.getProperty() == null) {
         return path;
      }

      String key = path.getProperty().getName().toLowerCase();
      // Aliases take precedence over remappers registered for the same legacy name.
      if (legacyAliases.containsKey(key)) {
         // create a new path with the resolved property
         return new PropertyAlteredTagPath(path, locate(legacyAliases.get(key), true));
      }

      Function<TagPath, TagPath> mapper = remappers.get(key);
      if (mapper != null) {
         return mapper.apply(path);
      }

      return path;
   }
}
