/*
 * Applies schema "visibleWhen" conditions, under which a property is visible only while a sibling
 * "driving" property holds one of the listed values. isNodeVisible checks one node against its
 * parent's current child values. onNodeChanged reacts to value changes: when the changed node is a
 * driving property, it recomputes the visibility of each sibling it drives. Conditions are read
 * from the parent's schema, with one entry per declared property that has a condition. They are
 * cached per parent path and built on first lookup.
 */
package com.garvozo.ignition.client.jsonedit;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.jsonschema.JsonSchema;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows or hides nodes according to the "visibleWhen" conditions in their schemas.
 */
public class JsonSchemaFilterListener implements NodeChangeListener
{
    /**
     * Keyed by the parent node's path; each entry is built once and reused for later changes under
     * the same path.
     */
    private final Map<JsonPath, VisibilityConditions> visibilityConditions = new HashMap<>();
    private VisibilityConditions lookupVisibilityConditions(DocumentNode node)
    {
        // A parent without a schema gets an empty set of conditions, so its children are never
        // shown or hidden by this listener.
        return visibilityConditions.computeIfAbsent(
            node.getPath(),
            path -> new VisibilityConditions(node.findSchema().orElse(null)));
    }

    /**
     * Returns true unless all of these hold: the node has a parent and a schema, the schema has a
     * visibleWhen condition, the driving sibling exists, and its value is not among the accepted
     * values.
     */
    public static boolean isNodeVisible(DocumentNode node)
    {
        // Mutable holder so that the nested lambdas can set the result.
        AtomicReference<Boolean> returnValue = new AtomicReference<>(true);

        Optional.ofNullable(node.getParent()) // DocumentNode.getParent *may* be null for root nodes
        .ifPresent(parent -> node.findSchema()
        .ifPresent(schema -> schema.getVisibleWhenCondition() // check if VisibleWhen tag present
        .map(schemaCondition -> new Condition(schemaCondition.getLeft(), node.getKeyAsString(), schemaCondition.getRight()))
        .ifPresent(condition -> {
            String drivingPropName = condition.drivingPropertyName;
            parent.findChild(drivingPropName)
            .ifPresent(drivingNode -> returnValue.set(condition.checkCondition(drivingNode.getValue())));
        })));

        return returnValue.get();
    }

    @Override
    public void onNodeChanged(DocumentNode node, String propertyName, Object oldValue, Object newValue)
    {
        // Only value changes matter; key or other property changes leave visibility alone.
        if ("value".equals(propertyName))
        {
            DocumentNode parent = node.getParent();
            if (parent != null)
            {
                // check if this node is a driving node
                lookupVisibilityConditions(parent).findDependents(node.getKeyAsString())
                .forEach(condition -> {
                    parent.findChild(condition.drivenPropertyName)
                    .ifPresent(drivenNode -> drivenNode.setVisible(condition.checkCondition(newValue)));
                });
            }
        }
    }


    private static class VisibilityConditions
    {

        /**
         * One driving property can drive several siblings, so each key holds a list of conditions.
         */
        Multimap<String, Condition> map =  ArrayListMultimap.create();

        VisibilityConditions(JsonSchema parentObjectSchema)
        {
            if (parentObjectSchema != null)
            {
                // examine properties for "visibleWhen" conditions
                parentObjectSchema.getDeclaredProperties().forEach(childPropertyName -> {
                    // Each declared property name is parsed as a one-step path to find that
                    // child's schema.
                    parentObjectSchema.findSchemaForPath(JsonPath.parse(childPropertyName))
                    .flatMap(JsonSchema::getVisibleWhenCondition)
                    .ifPresent(condition -> {
                        String drivingProp = condition.getLeft();
                        map.put(drivingProp, new Condition(drivingProp, childPropertyName, condition.getRight()));
                    });
                });
            }
        }

        Collection<Condition> findDependents(String drivingPropertyName) {
            // For a driving name with no conditions, the multimap returns an empty collection, so
            // the caller's loop does nothing.
            return map.get(drivingPropertyName);
        }
    }


    private static class Condition
    {
        String drivingPropertyName;
        String drivenPropertyName;

        List<JsonElement> acceptableValues;

        Condition(String drivingPropertyName, String drivenPropertyName, List<JsonElement> acceptableValues)
        {
            this.drivingPropertyName = drivingPropertyName;
            this.drivenPropertyName = drivenPropertyName;
            this.acceptableValues = acceptableValues;
        }

        /**
         * Each accepted JSON value is converted to a Java value and compared with equals; an empty
         * list always gives false.
         */
        boolean checkCondition(Object drivingPropertyValue) {
            for (JsonElement check : acceptableValues) {
                if (Objects.equals(JsonUtilities.json2Java(check), drivingPropertyValue)) {
                    return true;
                }
            }

            return false;
        }
    }
}
