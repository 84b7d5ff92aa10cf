package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.metrics.HealthcheckCollectionGenerator;
import com.garvozo.ignition.gateway.metrics.HealthcheckCollectionGenerator.NamedHealthcheck;
import com.garvozo.ignition.gateway.metrics.IdentifiedHealthCheckResult;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;
import com.garvozo.ignition.gateway.metrics.MetricCollectionGenerator;
import com.garvozo.ignition.gateway.metrics.MetricCollectionGenerator.NamedMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * A status delegate built from named health checks and metrics of the gateway's shared
 * registries. Each is given under an alias. The registry name of an instance check or metric is a
 * format with one {@code %s}, filled with the name of the resource, e.g. {@code "database.%s.status"}.
 */
public class DefaultResourceStatusDelegate implements ResourceStatusDelegate {

    private final HealthcheckCollectionGenerator categoryHealthChecks;
    private final HealthcheckCollectionGenerator instanceHealthChecks;
    private final MetricCollectionGenerator categoryMetrics;
    private final MetricCollectionGenerator instanceMetrics;

    private DefaultResourceStatusDelegate(Builder builder) {
        // The builder's lists are copied, so later changes to the builder leave this delegate
        // unchanged.
        this.categoryHealthChecks = new HealthcheckCollectionGenerator(List.copyOf(builder.categoryHealthChecks));
        this.instanceHealthChecks = new HealthcheckCollectionGenerator(List.copyOf(builder.instanceHealthChecks));
        this.categoryMetrics = new MetricCollectionGenerator(List.copyOf(builder.categoryMetrics));
        this.instanceMetrics = new MetricCollectionGenerator(List.copyOf(builder.instanceMetrics));
    }

    @Override
    public List<String> getCategoryHealthCheckAliases() {
        return categoryHealthChecks.getAliases();
    }

    @Override
    public List<String> getInstanceHealthCheckAliases() {
        return instanceHealthChecks.getAliases();
    }

    @Override
    public List<String> getCategoryMetricAliases() {
        return categoryMetrics.getAliases();
    }

    @Override
    public List<String> getInstanceMetricAliases() {
        return instanceMetrics.getAliases();
    }

    @Override
    public SortedMap<String, IdentifiedHealthCheckResult> getCategoryHealthChecks() {
        // Category checks are passed null for the resource name. Only the instance lookups in this
        // class pass a resource's name.
        return categoryHealthChecks.gather(null);
    }

    @Override
    public SortedMap<String, IdentifiedHealthCheckResult> getInstanceHealthChecks(ResourcePath resource) {
        // The resource name fills the %s of each instance registry name, e.g. "database.%s.status"
        // for a resource named "main" gives "database.main.status".
        return instanceHealthChecks.gather(resource.getName());
    }

    @Override
    public SortedMap<String, IdentifiedMetric> getCategoryMetrics() {
        return categoryMetrics.gather(null);
    }

    @Override
    public SortedMap<String, IdentifiedMetric> getInstanceMetrics(ResourcePath resource) {
        // The same resource name fills every instance metric id, as it does for the instance
        // health checks.
        return instanceMetrics.gather(resource.getName());
    }

    /**
     * Entries keep the order they were added in. Aliases are not checked for duplicates here, and
     * ids are not checked for a %s.
     */
    public static class Builder {
        private final List<NamedHealthcheck> categoryHealthChecks = new ArrayList<>();
        private final List<NamedHealthcheck> instanceHealthChecks = new ArrayList<>();
        private final List<NamedMetric> categoryMetrics = new ArrayList<>();
        private final List<NamedMetric> instanceMetrics = new ArrayList<>();

        /**
         * A health check of each resource of the type.
         *
         * @param alias the name it is reported under
         * @param id    its registry name, with {@code %s} for the resource name
         */
        public Builder instanceHealthCheck(String alias, String id) {
            instanceHealthChecks.add(new NamedHealthcheck(alias, id));
            return this;
        }

        /**
         * A metric of each resource of the type.
         *
         * @param alias the name it is reported under
         * @param id    its registry name, with {@code %s} for the resource name
         */
        public Builder instanceMetric(String alias, String id) {
            instanceMetrics.add(new NamedMetric(alias, id));
            return this;
        }

        /**
         * A metric of the resource type as a whole.
         *
         * @param alias the name it is reported under
         * @param id    its registry name
         */
        public Builder categoryMetric(String alias, String id) {
            categoryMetrics.add(new NamedMetric(alias, id));
            return this;
        }

        /**
         * Each build copies the lists, so one builder may be changed and built again without
         * touching delegates it built before.
         */
        public DefaultResourceStatusDelegate build() {
            return new DefaultResourceStatusDelegate(this);
        }
    }
}
