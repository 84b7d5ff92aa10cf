package com.garvozo.ignition.common.config;

import com.jidesoft.comparator.AlphanumComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * The basic configuration property model.
 */
public class BasicConfigurationPropertyModel implements ConfigurationPropertyModel {
    private static final long serialVersionUID = 1L;
    /**
     * Rank source for properties created without an explicit rank; ranks start at 1 and grow in
     * creation order, so the first property created sorts first.
     */
    private final AtomicInteger rankCount = new AtomicInteger(0);
    /**
     * A key may map to null; callers treat a null value as a property with no rules: always
     * applicable, ranked Integer.MAX_VALUE and sorted by name.
     */
    Map<Property<?>, InternalProperty> properties = new HashMap<>();
    /**
     * Resource type id to its set of values; ResourceValueSource reads allowed values from here
     * each time they are asked for, so changes show up without re-registering.
     */
    protected Map<String, Set> resources = new HashMap<>();
    long version;

    /**
     * Instantiates a new basic configuration property model.
     *
     * @param version the version
     */
    public BasicConfigurationPropertyModel(long version) {
        this.version = version;
    }

    /**
     * Instantiates a new basic configuration property model.
     *
     * @param propertySet the property set
     */
    public BasicConfigurationPropertyModel(PropertySet propertySet) {
        // Each property gets a rank from its position in the set's iteration order, and version
        // stays 0.
        propertySet.getProperties().forEach(this::getOrCreateInternalProperty);
    }

    /**
     * Instantiates a new basic configuration property model.
     *
     * @param version    the version
     * @param properties the properties
     */
    protected BasicConfigurationPropertyModel(long version, Map<Property<?>, InternalProperty> properties) {
        this.version = version;
        this.properties = properties;
    }

    /** {@inheritDoc} */
    @Override
    public long getCurrentModelVersion() {
        return version;
    }

    /**
     * Gets or create internal property.
     *
     * @param <T>  the generic type
     * @param prop the prop
     * @return the or create internal property
     */
    protected <T> InternalProperty<T> getOrCreateInternalProperty(Property<T> prop) {
        // Idempotent: a property already in the map keeps its existing rank and settings, and only
        // a first sight consumes a rank number.
        return properties.computeIfAbsent(prop, k -> new InternalProperty<T>(prop));
    }

    /** {@inheritDoc} */
    @Override
    public List<Property<?>> getApplicableProperties(PropertySet config, boolean isUdtMember) {
        // A set, so a property reached by more than one dependency path is listed once.
        Set<RankedProperty> ret = new HashSet<>();
        // Shared across all roots so a property is expanded at most once, which also stops cycles
        // in the dependency graph from recursing forever.
        Set<InternalProperty<?>> visited = new HashSet<>();
        for (Map.Entry<Property<?>, InternalProperty> e : properties.entrySet()) {
            if (e.getValue() == null) {
                ret.add(new DefaultRankedProperty(e.getKey()));
            } else if (!e.getValue().isDependant()) {
                // Walk the dependency tree starting from properties that depend on nothing else
                e.getValue().getEditableProperties(config, ret, visited, isUdtMember);
            }
        }
        // Model properties come first in rank order; properties with equal rank have no fixed
        // relative order because the source is a HashSet.
        List<Property<?>> retList = ret.stream()
                   .sorted(this::compareRankedProperties)
                   .map(RankedProperty::getProperty)
                   .collect(Collectors.toCollection(ArrayList::new));
        AlphanumComparator comp = new AlphanumComparator();
        // Properties present in the config but unknown to the model are appended after all model
        // properties, in natural order so that "a2" comes before "a10".
        config.getProperties().stream()
              .filter(prop -> !isModelProperty(prop))
              .sorted((a,b) -> comp.compare(a.getName(), b.getName()))
              .forEach(retList::add);
        return retList;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isApplicable(PropertySet config, Property<?> property) {
        // A property outside the model is never applicable, while one mapped to null always is.
        if (!properties.containsKey(property)) {
            return false;
        }
        InternalProperty<?> ipm = properties.get(property);
        if (ipm == null) {
            return true;
        }
        return ipm.isApplicable(config);
    }

    /** {@inheritDoc} */
    @Override
    public Set<Property<?>> getAffectedProperties(Property<?> property) {
        Set<InternalProperty<?>> ret = new HashSet<>();
        InternalProperty<?> m = properties.get(property);
        if (m != null) {
            // Only direct dependants across all values are collected; their own dependants are not
            // followed.
            m.getDependantProperties(ret);
        }
        return ret.stream().map(InternalProperty::getProperty).collect(Collectors.toSet());
    }

    /**
     * Gets the dependency map.
     *
     * @param prop the prop
     * @return the dependency map
     */
    public Map<?, Set<InternalPropertyWrapper>> getDependencyMap(Property<?> prop) {
        InternalProperty<?> ipm = properties.get(prop);
        // A property mapped to null, or not in the model, has no dependants.
        return ipm == null ? Collections.emptyMap() : ipm.getDependencyMap();
    }

    /**
     * Gets the serializable property.
     *
     * @param prop the prop
     * @return the serializable property
     */
    public @Nullable InternalPropertyWrapper getSerializableProperty(Property<?> prop) {
        InternalProperty<?> ip = properties.get(prop);
        // This form omits excludeFromUdt and the allowed values, unlike getSerializableProperties.
        return ip == null ?
                null :
                    InternalPropertyWrapper.newBuilder()
                        .setRank(ip.rank)
                        .setProp(ip.property)
                        .setClassification(ip.classification)
                        .setImmutable(ip.immutable)
                        .setCustomizable(ip.customizable)
                    .build();
    }

    /**
     * Adds the serializable property.
     *
     * @param pw the pw
     */
    public void addSerializableProperty(InternalPropertyWrapper pw) {
        // An existing entry keeps its rank, flags and classification; only its allowed values may
        // be replaced.
        if (properties.containsKey(pw.getProp())) {
            //then these are definitely two equal properties, but we need to check their allowed values
            InternalProperty<?> original = properties.get(pw.getProp());
            InternalProperty<?> ip = toInternalProperty(pw);

            // A property with no allowed values compares as an empty list, so an enum or Boolean
            // property yields its constants here even with no explicit list.
            Collection<?> originalValues = original.getAllowedValues().orElse(List.of());
            Collection<?> ipValues = ip.getAllowedValues().orElse(List.of());

            //sort copies of the original collections just so we can effectively compare them.
            List<?> originalValuesList = originalValues.stream().sorted().toList();
            // Sorting requires Comparable elements; values that are not mutually comparable throw
            // ClassCastException. The sorted copy, not the incoming order, is what gets stored.
            List ipValuesList = ipValues.stream().sorted().collect(Collectors.toCollection(ArrayList::new));

            //compare the copies. if they are different, update the original with the values from the new property.
            if (!originalValuesList.equals(ipValuesList)) {
                // Replaces any resource value source with a fixed list, although classification
                // stays as it was.
                original.setAllowedValues(ipValuesList);
            }
        } else {
            InternalProperty<?> ip = toInternalProperty(pw);
            properties.put(pw.prop, ip);
        }
    }

    /**
     * To internal property.
     *
     * @param <T> the generic type
     * @param pw the pw
     * @return the internal property
     */
    protected <T> InternalProperty<T> toInternalProperty(InternalPropertyWrapper pw) {
        @SuppressWarnings("unchecked")
        InternalProperty<T> ip = new InternalProperty<T>((Property<T>) pw.getProp(), pw.getRank());
        ip.setCustomizable(pw.isCustomizable());
        if (pw.immutable) {
            ip.markImmutable();
        }
        if (pw.excludeFromUdt) {
            ip.markExcludeFromUdts();
        }
        // A blank classification means no resource source; a non-blank one replaces values, but
        // allowedListValues set below then overrides it again.
        if (StringUtils.isNotBlank(pw.classification)) {
            ip.setResourceValueSource(pw.classification);
        }
        if (pw.allowedListValues != null) {
            @SuppressWarnings("unchecked")
            List<T> castedList = (List<T>) pw.allowedListValues;
            ip.setAllowedValues(castedList);
        }
        return ip;
    }

    /**
     * Gets the serializable properties.
     *
     * @return the serializable properties
     */
    public List<InternalPropertyWrapper> getSerializableProperties() {
        return properties
                .entrySet()
                .stream()
                .map(e -> {
                    InternalProperty<?> ip = e.getValue();
                    if (ip == null) {
                        return InternalPropertyWrapper.newBuilder()
                            .setRank(Integer.MAX_VALUE)
                            .setProp(e.getKey())
                            .setClassification("")
                            .build();
                    }
                    InternalPropertyWrapper.Builder builder = InternalPropertyWrapper.newBuilder()
                        .setRank(ip.rank)
                        .setProp(ip.property)
                        .setClassification(ip.classification)
                        .setImmutable(ip.immutable)
                        .setExcludeFromUdt(ip.excludeFromUdts)
                        .setCustomizable(ip.customizable);
                    // Copies whatever the value source yields now, so a resource-backed property
                    // is written out as a fixed list of its current values.
                    if (ip.values != null) {
                        builder.setAllowedListValues(ip.values.get().stream().toList());
                    }
                    return builder.build();
                })
                .sorted((ip1, ip2) -> Integer.compare(ip1.rank, ip2.rank))
                .toList();
    }

    /** {@inheritDoc} */
    @Override
    public <T> Optional<Collection<T>> getAllowedValues(Property<T> p) {
        @SuppressWarnings("unchecked")
        InternalProperty<T> m = (InternalProperty<T>) properties.get(p);
        return (m == null) ? Optional.empty() : m.getAllowedValues();
    }

    /** {@inheritDoc} */
    @Override
    public Property<?> resolve(String id) {
        // Case-insensitive linear scan; with names that differ only in case, which one wins
        // depends on HashMap order. Returns null when nothing matches.
        for (Property<?> p : properties.keySet()) {
            if (p.getName().equalsIgnoreCase(id)) {
                return p;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean contains(Property<?> property) {
        return properties.containsKey(property);
    }

    /** {@inheritDoc} */
    @Override
    public Set<Property<?>> getModelProperties() {
        // Returns the live key set, so changes to the model show through and removals from it
        // change the model.
        return properties.keySet();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isModelProperty(Property<?> property) {
        return properties.containsKey(property);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCustomizable(Property<?> property) {
        InternalProperty<?> m = properties.get(property);
        if (m == null) {
            return false;
        }
        return m.isCustomizable();
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public void mergeTo(MutableConfigurationPropertyModel target) {
        List<Property<?>> props = new ArrayList<>();
        // Properties are added to the target in rank order before dependencies and values, so the
        // target already knows every property that those later calls name.
        this.properties.entrySet().stream()
           .map(e -> e.getValue() == null ? new DefaultRankedProperty(e.getKey()) : (RankedProperty) e.getValue())
           .sorted(this::compareRankedProperties)
           .map(RankedProperty::getProperty)
           .forEach((prop) -> props.add(prop));
        target.addProperties(props);
        for (InternalProperty<?> mo : this.properties.values()) {
            if (mo != null) {
                mo.mergeTo(target);
            }
        }
        for (Map.Entry<String, Set> e : this.resources.entrySet()) {
            // Resource sets are passed as arrays; their element order is the set's iteration
            // order.
            target.addResourceValue(e.getKey(), e.getValue().toArray());
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsAll(ConfigurationPropertyModel target) {
        final Set<Property<?>> allProps = this.getModelProperties();
        final Set<Property<?>> targetProps = target.getModelProperties();

        // Same size plus every property contained means the two key sets are equal.
        if (allProps.size() != targetProps.size()) {
            return false;
        }
        return allProps.stream().allMatch(prop -> {
            if (!target.contains(prop)) {
                return false;
            }

            final Collection<?> allowed = getAllowedValues(prop).orElse(Collections.emptyList());
            final Collection<?> targetAllowed = target.getAllowedValues(prop).orElse(Collections.emptyList());

            if (allowed.size() != targetAllowed.size()) {
                return false;
            }

            // Allowed values are compared in iteration order, so equal sets kept in different
            // orders, such as dependant-key HashSets, may compare unequal.
            final Iterator<?> targetIter = targetAllowed.iterator();
            return allowed.stream().allMatch(item -> {
                Object targetItem = targetIter.next();
                return Objects.equals(item, targetItem);
            });
        });
    }

    /**
     * Connect dependency.
     *
     * @param <T>   the generic type
     * @param owner the owner
     * @param value the value
     * @param child the child
     */
    protected <T> void connectDependency(InternalProperty<T> owner, T value, InternalProperty<?> child) {
        // Both directions are recorded: the owner for walking down to its dependants, the child
        // for isApplicable checks that walk back up.
        owner.addDependantProperty(value, child);
        child.dependentOn(owner);
    }

    /**
     * The internal property.
     *
     * @param <T> the generic property type
     */
    protected class InternalProperty<T> implements Serializable, RankedProperty {
        private static final long serialVersionUID = 8747577598789883047L;
        /**
         * Position in display ordering; lower ranks sort first.
         */
        int rank;
        Property<T> property;
        /**
         * Maps a value of this property to the properties that become relevant when the config
         * holds that value; stays null until the first dependant is added.
         */
        Map<T, Set<InternalProperty<?>>> dependantProps;
        /**
         * Null means this property depends on nothing and is a root of the dependency walk.
         */
        Set<InternalProperty<?>> dependencies;
        /**
         * Null means allowed values are inferred from the type or from dependant keys in
         * getAllowedValues.
         */
        InternalProperty<T>.ValueSource values;
        String classification;
        boolean immutable, customizable, excludeFromUdts;

        public InternalProperty(Property<T> prop) {
            values = null;
            classification = "";
            immutable = false;
            customizable = true;
            excludeFromUdts = false;
            rank = rankCount.incrementAndGet();
            property = prop;
        }

        /**
         * Instantiates a new internal property.
         *
         * @param prop the prop
         * @param rank the rank
         */
        private InternalProperty(Property<T> prop, int rank) {
            values = null;
            classification = "";
            immutable = false;
            customizable = true;
            this.rank = rank;
            property = prop;
        }

        public Property<T> getProperty() {
            return property;
        }

        /** {@inheritDoc} */
        @Override
        public int getRank() {
            return rank;
        }

        /**
         * Checks if is immutable.
         *
         * @return true, if is immutable
         */
        public boolean isImmutable() {
            return immutable;
        }

        /**
         * Mark immutable.
         */
        public void markImmutable() {
            this.immutable = true;
        }

        /**
         * Mark exclude from UDTs.
         */
        public void markExcludeFromUdts() {
            this.excludeFromUdts = true;
        }

        /**
         * Sets the customizable.
         *
         * @param customizable whether the property is customizable (meaning that if it has a set of allowed values, the user can enter a custom value)
         */
        public void setCustomizable(boolean customizable) {
            this.customizable = customizable;
        }

        /**
         * Checks if the property is customizable.
         *
         * @return true, if the property is customizable
         */
        public boolean isCustomizable() {
            return this.customizable;
        }

        /**
         * Dependent on.
         *
         * @param p the p
         */
        public void dependentOn(InternalProperty<?> p) {
            if (dependencies == null) {
                dependencies = new HashSet<>();
            }
            dependencies.add(p);
        }

        /**
         * Checks if is dependant.
         *
         * @return true, if is dependant
         */
        public boolean isDependant() {
            // True once any owner is registered; there is no way to clear it.
            return dependencies != null;
        }

        /**
         * @param target the target
         */
        @SuppressWarnings("unchecked")
        protected void mergeTo(MutableConfigurationPropertyModel target) {
            if (dependantProps != null) {
                for (Map.Entry<T, Set<InternalProperty<?>>> e : dependantProps.entrySet()) {
                    // The dependant property lists are built from HashSets, so their order is not
                    // fixed.
                    target.addDependantProperties(property, e.getKey(), e.getValue().stream().map(InternalProperty::getProperty).collect(Collectors.toList()));
                }
            }
            if (values != null) {
                this.values.mergeTo(target);
            }
            if (this.immutable) {
                target.markImmutable(property);
            }
            if (this.excludeFromUdts) {
                target.markExcludeInherited(property);
            }

            // Always sent, even when the value is the default true.
            target.setAllowCustomValue(property, customizable);
        }

        /**
         * Gets the allowed values.
         *
         * @return the allowed values
         */
        @SuppressWarnings("unchecked")
        public Optional<Collection<T>> getAllowedValues() {
            // Priority: explicit or resource source, then enum constants, then true/false for
            // Boolean, then the values that have dependants registered.
            if (values != null) {
                return Optional.of(values.get());
            } else if (property.getType().isEnum()) {
                return Optional.of(Arrays.asList(property.getType().getEnumConstants()));
            } else if (property.getType() == Boolean.class) {
                return Optional.of((Collection<T>) Arrays.asList(Boolean.TRUE, Boolean.FALSE));
            } else if (dependantProps != null) {
                // Returns the live key set of the dependency map rather than a copy.
                return Optional.of(dependantProps.keySet());
            } else {
                return Optional.empty();
            }
        }

        /**
         * Sets the allowed values.
         *
         * @param values the new allowed values
         */
        public void setAllowedValues(List<T> values) {
            // The list is kept as given rather than copied, so later changes by the caller show
            // through.
            this.values = new ListValueSource(values);
        }

        /**
         * Register allowed values.
         *
         * @param values the values
         */
        public void registerAllowedValues(List<T> values) {
            // A resource source is discarded here and replaced by an empty list, which then gets
            // the new values appended.
            if (this.values == null || !(this.values instanceof BasicConfigurationPropertyModel.InternalProperty.ListValueSource)) {
                this.values = new ListValueSource();
            }
            ListValueSource vs = (ListValueSource) this.values;
            // Appends without duplicates and keeps first-seen order; registering [a,b] and then
            // [b,c] gives [a,b,c].
            vs.add(values);
        }

        /**
         * Sets the resource value source.
         *
         * @param id the new resource value source
         */
        public void setResourceValueSource(String id) {
            classification = id;
            // Replaces any list source; values then track the model's resources map.
            values = new ResourceValueSource(id);
        }

        /**
         * @param config     the config
         * @param retValues  the ret values
         * @param visited    the visited
         * @param isUdtMember the is udt member
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        public void getEditableProperties(PropertySet config, Set<RankedProperty> retValues, Set<InternalProperty<?>> visited, boolean isUdtMember) {
            if (visited.contains(this)) {
                return;
            }
            visited.add(this);
            // Immutable properties and, for UDT members, excluded ones are left out of the result,
            // but their dependants are still walked.
            if (!isImmutable() && (!isUdtMember || !excludeFromUdts)) {
                retValues.add((RankedProperty)this);
            }
            // Only the branch for the config's current value, or the default when unset, is
            // followed; dependants under other values are skipped.
            Set<InternalProperty<?>> m = dependantProps == null ? null : dependantProps.get(config.getOrDefault(property));
            if (m != null) {
                m.forEach(ip -> ip.getEditableProperties(config, retValues, visited, isUdtMember));
            }
        }

        /**
         * @param retVal the ret val
         */
        public void getDependantProperties(Set<InternalProperty<?>> retVal) {
            if (dependantProps != null) {
                dependantProps.values().forEach(retVal::addAll);
            }
        }

        /**
         * Gets the dependency map.
         *
         * @return the dependency map
         */
        public Map<T, Set<InternalPropertyWrapper>> getDependencyMap() {
            Map<T, Set<InternalPropertyWrapper>> dependencyMap = new HashMap<>();
            if (dependantProps != null) {
                for (Map.Entry<T, Set<InternalProperty<?>>> entry : dependantProps.entrySet()) {
                    Set<InternalPropertyWrapper> propSet = new HashSet<>();
                    for (InternalProperty<?> ip : entry.getValue()) {
                        InternalPropertyWrapper.Builder builder = InternalPropertyWrapper.newBuilder()
                                .setRank(ip.rank)
                                .setProp(ip.property)
                                .setClassification(ip.classification)
                                .setImmutable(ip.immutable)
                                .setExcludeFromUdt(ip.excludeFromUdts)
                                .setCustomizable(ip.customizable);
                        // Only list sources carry values into the wrapper; resource-backed
                        // dependants keep just their classification.
                        if (ip.values != null && ListValueSource.class.isAssignableFrom(ip.values.getClass())) {
                            @SuppressWarnings("unchecked")
                            InternalProperty<T>.ListValueSource lv = (ListValueSource) ip.values;
                            builder.setAllowedListValues(lv.values);
                        }
                        propSet.add(builder.build());
                    }
                    dependencyMap.put(entry.getKey(), propSet);
                }
            }
            return dependencyMap;
        }

        /**
         * Adds the dependant property.
         *
         * @param value    the value
         * @param property the property
         */
        public void addDependantProperty(T value, InternalProperty<?> property) {
            if (dependantProps == null) {
                dependantProps = new HashMap<>();
            }
            // The same property is stored once per value, but it may appear under several values.
            dependantProps.computeIfAbsent(value, k -> new HashSet<>()).add(property);
        }

        /**
         * Removes the dependant properties.
         *
         * @param value the value
         */
        public void removeDependantProperties(T value) {
            if (dependantProps != null) {
                dependantProps.remove(value);
            }
        }

        /**
         * Checks if is applicable.
         *
         * @param config the config
         * @return true, if is applicable
         */
        public boolean isApplicable(PropertySet config) {
            if (dependencies != null) {
                for (InternalProperty<?> ip : dependencies) {
                    // Applicable if any owner is itself applicable and the owner's current value
                    // selects this property. The check recurses up to the roots.
                    if (ip.isChildApplicable(config, this)) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * Checks if is child applicable.
         *
         * @param config the config
         * @param prop   the prop
         * @return true, if is child applicable
         */
        protected boolean isChildApplicable(PropertySet config, InternalProperty<?> prop) {
            // Only called by a registered dependency of prop, and that dependency always has
            // dependantProps, so this is not null there.
            Set<InternalProperty<?>> set = dependantProps.get(config.getOrDefault(property));
            if (set != null && set.contains(prop)) {
                return isApplicable(config);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Used only for diagnostics; the output does not include rank or allowed values.
            return String.format("prop=%s, immutable=%s", property, immutable);
        }

        /**
         * The Class ValueSource.
         */
        protected abstract class ValueSource implements Serializable {

            /**
             * @return the values
             */
            abstract Collection<T> get();

            /**
             * @param mpm the mpm
             */
            abstract void mergeTo(MutableConfigurationPropertyModel mpm);
        }

        /**
         * The Class ListValueSource.
         */
        protected class ListValueSource extends ValueSource {
            List<T> values;

            /**
             * Instantiates a new list value source.
             *
             * @param values the values
             */
            public ListValueSource(List<T> values) {
                this.values = values;
            }

            /**
             * Instantiates a new list value source.
             */
            public ListValueSource() {
                this.values = new ArrayList<>();
            }

            /** {@inheritDoc} */
            @Override
            List<T> get() {
                return values;
            }

            /**
             * @param newValues the new values
             */
            public void add(List<T> newValues) {
                for (T v : newValues) {
                    if (!this.values.contains(v)) {
                        this.values.add(v);
                    }
                }
            }

            /** {@inheritDoc} */
            @SuppressWarnings("unchecked")
            @Override
            void mergeTo(MutableConfigurationPropertyModel target) {
                target.registerAllowedValues(property, this.values);
            }
        }

        /**
         * The Class ResourceValueSource.
         */
        protected class ResourceValueSource extends ValueSource {
            String resourceType;

            /**
             * Instantiates a new resource value source.
             *
             * @param type the type
             */
            public ResourceValueSource(String type) {
                this.resourceType = type;
            }

            /** {@inheritDoc} */
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            Collection<T> get() {
                // Returns a new list on each call; a missing resource type gives an empty list
                // rather than an empty Optional.
                List<T> ret = new ArrayList<>();
                Set v =  getResourceValues(resourceType);
                if (v != null) {
                    for (Object o : v) {
                        ret.add((T)o);
                    }
                }
                return ret;
            }

            /**
             * Merge to.
             *
             * @param model the model
             */
            @Override
            @SuppressWarnings("unchecked")
            void mergeTo(MutableConfigurationPropertyModel model) {
                // Passes only the type id, so the target resolves the values from its own
                // resources.
                model.setResourceValueSource(property, resourceType);
            }
        }
    }

    /**
     * The Interface RankedProperty.
     */
    protected interface RankedProperty {

        /**
         * Gets the rank.
         *
         * @return the rank
         */
        int getRank();

        /**
         * Gets the property.
         *
         * @return the property
         */
        Property<?> getProperty();
    }

    /**
     * Compare ranked properties.
     *
     * @param a the a
     * @param b the b
     * @return the int
     */
    protected int compareRankedProperties(RankedProperty a, RankedProperty b) {
        // Only two default-ranked entries compare by name, so unranked properties list
        // alphabetically after all ranked ones. Ranked properties with equal rank compare as
        // equal.
        if ((a.getRank() == b.getRank()) && (a.getRank() == Integer.MAX_VALUE)) {
            return a.getProperty().getName().compareTo(b.getProperty().getName());
        } else {
            return Integer.compare(a.getRank(), b.getRank());
        }
    }

    /**
     * The Class DefaultRankedProperty.
     */
    protected class DefaultRankedProperty implements RankedProperty {
        Property<?> property;

        /**
         * Instantiates a new default ranked property.
         *
         * @param property the property
         */
        public DefaultRankedProperty(Property<?> property) {
            this.property = property;
        }

        /** {@inheritDoc} */
        @Override
        public int getRank() {
            // Sorts after every rank that rankCount can give out in practice.
            return Integer.MAX_VALUE;
        }

        /** {@inheritDoc} */
        @Override
        public Property<?> getProperty() {
            return property;
        }
    }

    /**
     * The internal property wrapper.
     *
     */
    public static class InternalPropertyWrapper {
        int rank;
        Property<?> prop;
        String classification;
        boolean immutable;
        boolean excludeFromUdt;
        boolean customizable;
        List<?> allowedListValues;

        /**
         * Instantiates a new internal property wrapper.
         */
        private InternalPropertyWrapper() {
            super();
        }

        /**
         * Gets the rank.
         *
         * @return the rank
         */
        public int getRank() {
            return rank;
        }

        /**
         * Gets the prop.
         *
         * @return the prop
         */
        public Property<?> getProp() {
            return prop;
        }

        /**
         * Gets the classification.
         *
         * @return the classification
         */
        public String getClassification() {
            return classification;
        }

        /**
         * Checks if is immutable.
         *
         * @return true, if is immutable
         */
        public boolean isImmutable() {
            return immutable;
        }

        /**
         * Checks if is exclude from udt.
         *
         * @return true, if is exclude from udt
         */
        public boolean isExcludeFromUdt() {
            return excludeFromUdt;
        }

        /**
         * Checks if property is customizable.
         *
         * @return true, if property is customizable
         */
        public boolean isCustomizable() {
            return customizable;
        }

        /**
         * @return the allowed list values
         */
        public List<?> getAllowedListValues() {
            return allowedListValues;
        }

        /**
         * The Class Builder.
         */
        public static class Builder {
            /**
             * build returns this same instance, so a Builder must not be reused after build or
             * earlier results will change.
             */
            InternalPropertyWrapper wrapper = new InternalPropertyWrapper();

            /**
             * Sets the rank.
             *
             * @param rank the rank
             * @return the builder
             */
            public Builder setRank(int rank) {
                wrapper.rank = rank;
                return this;
            }

            /**
             * Sets the prop.
             *
             * @param prop the prop
             * @return the builder
             */
            public Builder setProp(Property<?> prop) {
                wrapper.prop = prop;
                return this;
            }

            /**
             * Sets the classification.
             *
             * @param classification the classification
             * @return the builder
             */
            public Builder setClassification(String classification) {
                wrapper.classification = classification;
                return this;
            }

            /**
             * Sets the immutable.
             *
             * @param immutable the immutable
             * @return the builder
             */
            public Builder setImmutable(boolean immutable) {
                wrapper.immutable = immutable;
                return this;
            }

            /**
             * Sets the exclude from udt.
             *
             * @param excludeFromUdt the exclude from udt
             * @return the builder
             */
            public Builder setExcludeFromUdt(boolean excludeFromUdt) {
                wrapper.excludeFromUdt = excludeFromUdt;
                return this;
            }

            /**
             * Sets the customizable.
             *
             * @param customizable the customizable
             * @return the builder
             */
            public Builder setCustomizable(boolean customizable) {
                wrapper.customizable = customizable;
                return this;
            }

            /**
             * Sets the allowed list values.
             *
             * @param allowedListValues the allowed list values
             * @return the builder
             */
            public Builder setAllowedListValues(List<?> allowedListValues) {
                wrapper.allowedListValues = allowedListValues;
                return this;
            }

            /**
             * Builds the.
             *
             * @return the internal property wrapper
             */
            public InternalPropertyWrapper build() {
                return wrapper;
            }
        }

        /**
         * New builder.
         *
         * @return the builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }
    }

    /**
     * Gets the resources.
     *
     * @return the resources
     */
    public Map<String, Set> getResources() {
        return resources;
    }

    /**
     * Gets the resource values.
     *
     * @param id the id
     * @return the resource values
     */
    protected Set<?> getResourceValues(String id) {
        return resources.get(id);
    }
}
