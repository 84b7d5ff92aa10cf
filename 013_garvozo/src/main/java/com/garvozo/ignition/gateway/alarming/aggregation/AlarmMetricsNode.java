/*
 * Exposes an alarm-metrics folder in the tag tree whose entries are the alarm aggregator
 * properties. Browsing it lists one property description per
 * AlarmAggregatorNode.ALARM_AGGREGATOR_PROPERTIES entry, built once in a static block. Resolving
 * one of those properties through getPropertyNode creates an AlarmAggregatorNode bound to this
 * node's AlarmManager and subscription path. The folder itself carries no real value and no
 * children by name, and it ignores subscription and lease updates.
 */
package com.garvozo.ignition.gateway.alarming.aggregation;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.AbstractNodePropertyManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.ext.AlarmAggregatorNode;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

public class AlarmMetricsNode extends AbstractNodePropertyManager implements BrowsableNode {

    private final TagPath subscriptionPath;
    private final AlarmManager alarmManager;

    private final LoggerEx logger = LoggerEx.newBuilder().build("AlarmAggregatorNode");

    public static final String ALARM_METRICS_NAME = "Alarm Metrics";
    public static final String ALT_ALARM_METRICS_NAME = "_Alarm Metrics";

    /**
     * Filled once at class load from the aggregator property list; each entry is a leaf Property
     * description with no value, its data type mapped from the property's Java type.
     */
    private static final List<NodeDescription> NODE_DESCRIPTIONS = new ArrayList<>();

    static {
        for (Property<?> property : AlarmAggregatorNode.ALARM_AGGREGATOR_PROPERTIES) {
            NODE_DESCRIPTIONS.add(
                NodeDescription.newBuilder()
                    .name(property.getName())
                    .objectType(TagObjectType.Property)
                    .dataType(DataType.getTypeForClass(property.getType()))
                    .value(null)
                    .hasChildren(false)
                    .build()
            );
        }
    }

    /**
     * Describes the folder as a Document-typed node with children, tagged with the AlarmMetrics
     * attribute; getBrowseInfo uses it with ALARM_METRICS_NAME.
     */
    public static NodeDescription getNodeDescription(String name) {
        return NodeDescription.newBuilder()
            .name(name)
            .objectType(TagObjectType.Node)
            .dataType(DataType.Document)
            .attributes(new NodeAttribute[] {CommonTagAttributes.AlarmMetrics})
            .hasChildren(true)
            .build();
    }

    public AlarmMetricsNode(AlarmManager alarmManager, TagPath subscriptionPath) {
        this.alarmManager = alarmManager;
        this.subscriptionPath = subscriptionPath;
    }

    @Override
    public void setSubscription(@Nullable NodeSubscription subscription) {
    }

    @Override
    public void setLeased(boolean value) {
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    /**
     * The folder publishes no properties of its own; its metrics come only through
     * getPropertyNode.
     */
    protected Collection<? extends Property<?>> getPublishedProperties() {
        return List.of();
    }

    protected Property<?> getDefaultSubscriptionProp() {
        return WellKnownTagProps.Value;
    }

    protected <T> T getPropertyValue(@Nullable Property<T> prop)
        throws PropertyNotFoundException {
        // Every request, for any prop or null, yields the same null value with
        // Uncertain_InitialValue quality.
        return (T) new BasicQualifiedValue(null, QualityCode.Uncertain_InitialValue);
    }

    @Override
    public Node getPropertyNode(Property<?> property) {
        // Only aggregator properties get a node; each call builds a new AlarmAggregatorNode with
        // the subscription monitor for that property.
        if (AlarmAggregatorNode.isAlarmAggregatorNode(property)) {
            return new AlarmAggregatorNode(
                alarmManager,
                this.subscriptionPath,
                property,
                getSubscriptionMonitor(property)
            );
        }
        // Any other property has no node here.
        return null;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public Node getChildNode(String name) {
        return null;
    }

    public QualityCode browse(
        List<NodeDescription> results,
        BrowseFilter filter,
        int startingOffset,
        AtomicInteger currentOffset,
        SecurityContext securityContext
    ) {
        // The filter, offsets and security context are not consulted: every call appends the full
        // precomputed list and reports Good quality.
        results.addAll(NODE_DESCRIPTIONS);
        return QualityCode.Good;
    }

    @Override
    public NodeDescription getBrowseInfo() {
        return AlarmMetricsNode.getNodeDescription(ALARM_METRICS_NAME);
    }

    @Override
    public String toString() {
        return "AlarmMetricsNode";
    }
}
