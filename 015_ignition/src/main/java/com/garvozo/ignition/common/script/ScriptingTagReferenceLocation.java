package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;

import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Locates a tag reference inside a project resource used by scripting, such as a gateway event
 * script.
 */
public class ScriptingTagReferenceLocation extends TagReferenceLocation {

    /**
     * Creates a tag reference location for a gateway event script
     *
     * @param project      the project the resource belongs to
     * @param resourcePath the resource path of the event config
     * @param function     the function name to set on the location
     * @param script       the script to set on the location; not set if null
     */
    public static ScriptingTagReferenceLocation gatewayEvents(
        String project,
        @NonNull ResourcePath resourcePath,
        @NonNull String function,
        @Nullable String script
    ) {
        // Only the folder path of the resource path is used as the resource id's path, together
        // with its resource type.
        return create(project, resourcePath.getResourceType(), resourcePath.getFolderPath(), l -> {
            l.setFunction(function);
            // A null script leaves the builder's script unset rather than storing null.
            if (script != null) {
                l.setScript(script);
            }
        });
    }

    private static ScriptingTagReferenceLocation create(
        String projectId,
        @NonNull ResourceType resourceType,
        @NonNull String resourcePath,
        @NonNull Consumer<Builder> applyProps
    ) {
        // The resource id is built before the caller's properties are applied, so applyProps only
        // adds details on top of it.
        Builder builder = builder(new ResourceId(projectId, resourceType, resourcePath));

        applyProps.accept(builder);

        // The builder is consumed by the private constructor; create and gatewayEvents are the
        // only ways to get an instance.
        return new ScriptingTagReferenceLocation(builder);
    }

    private ScriptingTagReferenceLocation(Builder builder) {
        super(builder);
    }
}
