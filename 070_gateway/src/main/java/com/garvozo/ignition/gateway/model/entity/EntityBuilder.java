/*
 * Assembles Entity snapshots from optional components, each held in its own field that stays null
 * until a setter fills it. Each setter replaces one component and returns this builder for
 * chaining. The navigation, description and diagnostics setters create a nested builder, hand it
 * to the caller's Consumer to configure, then store what that builder produces. build() returns an
 * Entity that reads the builder's fields each time a getter is called, so setter calls made after
 * build() still change what that Entity reports. Enablement, children and diagnostics keep the
 * supplied functions and call them on every read, so their values are live rather than captured
 * once.
 */
package com.garvozo.ignition.gateway.model.entity;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.metrics.HealthcheckCollectionGenerator;
import com.garvozo.ignition.gateway.metrics.IdentifiedHealthCheckResult;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;
import com.garvozo.ignition.gateway.metrics.MetricCollectionGenerator;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class EntityBuilder {

    private final String name;

    /**
     * A null component makes the built Entity return an empty Optional for it; calling the same
     * setter again replaces the earlier component.
     */
    private NavigationComponent navigationComponent;
    private EnablementComponent enablementComponent;
    private DescriptionComponent descriptionComponent;
    private AuditComponent auditComponent;
    private DiagnosticComponent diagnosticComponent;
    private ChildrenComponent childrenComponent;

    public EntityBuilder(String name) {
        this.name = name;
    }

    /**
     * Navigation is set by the section label and the caller's tag and action calls; build() then
     * snapshots that builder, so later edits to it are not seen.
     */
    public EntityBuilder navigation(String uiSection, Consumer<NavigationComponentBuilder> navigationBuilder) {

        NavigationComponentBuilder b = new NavigationComponentBuilder(uiSection);

        navigationBuilder.accept(b);

        this.navigationComponent = b.build();

        return this;
    }

    /**
     * Read-only enablement: isEnabled polls the supplier on every call, and setEnabled always
     * throws UnsupportedOperationException, which callers avoid by checking isEnabledStateMutable
     * first.
     */
    public EntityBuilder enablement(BooleanSupplier isEnabled) {
        this.enablementComponent = new EnablementComponent() {
            @Override
            public boolean isEnabled() {
                return isEnabled.getAsBoolean();
            }

            @Override
            public boolean isEnabledStateMutable() {
                return false;
            }

            @Override
            public CompletableFuture<Void> setEnabled(boolean enabled, String username) {
                throw new UnsupportedOperationException("This EnablementComponent is immutable");
            }
        };
        return this;
    }

    /**
     * Mutable enablement: the function receives the requested state and the username, and its
     * future is returned as is, so completion and failure come entirely from that function.
     */
    public EntityBuilder enablement(
        BooleanSupplier isEnabled,
        BiFunction<Boolean, String, CompletableFuture<Void>> setEnabled
    ) {
        this.enablementComponent = new EnablementComponent() {
            @Override
            public boolean isEnabled() {
                return isEnabled.getAsBoolean();
            }

            @Override
            public boolean isEnabledStateMutable() {
                return true;
            }

            @Override
            public CompletableFuture<Void> setEnabled(boolean enabled, String username) {
                return setEnabled.apply(enabled, username);
            }
        };
        return this;
    }

    /**
     * Replaces the whole description component, so an icon URL or details set earlier are dropped.
     */
    public EntityBuilder description(String description) {
        return description(b -> b.description(description));
    }

    /**
     * A fresh builder is used each time, so nothing from an earlier description component carries
     * over.
     */
    public EntityBuilder description(Consumer<DescriptionComponentBuilder> descriptionBuilder) {
        DescriptionComponentBuilder b = new DescriptionComponentBuilder();
        descriptionBuilder.accept(b);
        this.descriptionComponent = b.build();
        return this;
    }

    /**
     * Rebuilds the component and keeps only the earlier description text, so details added before
     * are lost. Example: description("Pump") then iconUrl("a.svg") gives description Pump and icon
     * a.svg, while calling description("Pump") after iconUrl drops the icon.
     */
    public EntityBuilder iconUrl(String iconUrl) {
        if (this.descriptionComponent == null) {
            this.descriptionComponent = new DescriptionComponentBuilder().iconUrl(iconUrl).build();
        } else {
            this.descriptionComponent = new DescriptionComponentBuilder()
                .description(this.descriptionComponent.getDescription().orElse(null))
                .iconUrl(iconUrl)
                .build();
        }
        return this;
    }

    /**
     * The audit component returns the given Date object and name exactly as they were passed in.
     */
    public EntityBuilder lastModified(Date lastModified, String lastModifiedBy) {
        this.auditComponent = new AuditComponent() {
            @Override
            public Date getLastModified() {
                return lastModified;
            }

            @Override
            public String getLastModifiedBy() {
                return lastModifiedBy;
            }
        };
        return this;
    }

    /**
     * Fixed children: the list is held by reference, so the total is its current size and each
     * getChildren call streams whatever it holds at that moment.
     */
    public EntityBuilder children(List<Entity> children) {
        this.childrenComponent = new ChildrenComponent() {
            @Override
            public int getTotal() {
                return children.size();
            }

            @Override
            public Stream<Entity> getChildren() {
                return children.stream();
            }
        };
        return this;
    }

    /**
     * Lazy children: every getChildren call pulls a fresh stream, names each item with toString
     * and lets childEntityBuilder configure a new EntityBuilder for it. The total comes from its
     * own supplier and may exceed what is streamed, for example a total of 500 with only the first
     * 50 items supplied.
     */
    public <C> EntityBuilder children(
        IntSupplier total,
        Supplier<Stream<C>> childrenSupplier,
        Function<C, String> toString,
        BiConsumer<C, EntityBuilder> childEntityBuilder
    ) {
        this.childrenComponent = new ChildrenComponent() {
            @Override
            public int getTotal() {
                return total.getAsInt();
            }

            @Override
            public Stream<Entity> getChildren() {
                // Mapping is lazy, so child entities are built only as the stream is consumed, and
                // new Entity objects are made on each call.
                return childrenSupplier.get().map(c -> {
                    EntityBuilder b = new EntityBuilder(toString.apply(c));
                    childEntityBuilder.accept(c, b);
                    return b.build();
                });
            }
        };
        return this;
    }

    /**
     * Same lazy pattern, but the supplier already yields finished Entity objects.
     */
    public EntityBuilder children(
        IntSupplier total,
        Supplier<Stream<Entity>> childrenSupplier
    ) {
        this.childrenComponent = new ChildrenComponent() {
            @Override
            public int getTotal() {
                return total.getAsInt();
            }

            @Override
            public Stream<Entity> getChildren() {
                return childrenSupplier.get();
            }
        };
        return this;
    }

    /**
     * Without registries only the supplier-based metric and healthcheck methods work; the id-based
     * ones throw NullPointerException at add time.
     */
    public EntityBuilder diagnostics(
        @NonNull Consumer<DiagnosticComponentBuilder> diagnosticsBuilder
    ) {
        return diagnostics(
            null,
            null,
            diagnosticsBuilder
        );
    }

    /**
     * Takes both registries from the gateway context, which enables the id-based metric and
     * healthcheck lookups.
     */
    public EntityBuilder diagnostics(
        @NonNull GatewayContext context,
        @NonNull Consumer<DiagnosticComponentBuilder> diagnosticsBuilder
    ) {
        return diagnostics(
            context.getMetricRegistry(),
            context.getHealthCheckRegistry(),
            diagnosticsBuilder
        );
    }

    public EntityBuilder diagnostics(
        @Nullable MetricRegistry metricRegistry,
        @Nullable HealthCheckRegistry healthCheckRegistry,
        @NonNull Consumer<DiagnosticComponentBuilder> diagnosticsBuilder
    ) {
        // The builder checks the registries only when an id-based entry is added, not here.
        DiagnosticComponentBuilder b = new DiagnosticComponentBuilder(metricRegistry, healthCheckRegistry);
        diagnosticsBuilder.accept(b);
        this.diagnosticComponent = b.build();
        return this;
    }

    /**
     * Stores a ready-made diagnostic component unchanged, replacing any earlier one.
     */
    public EntityBuilder diagnostics(DiagnosticComponent diagnosticComponent) {
        this.diagnosticComponent = diagnosticComponent;
        return this;
    }

    /**
     * Returns a view over this builder rather than a copy; each getter wraps the current field
     * value in an Optional.
     */
    public Entity build() {
        return new Entity() {
            @Override
            public @NonNull String getName() {
                return name;
            }

            @Override
            public Optional<NavigationComponent> getNavigation() {
                return Optional.ofNullable(navigationComponent);
            }

            @Override
            public Optional<EnablementComponent> getEnablement() {
                return Optional.ofNullable(enablementComponent);
            }

            @Override
            public Optional<DescriptionComponent> getDescription() {
                return Optional.ofNullable(descriptionComponent);
            }

            @Override
            public Optional<DiagnosticComponent> getDiagnostics() {
                return Optional.ofNullable(diagnosticComponent);
            }

            @Override
            public Optional<AuditComponent> getAudit() {
                return Optional.ofNullable(auditComponent);
            }

            @Override
            public Optional<ChildrenComponent> getChildren() {
                return Optional.ofNullable(childrenComponent);
            }
        };
    }

    /**
     * Collects a section label, a deduplicated set of UI tags and an ordered list of navigation
     * actions.
     */
    public static class NavigationComponentBuilder {

        final String sectionLabel;
        final Set<String> uiTags = new HashSet<>();
        final List<NavigationComponent.NavigationAction> navActions = new ArrayList<>();

        public NavigationComponentBuilder(String sectionLabel) {
            this.sectionLabel = sectionLabel;
        }

        public NavigationComponentBuilder includeInSectionOverview() {
            return addUiTag(NavigationComponent.SECTION_OVERVIEW_TAG);
        }

        public NavigationComponentBuilder includeInDiagnosticOverview() {
            return addUiTag(NavigationComponent.DIAGNOSTICS_OVERVIEW_TAG);
        }

        /**
         * Adding a tag twice leaves a single entry because uiTags is a set.
         */
        public NavigationComponentBuilder addUiTag(String tag) {
            this.uiTags.add(tag);
            return this;
        }

        /**
         * Actions keep the order they were added, and duplicates are kept.
         */
        public NavigationComponentBuilder navAction(String action, String url) {
            this.navActions.add(new NavigationComponent.NavigationAction(action, url));
            return this;
        }

        /**
         * Copies into immutable collections so the component is unaffected by later builder edits;
         * Set.copyOf throws NullPointerException if a null tag was added.
         */
        NavigationComponent build() {
            return new NavigationComponentImpl(
                sectionLabel,
                Set.copyOf(uiTags),
                List.copyOf(navActions)
            );
        }
    }

    /**
     * All fields start null, and the details map is only created on the first addDetail call.
     */
    public static class DescriptionComponentBuilder {
        String description;
        String iconUrl;
        Map<String, JsonElement> details;

        public DescriptionComponentBuilder description(String description) {
            this.description = description;
            return this;
        }

        public DescriptionComponentBuilder iconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        /**
         * The String, Number and boolean overloads wrap the value in a JsonPrimitive and delegate
         * to the JsonElement overload.
         */
        public DescriptionComponentBuilder addDetail(String key, String value) {
            return addDetail(key, new JsonPrimitive(value));
        }
        public DescriptionComponentBuilder addDetail(String key, Number value) {
            return addDetail(key, new JsonPrimitive(value));
        }
        public DescriptionComponentBuilder addDetail(String key, boolean value) {
            return addDetail(key, new JsonPrimitive(value));
        }
        /**
         * A repeated key overwrites the earlier value; for example, adding "rate" with 5 and then
         * with 7 leaves 7.
         */
        public DescriptionComponentBuilder addDetail(String key, JsonElement element) {
            if (this.details == null) {
                this.details = new HashMap<>();
            }
            this.details.put(key, element);
            return this;
        }

        /**
         * The component reads this builder's fields on every call, so details added after build()
         * still appear.
         */
        public DescriptionComponent build() {
            return new DescriptionComponent() {
                @Override
                public Optional<String> getDescription() {
                    return Optional.ofNullable(description);
                }

                @Override
                public Optional<String> getIconUrl() {
                    return Optional.ofNullable(iconUrl);
                }

                @Override
                public Map<String, JsonElement> getDetails() {
                    // Returns an empty map when no detail was added, otherwise an immutable copy;
                    // Map.copyOf throws NullPointerException if a null element was stored.
                    return details == null
                        ? Map.of()
                        : Map.copyOf(details);
                }
            };
        }
    }

    /**
     * Diagnostics come from two sources: suppliers called directly, and alias/id pairs resolved by
     * the collection generators when the component is read.
     */
    public static class DiagnosticComponentBuilder {

        final MetricRegistry metricRegistry;
        final HealthCheckRegistry healthCheckRegistry;

        /**
         * Holds the aliases of every metric from either metric overload, in call order;
         * healthchecks are never listed here.
         */
        final List<String> metricAliasesOrdered = new ArrayList<>();
        final List<Pair<String, Supplier<Metric>>> unregisteredMetrics = new ArrayList<>();
        final List<Pair<String, Supplier<HealthCheck.Result>>> unregisteredHealthchecks = new ArrayList<>();
        final List<MetricCollectionGenerator.NamedMetric> metricNames = new ArrayList<>();
        final List<HealthcheckCollectionGenerator.NamedHealthcheck> healthCheckNames = new ArrayList<>();

        public DiagnosticComponentBuilder(
            @Nullable MetricRegistry metricRegistry,
            @Nullable HealthCheckRegistry healthCheckRegistry
        ) {
            this.metricRegistry = metricRegistry;
            this.healthCheckRegistry = healthCheckRegistry;
        }

        /**
         * The supplier is not registered anywhere; it is invoked afresh on each getMetrics call.
         */
        public DiagnosticComponentBuilder metric(String alias, Supplier<Metric> metric) {
            metricAliasesOrdered.add(alias);
            unregisteredMetrics.add(Pair.of(alias, metric));
            return this;
        }

        /**
         * Fails fast when the builder was made without a metric registry; the id is only recorded
         * here and gathered when getMetrics runs.
         */
        public DiagnosticComponentBuilder metric(String alias, String id) {
            Objects.requireNonNull(metricRegistry, "MetricRegistry is required to look up registered metrics");

            metricAliasesOrdered.add(alias);
            metricNames.add(new MetricCollectionGenerator.NamedMetric(alias, id));
            return this;
        }

        /**
         * Healthcheck aliases are not added to the overview list.
         */
        public DiagnosticComponentBuilder healthcheck(String alias, Supplier<HealthCheck.Result> healthcheck) {
            unregisteredHealthchecks.add(Pair.of(alias, healthcheck));
            return this;
        }

        /**
         * Fails fast without a healthcheck registry; the lookup itself happens in getHealthChecks.
         */
        public DiagnosticComponentBuilder healthcheck(String alias, String id) {
            Objects.requireNonNull(healthCheckRegistry, "HealthCheckRegistry is required to look up registered healthchecks");

            healthCheckNames.add(new HealthcheckCollectionGenerator.NamedHealthcheck(alias, id));
            return this;
        }

        /**
         * The component reads the builder's lists on each call, so entries added after build() are
         * included, and every getter gathers fresh values.
         */
        public DiagnosticComponent build() {
            return new DiagnosticComponent() {
                @Override
                public List<String> getOverviewMetrics() {
                    // Returned as a copy so callers cannot change the builder's list; the order
                    // follows the metric calls.
                    return List.copyOf(metricAliasesOrdered);
                }

                @Override
                public SortedMap<String, IdentifiedMetric> getMetrics() {
                    SortedMap<String, IdentifiedMetric> registered = new MetricCollectionGenerator(metricNames).gather(null);

                    // With no supplier metrics the gathered map is returned directly, which skips
                    // the copy.
                    if (unregisteredMetrics.isEmpty()) {
                        return registered;
                    }

                    // Supplier metrics are put after the gathered ones, so a supplier entry
                    // replaces any gathered entry with the same key. The TreeMap keeps keys
                    // sorted.
                    TreeMap<String, IdentifiedMetric> merged = new TreeMap<>(registered);
                    for (var pair : unregisteredMetrics) {
                        // Each supplier runs here once per getMetrics call; an exception it throws
                        // propagates to the caller.
                        merged.put(pair.getLeft(), new IdentifiedMetric(null, pair.getRight().get()));
                    }
                    return merged;
                }

                @Override
                public SortedMap<String, IdentifiedHealthCheckResult> getHealthChecks() {
                    SortedMap<String, IdentifiedHealthCheckResult> registered = new HealthcheckCollectionGenerator(healthCheckNames).gather(null);

                    // Same merge as getMetrics: gathered results come first and supplier results
                    // override equal keys.
                    if (unregisteredHealthchecks.isEmpty()) {
                        return registered;
                    }

                    TreeMap<String, IdentifiedHealthCheckResult> merged = new TreeMap<>(registered);
                    for (var pair : unregisteredHealthchecks) {
                        merged.put(pair.getLeft(), new IdentifiedHealthCheckResult(null, pair.getRight().get()));
                    }
                    return merged;
                }
            };
        }

    }

    /**
     * Holds the navigation component's values; build() passes immutable copies of the tags and
     * actions, so the getters return them directly.
     */
    private record NavigationComponentImpl(
        String section,
        Set<String> uiTags,
        List<NavigationComponent.NavigationAction> actions
    ) implements NavigationComponent {
        @Override
        public String getSection() {
            return section;
        }

        @Override
        public Set<String> getUiTags() {
            return uiTags;
        }

        @Override
        public List<NavigationAction> getActions() {
            return actions;
        }
    }

}
