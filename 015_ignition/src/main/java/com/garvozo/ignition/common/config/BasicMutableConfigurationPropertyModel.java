package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The editable {@link ConfigurationPropertyModel}. Every edit raises the model version by one.
 * <p>
 * Classified properties are groups of properties, keyed by a classification (for example a
 * connection type), that apply under an independent property. A value of the independent property
 * is assigned a classification with {@link #addClassifiedValue(String, Property, Object)}; while the
 * independent property holds that value, the properties of the classification apply.
 */
public class BasicMutableConfigurationPropertyModel extends BasicConfigurationPropertyModel
    implements MutableConfigurationPropertyModel {

    private static final long serialVersionUID = 1L;

    /**
     * Classification, then independent property, to the properties of that classification.
     */
    private Map<String, Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>>> classifiedProperties =
        new HashMap<>();

    /**
     * Independent property, then a value of it, to the classification assigned to that value.
     */
    private final Map<BasicDescriptiveProperty<?>, Map<Object, String>> classifiedValues = new HashMap<>();

    public BasicMutableConfigurationPropertyModel() {
        super(0L);
    }

    public static BasicMutableConfigurationPropertyModel of() {
        return new BasicMutableConfigurationPropertyModel();
    }

    private void changed() {
        // Every mutator ends here, even when it changed nothing, such as removing a value that was
        // never classified, so the version can rise without any real edit.
        version++;
    }

    /**
     * A plain model that shares this model's properties and resources, so later edits of this
     * model show through it.
     */
    public BasicConfigurationPropertyModel getRawModel() {
        BasicConfigurationPropertyModel raw = new BasicConfigurationPropertyModel(version, properties);
        // The same resources map is handed over, not a copy, so later resource edits of this model
        // show through the raw model.
        raw.resources = resources;
        return raw;
    }

    /**
     * A copy of the current state; later edits of this model do not show through it.
     */
    @Override
    public ConfigurationPropertyModel getModelSnapshot() {
        BasicMutableConfigurationPropertyModel copy = new BasicMutableConfigurationPropertyModel();
        mergeTo(copy);
        // Set after mergeTo, so the snapshot carries this model's version whatever filling the
        // copy did to its own.
        copy.version = version;
        // The raw model shares only the copy's maps, which nothing else holds, so later edits of
        // this model cannot reach the snapshot.
        return copy.getRawModel();
    }

    /**
     * @return classification, then independent property, to the properties of that
     * classification.
     */
    public Map<String, Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>>> getClassifiedProperties() {
        // The live map is returned; changing it directly skips the linking of classified values
        // and the version count.
        return classifiedProperties;
    }

    /**
     * Restores the fields that are not carried by the properties themselves, after the model was
     * rebuilt from its serialized form.
     */
    public void setDeserializedFields(
        long modelVersion,
        Map<String, Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>>> classified
    ) {
        this.version = modelVersion;
        // Only the outer map is copied; the inner maps and lists stay shared with the caller. A
        // null map yields an empty one.
        this.classifiedProperties = classified == null ? new HashMap<>() : new HashMap<>(classified);
    }

    /**
     * Makes the dependants applicable while the owner holds the given value. Wrappers whose
     * property is not in the model yet are added with their own rank and flags.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addDependentProperties(InternalPropertyWrapper owner, Object key, Set<InternalPropertyWrapper> dependents) {
        // The owner is added before its lookup below, so ownerIp is found for a wrapper that was
        // not yet in the model.
        if (!contains(owner.getProp())) {
            addSerializableProperty(owner);
        }
        InternalProperty ownerIp = properties.get(owner.getProp());
        for (InternalPropertyWrapper dependent : dependents) {
            if (!contains(dependent.getProp())) {
                addSerializableProperty(dependent);
            }
            connectDependency(ownerIp, key, properties.get(dependent.getProp()));
        }
        // The version rises even when dependents is empty.
        changed();
    }

    @Override
    public void addProperties(Collection<Property<?>> props) {
        props.forEach(this::getOrCreateInternalProperty);
        changed();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void removeProperties(Collection<Property<?>> props) {
        for (Property<?> prop : props) {
            // Lookup goes by Property equality, so any property with the same name finds the
            // entry. Properties not in the model are skipped.
            InternalProperty removed = properties.remove(prop);
            if (removed == null) {
                continue;
            }
            if (removed.dependantProps != null) {
                // Cleared before the loop, so dropDependency below finds removed linked to nothing
                // and strips it from the dependencies of every remaining property.
                removed.dependantProps.clear();
            }
            for (InternalProperty<?> other : properties.values()) {
                if (other == null) {
                    continue;
                }
                if (other.dependantProps != null) {
                    // Empty value sets are left in place.
                    other.dependantProps.values().forEach(set -> set.remove(removed));
                }
                // The remaining property is the child here and the removed one the owner.
                dropDependency(other, removed);
            }
        }
        changed();
    }

    @Override
    public void addClassifiedProperties(String context, Property<?> independantProperty,
                                        Collection<Property<?>> classified) {
        BasicDescriptiveProperty<?> independent = descriptive(independantProperty);
        List<BasicDescriptiveProperty<?>> children = new ArrayList<>();
        classified.forEach(p -> children.add(descriptive(p)));
        // Links of values already classified under this context are rebuilt for the new list.
        unlinkClassification(context, independent);
        // The put sits between unlink and link: unlink must read the old list to know which links
        // to drop, and link must read the new one.
        classifiedProperties.computeIfAbsent(context, k -> new HashMap<>()).put(independent, children);
        linkClassification(context, independent);
        changed();
    }

    /**
     * Assigns a classification to one value of the independent property.
     *
     * @param context the value of the independent property, such as a connection name
     * @param independantProperty the property that decides which classification applies
     * @param value the classification, such as a connection type, whose properties apply while
     *              the independent property holds {@code context}
     */
    @Override
    public <T> void addClassifiedValue(String context, Property<T> independantProperty, T value) {
        BasicDescriptiveProperty<?> independent = descriptive(independantProperty);
        Map<Object, String> values = classifiedValues.computeIfAbsent(independent, k -> new HashMap<>());
        // Re-assigning a value first drops the links of its old classification. For example, with
        // "conn1" assigned "A", assigning "B" unlinks A's properties under "conn1" before B's are
        // linked. A null classification is stored as the string "null".
        String previous = values.put(context, String.valueOf(value));
        if (previous != null) {
            unlink(previous, independent, context);
        }
        // If the classification has no properties yet, nothing is linked now; a later
        // addClassifiedProperties links it through linkClassification.
        link(String.valueOf(value), independent, context);
        changed();
    }

    @Override
    public void removeClassifiedProperties(String context, Property<?> independantProperty) {
        BasicDescriptiveProperty<?> independent = descriptive(independantProperty);
        // Unlinked before the list is dropped, because unlink reads it. The value assignments
        // stay, so adding properties to this classification again relinks them.
        unlinkClassification(context, independent);
        Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>> byIndependent =
            classifiedProperties.get(context);
        if (byIndependent != null) {
            byIndependent.remove(independent);
            if (byIndependent.isEmpty()) {
                classifiedProperties.remove(context);
            }
        }
        changed();
    }

    /**
     * Removes the classification of one value of the independent property.
     *
     * @param context the value of the independent property
     * @param independantProperty the property that decides which classification applies
     * @param value the classification assigned to that value
     */
    @Override
    public <T> void removeClassifiedValue(String context, Property<T> independantProperty, T value) {
        BasicDescriptiveProperty<?> independent = descriptive(independantProperty);
        Map<Object, String> values = classifiedValues.get(independent);
        // The entry is removed only while the value is still assigned this classification; if it
        // was re-assigned, nothing is unlinked.
        if (values != null && values.remove(context, String.valueOf(value))) {
            unlink(String.valueOf(value), independent, context);
            if (values.isEmpty()) {
                classifiedValues.remove(independent);
            }
        }
        changed();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addResourceValue(String resType, T... resValues) {
        // Values are added to any existing set; the LinkedHashSet keeps first-insertion order and
        // drops duplicates.
        resources.computeIfAbsent(resType, k -> new LinkedHashSet<>()).addAll(Arrays.asList(resValues));
        changed();
    }

    @Override
    public <T> void setResourceValues(String resType, Collection<T> resValues) {
        // The existing set is replaced by a fresh copy, so later changes to the caller's
        // collection do not show here.
        resources.put(resType, new LinkedHashSet<>(resValues));
        changed();
    }

    @Override
    public <T> void addDependantProperties(Property<T> parent, Collection<T> parentValues,
                                           Collection<Property<?>> dependants) {
        InternalProperty<T> owner = getOrCreateInternalProperty(parent);
        for (Property<?> dependant : dependants) {
            InternalProperty<?> child = getOrCreateInternalProperty(dependant);
            for (T value : parentValues) {
                // An empty parentValues still creates both properties but links nothing.
                connectDependency(owner, value, child);
            }
        }
        changed();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void removeDependantProperties(Property<T> parent, T parentValue) {
        InternalProperty owner = properties.get(parent);
        if (owner != null && owner.dependantProps != null) {
            // The whole set for this value goes; dropDependency keeps the owner in a child's
            // dependencies while the child is still listed under another value.
            Set<InternalProperty<?>> removed = (Set<InternalProperty<?>>) owner.dependantProps.remove(parentValue);
            if (removed != null) {
                removed.forEach(child -> dropDependency(child, owner));
            }
        }
        changed();
    }

    /**
     * A null list clears the explicit allowed values, so they are again inferred from the type.
     */
    @Override
    public <T> void setAllowedValues(Property<T> property, List<T> values) {
        InternalProperty<T> ip = getOrCreateInternalProperty(property);
        if (values == null) {
            ip.values = null;
        } else {
            ip.setAllowedValues(values);
        }
        changed();
    }

    @Override
    public <T> void setResourceValueSource(Property<T> property, String type) {
        getOrCreateInternalProperty(property).setResourceValueSource(type);
        changed();
    }

    @Override
    public <T> void registerAllowedValues(Property<T> property, List<T> paramValues) {
        getOrCreateInternalProperty(property).registerAllowedValues(paramValues);
        changed();
    }

    @Override
    public void setAllowCustomValue(Property<?> property, boolean allowCustomValue) {
        getOrCreateInternalProperty(property).setCustomizable(allowCustomValue);
        changed();
    }

    @Override
    public void markImmutable(Property<?> property) {
        getOrCreateInternalProperty(property).markImmutable();
        changed();
    }

    @Override
    public void markExcludeInherited(Property<?> property) {
        getOrCreateInternalProperty(property).markExcludeFromUdts();
        changed();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BasicDescriptiveProperty<?> descriptive(Property<?> property) {
        // Other Property kinds are wrapped; the maps here are keyed by Property equality, so a
        // wrapper finds the entry of the original with the same name.
        return property instanceof BasicDescriptiveProperty<?> d ? d : new BasicDescriptiveProperty(property);
    }

    /**
     * Removes owner from the dependencies of child once owner no longer lists child under any
     * value; a child left without dependencies becomes a top-level property again.
     */
    private void dropDependency(InternalProperty<?> child, InternalProperty<?> owner) {
        if (child.dependencies == null) {
            return;
        }
        // Every value of the owner is checked: a child listed under two values keeps the
        // dependency until both links are gone.
        boolean stillLinked = owner.dependantProps != null
            && owner.dependantProps.values().stream().anyMatch(set -> set.contains(child));
        if (!stillLinked) {
            child.dependencies.remove(owner);
            if (child.dependencies.isEmpty()) {
                child.dependencies = null;
            }
        }
    }

    private void linkClassification(String classification, BasicDescriptiveProperty<?> independent) {
        Map<Object, String> values = classifiedValues.get(independent);
        if (values != null) {
            values.forEach((value, c) -> {
                // Only values assigned this classification are linked.
                if (c.equals(classification)) {
                    link(classification, independent, value);
                }
            });
        }
    }

    private void unlinkClassification(String classification, BasicDescriptiveProperty<?> independent) {
        Map<Object, String> values = classifiedValues.get(independent);
        if (values != null) {
            values.forEach((value, c) -> {
                if (c.equals(classification)) {
                    unlink(classification, independent, value);
                }
            });
        }
    }

    private List<BasicDescriptiveProperty<?>> classified(String classification, BasicDescriptiveProperty<?> independent) {
        Map<BasicDescriptiveProperty<?>, List<BasicDescriptiveProperty<?>>> byIndependent =
            classifiedProperties.get(classification);
        List<BasicDescriptiveProperty<?>> children = byIndependent == null ? null : byIndependent.get(independent);
        // A missing classification or independent property gives an empty list, so callers need no
        // null check.
        return children == null ? List.of() : children;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void link(String classification, BasicDescriptiveProperty<?> independent, Object value) {
        List<BasicDescriptiveProperty<?>> children = classified(classification, independent);
        // Returning before getOrCreate means a classified value with no properties never adds the
        // independent property to the model.
        if (children.isEmpty()) {
            return;
        }
        InternalProperty owner = getOrCreateInternalProperty(independent);
        for (BasicDescriptiveProperty<?> child : children) {
            connectDependency(owner, value, getOrCreateInternalProperty(child));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void unlink(String classification, BasicDescriptiveProperty<?> independent, Object value) {
        InternalProperty owner = properties.get(independent);
        if (owner == null || owner.dependantProps == null) {
            return;
        }
        Set<InternalProperty<?>> linked = (Set<InternalProperty<?>>) owner.dependantProps.get(value);
        if (linked == null) {
            return;
        }
        // Only this classification's children are removed; other dependants linked under the same
        // value, for example through addDependantProperties, stay.
        for (BasicDescriptiveProperty<?> child : classified(classification, independent)) {
            InternalProperty<?> childIp = properties.get(child);
            if (childIp != null && linked.remove(childIp)) {
                dropDependency(childIp, owner);
            }
        }
        // An emptied value entry is dropped, so unlinking leaves no empty sets behind.
        if (linked.isEmpty()) {
            owner.dependantProps.remove(value);
        }
    }
}
