/*
 * Registers tag actor factories by actor classification and picks the factory that builds the
 * actor for a node's configuration. getOrCreateClassification adds a ClassificationRegistry to the
 * map and keeps orderedList sorted by pipeline position. Within each registry, factories are tried
 * in the order they were added, and the first one whose isApplicable accepts the config is used.
 * Factories added to a registry record their monitored properties in the shared KeyPropIndex,
 * which getAffectedClassifications and getKeyValues use to reach only the classifications that a
 * property touches.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagActorRegistry implements ActorManagementFactory {
    /**
     * The key index is useful for *some* providers... but won't be necessary for everyone.
     */
    private static final int INDEX_THRESHOLD = 10;
    /**
     * Keys compare by identity, because ActorClassification does not override equals or hashCode,
     * so a new instance with the same id and position is not found.
     */
    protected Map<ActorClassification, ClassificationRegistry> map = new HashMap<>();
    /**
     * Re-sorted right after each insertion, so the list holds classifications in ascending
     * position order; getClassifications returns this live list.
     */
    protected List<ActorClassification> orderedList = new CopyOnWriteArrayList<>();

    protected KeyPropIndex keyPropIndex = new KeyPropIndex();

    @Override
    public QualifiedValue getBrowseValue(ActorClassification classification, PropertySet config) {
        ClassificationRegistry reg = map.get(classification);
        // A classification with no registry yields an Error_Configuration value instead of
        // throwing.
        return reg == null ? QualityCode.Error_Configuration.toValue() : reg.getBrowseValue(config);
    }

    @Override
    public List<ActorClassification> getAffectedClassifications(VersionedPropertySet properties) {
        Set<Property<?>> modified = properties.getModified();
        // Falls back to every registered classification when nothing is reported as modified or
        // when more than INDEX_THRESHOLD (10) properties changed. For example, 11 modified
        // properties skip the index and return orderedList itself.
        if (modified == null || modified.isEmpty() || modified.size() > INDEX_THRESHOLD) {
            return orderedList;
        }
        // A classification appears once even if several of its monitored properties changed.
        Set<ActorClassification> affected = keyPropIndex.getAffected(properties.getModified());
        if (affected.isEmpty()) {
            // Modified properties that no factory monitors affect no classification.
            return Collections.emptyList();
        } else {
            List<ActorClassification> ret = new ArrayList<>(affected);
            // The HashSet has no order, so sorting by compareTo restores pipeline order, putting
            // SECURITY (200) before ALARMING (1100).
            Collections.sort(ret);
            return ret;
        }
    }

    @Override
    public TagActor createActor(ActorClassification classification, NodeContext context, PropertySet config) throws ConfigurationException {
        // The classification must already be registered, otherwise map.get returns null and this
        // throws NullPointerException. A registered classification returns null when none of its
        // factories is applicable.
        return map.get(classification).create(context, config);
    }

    /**
     * Creates the registry on first request and passes it this registry's keyPropIndex, so
     * factories added to it later record their monitored properties there.
     */
    protected ClassificationRegistry getOrCreateClassification(ActorClassification c) {
        if (!map.containsKey(c)) {
            ClassificationRegistry cr = new ClassificationRegistry(c, keyPropIndex);
            map.put(c, cr);
            orderedList.add(c);
            // Classifications with equal positions compare as equal, so their relative order after
            // sorting is not defined by position.
            Collections.sort(orderedList);
        }
        return map.get(c);
    }

    @Override
    public boolean isValidType(TagActor actor) {
        // Null actors and actors whose classification has no registry are rejected.
        return actor != null && map.containsKey(actor.actorClassification());
    }

    @Override
    public List<ActorClassification> getClassifications() {
        return orderedList;
    }

    public List<ClassificationRegistry> getClassificationRegistries() {
        // Builds a fresh list in pipeline order by mapping each classification in orderedList to
        // its registry.
        List<ClassificationRegistry> ret = new ArrayList<>();
        orderedList.forEach(c -> ret.add(map.get(c)));
        return ret;
    }

    @Override
    public <T> Collection<T> getKeyValues(Property<T> property) {
        // A set, so a value reported by several factories or classifications appears only once.
        Set<T> ret = new HashSet<>();
        for (ActorClassification c : keyPropIndex.getAffected(Arrays.asList(property))) {
            getOrCreateClassification(c).getKeyValues(ret, property);
        }
        return ret;
    }

    @Override
    public void configureBrowseTraits(NodeDescription.NodeDescriptionBuilder browseDescription, PropertySet config) {
        // Every registry is visited in pipeline order, and within each registry only the first
        // applicable factory adds traits.
        for (ClassificationRegistry r : getClassificationRegistries()) {
            r.addBrowseTraits(browseDescription, config);
        }
    }

    public static class ClassificationRegistry implements Comparable<ClassificationRegistry> {
        private ActorClassification c;
        private List<TagActorFactory> factories = new ArrayList<>();
        /**
         * Null when the single-argument constructor is used, in which case add skips key-property
         * registration.
         */
        private KeyPropIndex index;

        public ClassificationRegistry(ActorClassification c) {
            this.c = c;
        }

        public ClassificationRegistry(ActorClassification c, KeyPropIndex index) {
            this(c);
            this.index = index;
        }

        public ActorClassification getClassification() {
            return c;
        }

        public void add(TagActorFactory factory) {
            factories.add(factory);
            Set<Property<?>> keyProps = factory.getMonitoredProperties();
            if (keyProps != null && index != null) {
                // Ties this classification to each property its factory monitors; a null property
                // set is ignored.
                index.register(keyProps, c);
            }
        }

        public <T> void getKeyValues(Set<T> values, Property<T> prop) {
            for (TagActorFactory f : factories) {
                f.getKeyPropertyValues(values, prop);
            }
        }

        public void remove(TagActorFactory factory) {
            // Only drops the factory; its monitored properties stay recorded in the index, because
            // nothing here calls KeyPropIndex.clear.
            factories.remove(factory);
        }

        /**
         * The order of add decides precedence: when two factories accept the same config, the one
         * added first wins.
         */
        private TagActorFactory firstApplicable(PropertySet config) {
            for (TagActorFactory f : factories) {
                if (f.isApplicable(config)) {
                    return f;
                }
            }
            return null;
        }

        public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
            TagActorFactory f = firstApplicable(config);
            // When no factory is applicable, the result is a null actor rather than an exception.
            return f == null ? null : f.create(context, config);
        }

        public QualifiedValue getBrowseValue(PropertySet config) {
            TagActorFactory f = firstApplicable(config);
            return f == null ? QualityCode.Error_Configuration.toValue() : f.getBrowseValue(config);
        }

        public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
            for (TagActorFactory f : factories) {
                if (f.isApplicable(config)) {
                    f.addBrowseTraits(desc, config);
                    return;
                }
            }
        }

        @Override
        public int compareTo(ClassificationRegistry o) {
            // Orders by pipeline position; comparing DEADBAND (150) with SCALE (50) gives 100, a
            // positive result.
            return c.getPosition() - o.c.getPosition();
        }

        public List<TagActorFactory> getFactories() {
            // Returns the live list, so changes made by the caller alter this registry's lookup
            // order.
            return factories;
        }
    }

    protected static class KeyPropIndex {
        /**
         * Maps each monitored property to the classifications whose factories monitor it.
         */
        Map<Property<?>, Set<ActorClassification>> index = new HashMap<>();

        public void register(Set<Property<?>> props, ActorClassification classification) {
            if (props == null) return;
            // computeIfAbsent creates the set the first time a property is seen, and registering
            // the same pair twice leaves one entry.
            props.forEach(p -> index.computeIfAbsent(p, k -> new HashSet<>()).add(classification));
        }

        public void clear(ActorClassification classification) {
            // Removes the classification from every property's set but leaves empty sets in the
            // map.
            index.values().forEach(set -> set.remove(classification));
        }

        public Set<ActorClassification> getAffected(Collection<Property<?>> properties) {
            Set<ActorClassification> ret = new HashSet<>();
            for (Property<?> p : properties) {
                Set<ActorClassification> c = index.get(p);
                // A property that was never registered gives null from the map and is skipped.
                if (c != null) {
                    ret.addAll(c);
                }
            }
            return ret;
        }
    }
}
