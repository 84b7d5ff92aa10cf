/*
 * Declares typed property keys for runtime, browse and UDT bookkeeping values of tags, each a
 * BasicProperty built from a name string, a value class and sometimes a default, plus two sets
 * that group some of them with WellKnownTagProps entries. TagPropertyDirectory's constructor
 * passes this class to PropertyUtils.values and stores the result keyed by lowercase name, second
 * after WellKnownTagProps, so a name here replaces an earlier entry with the same lowercase name.
 * Lookups go by the name string, not the field name.
 */
package com.garvozo.ignition.common.tags.config.properties;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagStructureTree;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class RuntimeTagProps {
   public static final Property<String> Id = new BasicProperty<String>("id", String.class, "");
   public static final Property<QualityCode> ConfigurationQuality =
           new BasicProperty<QualityCode>("configurationQuality", QualityCode.class, QualityCode.Good);
   public static final Property<Boolean> ParentEnabled = new BasicProperty<Boolean>("parentEnabled", Boolean.class, true);
   /**
    * Registered under "cfgVersion", so a directory lookup of "cfgversion" finds this property,
    * while "configurationVersion" does not match it.
    */
   public static final Property<Long> ConfigurationVersion =
           new BasicProperty<Long>("cfgVersion", Long.class, 0L);
   public static final Property<Long> ChildrenConfigurationVersion =
           new BasicProperty<Long>("childrenCfgVersion", Long.class, 0L);
   /**
    * The name is "browseTypes" and the value class is the raw List, so element types are not
    * checked here; no default is passed, unlike the three-argument declarations.
    */
   public static final Property<List> TypeDefinitions = new BasicProperty<List>("browseTypes", List.class);
   public static final Property<Long> UdtVersion = new BasicProperty<Long>("udtVersion", Long.class, 0L);
   public static final Property<List> TypeManifest =
           new BasicProperty<List>("typeManifest", List.class);
   public static final Property<BrowseValue> Browse_Value =
           new BasicProperty<BrowseValue>("browseValue", BrowseValue.class);
   public static final Property<BrowseValue> Browse_Value_Legacy =
           new BasicProperty<BrowseValue>("browseValueLegacy", BrowseValue.class);
   public static final Property<NodeDescription> NodeDescription =
           new BasicProperty<NodeDescription>("nodeDescription", NodeDescription.class);
   public static final Property<TagStructureTree> TypeStructure =
           new BasicProperty<TagStructureTree>("typeStructure", TagStructureTree.class, null);
   public static final Property<TagPath> UdtRootPath =
           new BasicProperty<TagPath>("udtRootPath", TagPath.class, null);
   public static final Property<TagPath> TopLevelPath =
           new BasicProperty<TagPath>("topLevelPath", TagPath.class, null);
   public static final Property<ParameterModel> FullParameterModel =
           new BasicProperty<ParameterModel>("parameterModel", ParameterModel.class);
   public static final Property<UdtDefinitionInfo> DefinitionInfo =
           new BasicProperty<UdtDefinitionInfo>("definitionInfo", UdtDefinitionInfo.class);
   public static final Property<Integer> DependantCount =
           new BasicProperty<Integer>("dependantCount", Integer.class, 0);
   public static final Property<Collection> ModifiedProperties =
           new BasicProperty<Collection>("modifiedProperties", Collection.class);

   /**
    * Built with Sets.newHashSet, so this set is mutable, unlike VisualAttributes; it mixes the two
    * version properties and NodeDescription from this class with three WellKnownTagProps entries.
    */
   public static final Set<Property<?>> BROWSE_VALUE_PROPS = Sets.<Property<?>>newHashSet(
           ConfigurationVersion, ChildrenConfigurationVersion, WellKnownTagProps.Value,
           NodeDescription, WellKnownTagProps.TypeColor, WellKnownTagProps.TypeId
   );

   /**
    * Guava ImmutableSet of the two type-display properties, both also members of
    * BROWSE_VALUE_PROPS; it cannot be changed after class initialization.
    */
   public static final Set<Property<?>> VisualAttributes = ImmutableSet.<Property<?>>of(WellKnownTagProps.TypeColor,
           WellKnownTagProps.TypeId);

   /**
    * Declared after the sets and in neither of them; it passes an explicit null default, as
    * TypeStructure, UdtRootPath and TopLevelPath do.
    */
   public static final Property<Set> Attributes = new BasicProperty<Set>("attributes", Set.class, null);
}
