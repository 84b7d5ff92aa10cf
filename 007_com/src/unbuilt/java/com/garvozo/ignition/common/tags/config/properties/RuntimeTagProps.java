/*
 * Declares runtime-only tag properties as static constants, each with a name, a value class and,
 * for some, a default. Two sets group a few of them. BROWSE_VALUE_PROPS holds the two version
 * counters, the value, the node description and the type color, while VisualAttributes holds only
 * the type color. Static fields initialize in source order, so any field of this class named in a
 * set must be declared above it, or it would still be null.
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

/**
 * List of properties which could have a non-empty value on the wire message, but shouldn't be persisted.
 */
public class RuntimeTagProps {

    public static final Property<String> Id = new BasicProperty<>("id", String.class, "");
    /**
     * Configuration quality defaults to QualityCode.Good, and the parent-enabled flag defaults to
     * true.
     */
    public static final Property<QualityCode> ConfigurationQuality = new BasicProperty<>("configurationQuality", QualityCode.class, QualityCode.Good);
    public static final Property<Boolean> ParentEnabled = new BasicProperty<>("parentEnabled", Boolean.class, Boolean.TRUE);
    /**
     * Both configuration version counters start at 0L when unset.
     */
    public static final Property<Long> ConfigurationVersion = new BasicProperty<>("cfgVersion", Long.class, 0L);
    public static final Property<Long> ChildrenConfigurationVersion = new BasicProperty<>("childrenCfgVersion", Long.class, 0L);

    public static final Property<List> TypeDefinitions = new BasicProperty<>("browseTypes", List.class);

    /**
     * The UDT version defaults to 0L, like the configuration counters.
     */
    public static final Property<Long> UdtVersion = new BasicProperty<>("udtVersion", Long.class, 0L);

    public static final Property<List> TypeManifest = new BasicProperty<>("typeManifest", List.class);

    public static final Property<BrowseValue> Browse_Value = new BasicProperty<>("browseValue", BrowseValue.class);
    /**
     * The field has the same name as the imported type. NodeDescription.class here names the type,
     * while later uses of NodeDescription in expressions, such as in BROWSE_VALUE_PROPS, mean this
     * field.
     */
    public static final Property<NodeDescription> NodeDescription = new BasicProperty<>("nodeDescription", NodeDescription.class);

    /**
     * These three properties pass null explicitly as their default.
     */
    public static final Property<TagStructureTree> TypeStructure = new BasicProperty<>("typeStructure", TagStructureTree.class, null);

    public static final Property<TagPath> UdtRootPath = new BasicProperty<>("udtRootPath", TagPath.class, null);

    public static final Property<TagPath> TopLevelPath = new BasicProperty<>("topLevelPath", TagPath.class, null);

    public static final Property<ParameterModel> FullParameterModel = new BasicProperty<>("parameterModel", ParameterModel.class);

    public static final Property<UdtDefinitionInfo> DefinitionInfo = new BasicProperty<>("definitionInfo", UdtDefinitionInfo.class);

    //
    // This is a property that get filled in during UDT update operations on a per-response basis.
    //
    public static final Property<Integer> DependantCount = new BasicProperty<>("dependantCount", Integer.class, 0);

    /**
     * For use by UDTs only, tracks properties which have been changed as a part of a "browse delta" edit during an
     * active editing session.
     */
    public static final Property<Collection> ModifiedProperties = new BasicProperty<>("modifiedProperties", Collection.class);


    /** Properties that are included by all browse nodes... */
    public static final Set<Property<?>> BROWSE_VALUE_PROPS = Sets.newHashSet(
        ConfigurationVersion,
        ChildrenConfigurationVersion,
        WellKnownTagProps.Value,
        NodeDescription,
        WellKnownTagProps.TypeColor
    );


    /**
     * Built with ImmutableSet, so unlike the HashSet from Sets.newHashSet above, it rejects any
     * attempt to change it.
     */
    public static final Set<Property<?>> VisualAttributes = ImmutableSet.of(WellKnownTagProps.TypeColor);
}
