/*
 * Builds and caches a gateway entity that describes one resource type: its description details,
 * where it sits in navigation, its diagnostics, and a lazily listed set of child entities, one per
 * resource. getEntity builds the entity once through buildEntity. buildEntity runs the protected
 * configure hooks against a shared EntityBuilder, and subclasses can override those hooks.
 * Diagnostics merge the status delegate's category metrics with computed "enabled" and "active"
 * ratio gauges. These gauges re-read the type's resources from the configuration manager each time
 * they are evaluated. Each child ResourceEntity exposes its documentation, audit data, an enable
 * toggle that pushes a modify operation, and per-instance diagnostics.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.metrics.DescriptiveRatioGauge;
import com.garvozo.ignition.gateway.metrics.IdentifiedHealthCheckResult;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.AuditComponent;
import com.garvozo.ignition.gateway.model.entity.DescriptionComponent;
import com.garvozo.ignition.gateway.model.entity.DiagnosticComponent;
import com.garvozo.ignition.gateway.model.entity.EnablementComponent;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.web.nav.NavLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of an {@link Entity} to back a resource type.
 * <p>
 * This Entity provides the following default behaviors:
 * <ul>
 *     <li>Presents diagnostics from the {@link ResourceTypeMeta#getStatusDelegate()}, and includes both a count of the resources of the type (except singletons), as well as an rollup 'active' metric similar to {@link ActiveResourcesMetric}</li>
 *     <li>Provides a list of instance resources owned by this type as children of this entity (except singletons).</li>
 *     <li>Resource instance children will present diagnostics from the {@link ResourceTypeMeta#getStatusDelegate()}, for the individual instance keys</li>
 * </ul>
 */
public class DefaultResourceEntityDelegate implements ResourceEntityDelegate {

    /**
     * Null until the first getEntity call, then holds the one entity that every later call
     * returns.
     */
    private final AtomicReference<Entity> entity = new AtomicReference<>(null);
    /**
     * Null means decide per type: a non-singleton type is included in the section overview and a
     * singleton is not.
     */
    private final @Nullable Boolean includeInSectionOverview;
    private final boolean includeInDiagnosticOverview;
    /**
     * Aliases dropped only from getOverviewMetrics, not from getMetrics. The elements are copied
     * in, so later changes to the caller's list have no effect here.
     */
    private final List<String> excludedMetrics = new ArrayList<>();
    /**
     * Produces the "active" gauge. It is invoked only for non-singleton types whose instance
     * health-check aliases include "status".
     */
    private final BiFunction<GatewayContext, ResourceTypeMeta<?>, DescriptiveRatioGauge> activeMetricFactory;

    /**
     * The constructors chain to the last one. Defaults are: section inclusion decided per type, no
     * diagnostic overview, no excluded metrics, and ActiveResourcesMetric as the active gauge.
     */
    public DefaultResourceEntityDelegate() {
        this(null);
    }

    public DefaultResourceEntityDelegate(@Nullable Boolean includeInSectionOverview) {
        this(includeInSectionOverview, false);
    }

    public DefaultResourceEntityDelegate(@Nullable Boolean includeInSectionOverview, boolean includeInDiagnosticOverview) {
        this(includeInSectionOverview, includeInDiagnosticOverview, List.of());
    }

    public DefaultResourceEntityDelegate(
        @Nullable Boolean includeInSectionOverview,
        boolean includeInDiagnosticOverview,
        List<String> excludedMetrics
    ) {
        this(includeInSectionOverview, includeInDiagnosticOverview, excludedMetrics, ActiveResourcesMetric::new);
    }

    public DefaultResourceEntityDelegate (
        @Nullable Boolean includeInSectionOverview,
        boolean includeInDiagnosticOverview,
        List<String> excludedMetrics,
        BiFunction<GatewayContext, ResourceTypeMeta<?>, DescriptiveRatioGauge> activeMetricFactory
    ) {
        this.includeInSectionOverview = includeInSectionOverview;
        this.includeInDiagnosticOverview = includeInDiagnosticOverview;
        // A null list makes addAll throw NullPointerException, so callers pass List.of() rather
        // than null.
        this.excludedMetrics.addAll(excludedMetrics);
        this.activeMetricFactory = activeMetricFactory;
    }


    @Override
    public Optional<Entity> getEntity(GatewayContext context, ResourceTypeMeta<?> meta) {
        // updateAndGet can re-run the lambda if another thread sets the reference first, but only
        // one built entity is stored. Later calls return that stored entity even when they pass a
        // different context or meta.
        return Optional.of(entity.updateAndGet(e -> (e == null) ? buildEntity(context, meta) : e));
    }

    protected Entity buildEntity(GatewayContext context, ResourceTypeMeta<?> meta) {
        // The entity name is the category name in the JVM default locale at build time, and it
        // does not change afterwards.
        var builder = new EntityBuilder(meta.getResourceCategoryName(Locale.getDefault()));

        builder.description(desc -> configureDescription(meta, desc));

        // A navigation component is added only when the navigation model has a location for this
        // resource type. The first component of that location's path is passed as the section.
        context.getWebResourceManager().getNavigationModel()
            .findNavLocationForResourceType(meta.getResourceType())
            .ifPresent(location -> builder.navigation(
                location.path().getPathComponent(0),
                nav -> configureNavigation(meta, location, nav)
            ));

        configureDiagnostics(context, meta, builder);
        configureChildren(context, meta, builder);

        return builder.build();
    }

    protected void configureDescription(
        ResourceTypeMeta<?> meta,
        EntityBuilder.DescriptionComponentBuilder descriptionBuilder
    ) {
        // A null argument requests the type-level icon; ResourceEntity passes a resource id to get
        // a per-instance icon.
        meta.getIconPath(null).ifPresent(descriptionBuilder::iconUrl);

        descriptionBuilder.addDetail("resourceType", meta.getResourceType().toString());
        descriptionBuilder.addDetail("extensionPoint", meta.isExtensionPoint());
        descriptionBuilder.addDetail("singleton", meta.isSingleton());
    }

    protected boolean includeInSectionOverview(ResourceTypeMeta<?> meta) {
        // Example: when the field is null, a singleton gives false and a non-singleton gives true;
        // an explicit TRUE or FALSE applies to every type.
        return Objects.requireNonNullElseGet(includeInSectionOverview, () -> !meta.isSingleton());
    }

    protected void configureNavigation(
        ResourceTypeMeta<?> meta,
        NavLocation location,
        EntityBuilder.NavigationComponentBuilder navBuilder
    ) {
        if (includeInSectionOverview(meta)) {
            navBuilder.includeInSectionOverview();
        }
        if (includeInDiagnosticOverview) {
            navBuilder.includeInDiagnosticOverview();
        }

        // For a type named "Devices" whose mount URL is "/devices", this adds a "View Devices"
        // action pointing to "/app/devices".
        navBuilder.navAction(
            "View " + meta.getResourceCategoryName(Locale.getDefault()),
                "/app" + location.mount().url()
        );
    }

    protected void configureDiagnostics(
        GatewayContext context,
        ResourceTypeMeta<?> meta,
        EntityBuilder builder
    ) {
        builder.diagnostics(new DiagnosticComponent() {
            @Override
            public List<String> getOverviewMetrics() {
                // The list holds one rollup first, then the delegate's category aliases in their
                // given order, minus any excluded ones.
                List<String> ret = new ArrayList<>();

                // For singletons, "enabled" and "active" are not computed here, so these names
                // resolve only if the delegate's category metrics define them.
                if (meta.getStatusDelegate().getInstanceHealthCheckAliases().contains("status")) {
                    ret.add("active"); // Rollup active, if status is available
                } else {
                    ret.add("enabled"); // Rollup enabled if status isn't available.
                }

                meta.getStatusDelegate().getCategoryMetricAliases().forEach(alias -> {
                    if (!excludedMetrics.contains(alias)) {
                        ret.add(alias);  // Any category metrics from the declared delegate.
                    }
                });

                return ret;
            }

            @Override
            public SortedMap<String, IdentifiedMetric> getMetrics() {
                // Merge metrics defined in this category with our automatically-computed 'instances' metrics, if we should
                SortedMap<String, IdentifiedMetric> metaMetrics = meta.getStatusDelegate().getCategoryMetrics();

                // Singletons get only the delegate's metrics, with no computed instance gauges.
                if (meta.isSingleton()) {
                    return metaMetrics;
                }

                SortedMap<String, IdentifiedMetric> computedMetrics = getComputedMetrics();

                // The merge function keeps the first value, and metaMetrics is streamed first. A
                // delegate metric named "enabled" or "active" therefore wins over the computed
                // one. The result is a TreeMap sorted by key.
                return Stream.of(metaMetrics, computedMetrics)
                    .flatMap(m -> m.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, TreeMap::new));
            }

            // Fresh gauge objects are created on every getMetrics call, each bound to the same
            // context and meta.
            private @NonNull SortedMap<String, IdentifiedMetric> getComputedMetrics() {
                SortedMap<String, IdentifiedMetric> computedMetrics = new TreeMap<>();

                // Generate a computed metric about the count of 'instance' resources
                computedMetrics.put(
                    "enabled",
                    new IdentifiedMetric(null, new EnabledResourcesMetric(context, meta))
                );

                // Generate an 'active' rollup metric about instances.
                if (meta.getStatusDelegate().getInstanceHealthCheckAliases().contains("status")) {
                    // Registered only when per-instance "status" checks exist, because
                    // ActiveResourcesMetric counts resources by that check.
                    computedMetrics.put(
                        "active",
                        new IdentifiedMetric(null, activeMetricFactory.apply(context, meta))
                    );
                }
                return computedMetrics;
            }

            @Override
            public SortedMap<String, IdentifiedHealthCheckResult> getHealthChecks() {
                // Health checks come only from the delegate; no computed checks are added.
                return meta.getStatusDelegate().getCategoryHealthChecks();
            }
        });
    }

    protected void configureChildren(
        GatewayContext context,
        ResourceTypeMeta<?> meta,
        EntityBuilder builder
    ) {
        // Singleton types expose no children.
        if (!meta.isSingleton()) {
            // Both suppliers query the configuration manager on each call, so the count and the
            // stream reflect current resources. They can disagree if resources change between the
            // two calls.
            builder.children(
                () -> context.getConfigurationManager().getResources(meta.getResourceType()).size(),

                () -> context.getConfigurationManager().getResources(meta.getResourceType()).stream()
                    .map(r -> buildChildEntity(context, meta, r))
            );
        }
    }

    /**
     * Override hook for subclasses that need a different child entity per resource.
     */
    protected Entity buildChildEntity(GatewayContext context, ResourceTypeMeta<?> meta, Resource resource) {
        return new ResourceEntity(context, meta, resource);
    }

    /**
     * Gauge of enabled resources over all resources of the type, recomputed on every read.
     */
    protected static class EnabledResourcesMetric extends DescriptiveRatioGauge {
        final GatewayContext context;
        final ResourceTypeMeta<?> meta;

        public EnabledResourcesMetric(GatewayContext context, ResourceTypeMeta<?> meta) {
            super(
                locale -> BundleUtil.i18n(locale, "ResourceStatus.EnabledResources.Description"),
                locale -> BundleUtil.i18n(locale, "ResourceStatus.EnabledResources.Units")
            );
            this.context = context;
            this.meta = meta;
        }

        @Override
        public Ratio getRatio() {
            // Example: of five resources, three pass ResourceUtil.isEnabled, giving Ratio.of(3,
            // 5).
            List<Resource> resources = context.getConfigurationManager().getResources(meta.getResourceType());

            return Ratio.of(
                resources.stream().filter(ResourceUtil::isEnabled).count(),
                resources.size()
            );
        }
    }

    /**
     * A DescriptiveRatioGauge subclass that contains the active ratio. This is a default implementation for an active
     * resources metric.
     */
    public static class ActiveResourcesMetric extends DescriptiveRatioGauge {

        final GatewayContext context;
        final ResourceTypeMeta<?> meta;

        public ActiveResourcesMetric(GatewayContext context, ResourceTypeMeta<?> meta) {
            super(
                locale -> BundleUtil.i18n(locale, "ResourceStatus.ActiveResources.Description"),
                locale -> BundleUtil.i18n(locale, "ResourceStatus.ActiveResources.Units")
            );
            this.context = context;
            this.meta = meta;
        }

        @Override
        public Ratio getRatio() {
            List<Resource> resources = context.getConfigurationManager().getResources(meta.getResourceType());

            // A resource counts as active only if its instance health checks contain "status" and
            // that result is healthy. Example: four resources, two healthy, one unhealthy and one
            // with no status check give Ratio.of(2, 4).
            long activeCount = resources.stream()
                .map(resource -> meta.getStatusDelegate().getInstanceHealthChecks(resource.getResourcePath()))
                .filter(checks -> checks.containsKey("status") && checks.get("status").result().isHealthy())
                .count();

            return Ratio.of(activeCount, resources.size());
        }
    }

    /**
     * Child entity for one resource. Its private constructor is reachable only from the enclosing
     * class, through buildChildEntity by default.
     */
    protected static class ResourceEntity implements Entity {
        private final GatewayContext context;
        private final ResourceTypeMeta<?> meta;
        private final Resource resource;

        private ResourceEntity(GatewayContext context, ResourceTypeMeta<?> meta, Resource resource) {
            this.context = context;
            this.meta = meta;
            this.resource = resource;
        }

        @Override
        public @NonNull String getName() {
            // The display name is resolved from the resource id in the default locale on each
            // call.
            return meta.getResourceDisplayName(resource.getResourceId(), Locale.getDefault());
        }

        @Override
        public Optional<DescriptionComponent> getDescription() {
            return Optional.of(new DescriptionComponent() {
                @Override
                public Optional<String> getDescription() {
                    // Resource documentation, or empty when the resource has none.
                    return Optional.ofNullable(resource.getDocumentation());
                }

                @Override
                public Optional<String> getIconUrl() {
                    return meta.getIconPath(resource.getResourceId());
                }

                @Override
                public Map<String, JsonElement> getDetails() {
                    // The only detail reported is the name of the collection that defines the
                    // resource.
                    return Map.of(
                        "collection",
                        new JsonPrimitive(resource.getDefiningCollectionName())
                    );
                }
            });
        }

        @Override
        public Optional<AuditComponent> getAudit() {
            // No audit component is returned when the resource carries no last-modification
            // record.
            return LastModification.of(resource).map(
                lm -> new AuditComponent() {
                    @Override
                    public String getLastModifiedBy() {
                        return lm.actor();
                    }

                    @Override
                    public Date getLastModified() {
                        return lm.timestamp();
                    }
                }
            );
        }

        @Override
        public Optional<EnablementComponent> getEnablement() {
            return Optional.of(new EnablementComponent() {
                @Override
                public boolean isEnabled() {
                    return ResourceUtil.isEnabled(resource);
                }

                @Override
                public boolean isEnabledStateMutable() {
                    // Reported as mutable for every resource, and setEnabled does not check any
                    // other condition.
                    return true;
                }

                @Override
                public CompletableFuture<Void> setEnabled(boolean enabled, String actor) {
                    // The change is written into the defining collection, and that collection's
                    // name is also used in the signature below so the two match.
                    var actualMode = resource.getDefiningCollectionName();
                    ResourceBuilder builder = resource.toBuilder()
                        .setResourceCollectionName(actualMode)
                        .putAttribute("enabled", enabled);

                    // The rebuilt resource with the new "enabled" attribute is stamped with the
                    // acting user before it is pushed.
                    Resource newResource = LastModification.update(builder.build(), actor);
                    // Pairs the defining-collection id with the resource's existing signature
                    // value, which the modify operation is built against.
                    ResourceSignature signature = new ResourceSignature(
                        new ResourceId(actualMode, resource.getResourcePath()),
                        resource.getResourceSignature().signature()
                    );

                    try {
                        // A PushException thrown synchronously is logged and returned as a failed
                        // future. Callers therefore see every failure through the returned future.
                        return context.getConfigurationManager().push(List.of(
                            ChangeOperation.newModifyOp(newResource, signature)
                        ));
                    } catch (PushException e) {
                        LoggerFactory.getLogger(getClass()).error("Failed to change enabled state of resource {}", resource.getResourcePath(), e);
                        return CompletableFuture.failedFuture(e);
                    }
                }
            });
        }

        @Override
        public Optional<DiagnosticComponent> getDiagnostics() {
            // If there are no status checks, just return an empty optional.
            if (meta.getStatusDelegate() == ResourceStatusDelegate.NONE) {
                // The check is an identity comparison with the NONE sentinel. Any other delegate
                // yields a component, even one that reports no checks.
                return Optional.empty();
            }

            return Optional.of(new DiagnosticComponent() {
                @Override
                public SortedMap<String, IdentifiedMetric> getMetrics() {
                    // Metrics and health checks are fetched from the delegate by resource path on
                    // each call; nothing is cached.
                    return meta.getStatusDelegate().getInstanceMetrics(resource.getResourcePath());
                }

                @Override
                public SortedMap<String, IdentifiedHealthCheckResult> getHealthChecks() {
                    return meta.getStatusDelegate().getInstanceHealthChecks(resource.getResourcePath());
                }
            });
        }
    }

    /**
     * Fluent alternative to the constructors, with the same defaults.
     */
    public static class Builder {
        private @Nullable Boolean includeInSectionOverview = null;
        /**
         * Defaults to false.
         */
        private boolean includeInDiagnosticsOverview;
        private final List<String> excludedMetrics = new ArrayList<>();
        private BiFunction<GatewayContext, ResourceTypeMeta<?>, DescriptiveRatioGauge> activeMetricFactory = ActiveResourcesMetric::new;

        public Builder includeInSectionOverview(@Nullable Boolean include) {
            this.includeInSectionOverview = include;
            return this;
        }

        /**
         * The parameter is a boxed Boolean stored in a primitive field, so passing null throws
         * NullPointerException on unboxing.
         */
        public Builder includeInDiagnosticsOverview(Boolean include) {
            this.includeInDiagnosticsOverview = include;
            return this;
        }

        public Builder excludeMetric(String metricKey) {
            // Duplicates are kept; the exclusion check only tests whether the list contains an
            // alias.
            this.excludedMetrics.add(metricKey);

            return this;
        }

        public Builder activeMetric(BiFunction<GatewayContext, ResourceTypeMeta<?>, DescriptiveRatioGauge> factory) {
            this.activeMetricFactory = factory;
            return this;
        }

        /**
         * The constructor copies excludedMetrics, so calling excludeMetric after build does not
         * affect delegates already built.
         */
        public ResourceEntityDelegate build() {
            return new DefaultResourceEntityDelegate(
                includeInSectionOverview,
                includeInDiagnosticsOverview,
                excludedMetrics,
                activeMetricFactory
            );
        }
    }
}
