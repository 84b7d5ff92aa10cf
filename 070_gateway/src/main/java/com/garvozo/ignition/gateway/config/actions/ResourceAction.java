package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ReferenceHandling;

import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Sealed so that code switching over the action kinds knows every variant; adding a kind means
 * updating the permits list and ResourceActionSet.
 */
public sealed interface ResourceAction
    permits ResourceAction.Read,
        ResourceAction.ListResources,
        ResourceAction.Create,
        ResourceAction.Modify,
        ResourceAction.Delete,
        ResourceAction.Move,
        ResourceAction.Copy,
        ResourceAction.Rename
{


    /**
     * Carries who is performing the action, passed through to create, modify, delete, move, copy
     * and rename.
     */
    interface ContextObject {
        String getActor();
    }

    //<editor-fold desc="Inner classes used by the actions">

    /**
     * Contains an additional validation problem message
     */
    record ValidationFailure(String message) {}

    /**
     * Public class to define what settings were modified when create a resource
     */
    record CreateRequest(ResourcePath path, @Nullable String collectionName, Consumer<ResourceBuilder> builder) {}

    /**
     * Public class to define what settings were modified when modifying resources
     */
    record ModifyRequest(
        ResourcePath path,
        @Nullable String collectionName,
        ImmutableBytes signature,
        Consumer<ResourceBuilder> builder
        ) {}

    /**
     * Public class to define what are deleted when deleting resources
     */
    record DeleteRequest(ResourcePath path, ImmutableBytes signature, @Nullable String collectionName) {}

    //</editor-fold>

    //<editor-fold desc="Concrete Resource Actions">

    @FunctionalInterface
    non-sealed interface Read extends ResourceAction {

        // Must return a ReadResponse, never null; a missing resource is reported as NotFound
        // rather than by an exception or null.
        @NonNull ReadResponse read(
            ConfigurationManager manager,
            ResourcePath path,
            @Nullable String collectionName
        );
    }

    @FunctionalInterface
    non-sealed interface ListResources extends ResourceAction {

        // Must return a list, never null; an empty list means no resources of the type.
        @NonNull List<Resource> getResourcesOfType(ConfigurationManager manager, ResourceType type);

    }

    /**
     * Define how to create a resources
     */
    @FunctionalInterface
    non-sealed interface Create extends ResourceAction {

        // Takes a batch of requests and answers with one response for the whole batch.
        @NonNull StatefulModificationResponse create(
            ConfigurationManager configurationManager,
            List<CreateRequest> requests,
            ContextObject context
        );
    }

    /**
     * Define how to handle a modification request of a resource.
     */
    @FunctionalInterface
    non-sealed interface Modify extends ResourceAction {

        // Each ModifyRequest carries the signature the caller last saw, so the response can report
        // a Conflict when the stored resource no longer matches.
        @NonNull StatefulModificationResponse modify(
            ConfigurationManager manager,
            List<ModifyRequest> requests,
            ContextObject context
        );
    }

    @FunctionalInterface
    non-sealed interface Delete extends ResourceAction {
        // forceRemoval is passed through to the implementation;
        // StructuralModificationResponse.RequiresConfirmation carries the references that would be
        // lost.
        @NonNull StructuralModificationResponse delete(
            ConfigurationManager manager,
            List<DeleteRequest> requests,
            boolean forceRemoval,
            ContextObject context
        );
    }

    /**
     * Handles the move request
     */
    @FunctionalInterface
    non-sealed interface Move extends ResourceAction {
        /**
         *
         * @param manager   gateway level manager for all resources and their settings
         * @param type      the type of resource to move
         * @param fromCollection    the parent of the resource to move
         * @param fromName  the name of the resource to move
         * @param toCollection the parent of the new destination of the resource
         * @param toName    the new name of the resource
         * @param signature the signature of the resource
         * @param context   context object identifying the actor
         * @return  result of the move request, and any additional information
         */
        @NonNull StructuralModificationResponse move(
            ConfigurationManager manager,
            ResourceType type,
            @Nullable String fromCollection,
            @Nullable String fromName,
            @Nullable String toCollection,
            @Nullable String toName,
            ImmutableBytes signature,
            ContextObject context );
    }

    /**
     * Handles a copy request.
     */
    @FunctionalInterface
    non-sealed interface Copy extends ResourceAction {
        /**
         *
         * @param manager   gateway level manager for all resources and their settings
         * @param type      the type of resource to copy
         * @param fromCollectionName   the parent of the source resource
         * @param fromResourceName    the name of the source resource
         * @param toCollectionName the parent of the new destination of the resource
         * @param toResourceName    the name of the copied resource
         * @param signature the signature of the resource
         * @param context   context object identifying the actor
         * @return  result of the copy request, and any additional information
         */
        @NonNull StructuralModificationResponse copy(
            ConfigurationManager manager,
            ResourceType type,
            @Nullable String fromCollectionName,
            @Nullable String fromResourceName,
            @Nullable String toCollectionName,
            @Nullable String toResourceName,
            ImmutableBytes signature,
            ContextObject context );
    }

    /**
     * Handles a rename request
     */
    @FunctionalInterface
    non-sealed interface Rename extends ResourceAction {
        /**
         *
         * @param manager   gateway level manager for all resources and their settings
         * @param type      the type of resource to rename
         * @param oldCollectionName    the parent of the resource
         * @param oldName  the current name of the resource
         * @param referenceHandling user choice of what to do with any potential references
         * @param newName    the new name of the resource
         * @param context   context object identifying the actor
         * @return  result of the rename request, and any additional information
         */
        @NonNull StructuralModificationResponse rename(
            ConfigurationManager manager,
            ResourceType type,
            String oldCollectionName,
            String oldName,
            ReferenceHandling referenceHandling,
            @Nullable String newName,
            ContextObject context );
    }



    //</editor-fold>
}
