/*
 * Implements the standard read, list, delete, rename, copy, move, modify and create actions on
 * configuration resources held by a ConfigurationManager. Each mutating action looks up the
 * current resources, builds a list of ChangeOperations, runs a validateResources hook, and sends
 * the whole list as one PushOperation. It waits on the push through awaitPush and turns its
 * exceptions into response variants. The sealed Impl classes have a plain subclass whose hook
 * accepts everything and a Validating subclass that decodes the resources with the type's codec
 * and passes them to a caller-supplied function. Rename and Delete gather references from every
 * registered type's reference delegate through findReferences before they change anything.
 */
package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.NotPrimaryException;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.ImmutableReferences;
import com.garvozo.ignition.gateway.config.Reference;
import com.garvozo.ignition.gateway.config.ReferenceHandling;
import com.garvozo.ignition.gateway.config.References;
import com.garvozo.ignition.gateway.config.ResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceReferenceDelegate;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.resourcecollection.PushOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Standard implementation of the various {@link ResourceAction} interfaces. Each implementation
 * contains common pre-processing, decoding, and finalization capabilities.
 * This class supports both validating and non-validating implementations.
 */
public final class DefaultResourceActions {
    /**
     * Reads a single resource from the configuration manager.
     */
    public static final class Read implements ResourceAction.Read {

        /**
         * Looks up the resource in the given collection, or the active one when collection is
         * null, and reports a folder as NotFound even though a resource exists at that path.
         */
        @Override
        public @NonNull ReadResponse read(
            ConfigurationManager manager,
            ResourcePath path,
            @Nullable String collection
        ) {
            return lookupResource(manager, path, collection).filter(r -> !r.isFolder())
                    .<ReadResponse>map(ReadResponse.Success::new)
                    .orElseGet(() -> new ReadResponse.NotFound(path));
        }
    }

    /**
     * Retrieves all resources of a given type.
     */
    public static final class ListResources implements ResourceAction.ListResources {
        /**
         * Hands back the manager's list for the type unchanged; no lookup helpers or filtering are
         * involved.
         */
        @Override
        public @NonNull List<Resource> getResourcesOfType(
            ConfigurationManager configurationManager,
            ResourceType resourceType
        ) {
            return configurationManager.getResources(resourceType);
        }
    }

    /**
     * Deletes a batch of resources of a single type in one push. The whole batch is rejected
     * without pushing anything if types differ or any resource is missing.
     */
    public static final class Delete implements ResourceAction.Delete {
        @Override
        public @NonNull StructuralModificationResponse delete(
            ConfigurationManager configurationManager, List<DeleteRequest> deletions,
            boolean force,
            ContextObject contextObject
        ) {
            // References and signatures build up across the loop so that confirmation and the push
            // cover the whole batch at once.
            List<References> references = new ArrayList<>();
            List<ResourceSignature> signatures = new ArrayList<>();
            ResourceType knownType = null;
            for (DeleteRequest request : deletions) {
                // The first request fixes the type, and each later request's type is compared with
                // it by reference. Example: types A, A pass; A, B returns Failure on the second
                // request.
                if (knownType == null) {
                    knownType = request.path().getResourceType();
                }
                else if (knownType != request.path().getResourceType()) {
                    // Returned before any push, so no resource in the batch is deleted.
                    return new StructuralModificationResponse.Failure(
                            new IllegalArgumentException("Cannot pass different resource types to deleteMultiple"));
                }

                ResourcePath path = request.path();
                String collection = request.collectionName();
                // One missing resource ends the whole batch with NotFound for that path; earlier
                // requests in the loop are discarded.
                Resource resource = lookupResource(configurationManager, path, collection).orElse(null);
                if (resource == null) {
                    return new StructuralModificationResponse.NotFound(path);
                }

                // References are gathered only when the resource is the active definition, meaning
                // no collection was named or the named collection is the defining one.
                if (isActiveDefinition(resource, collection)) {
                    references.addAll(findReferences(configurationManager, path));
                }

                // The delete signature pairs the caller-supplied signature bytes with the
                // resource's defining collection and its path, not with the collection named in
                // the request.
                signatures.add(new ResourceSignature(new ResourceId(resource.getDefiningCollectionName(), path),
                    request.signature()));
            }

            // allMatch on an empty list is true, so a batch with no active definitions, or whose
            // delegates found nothing, counts as having no references.
            boolean noReferences = references.stream().allMatch(References::isEmpty);
            // Without force, any reference stops the delete and hands the flattened references
            // back for confirmation. With force, the delete goes ahead and the same references are
            // still listed in Success.
            if (!noReferences && !force) {
                return new StructuralModificationResponse.RequiresConfirmation(
                    references.stream()
                        .map(Iterable::spliterator)
                        .flatMap(spliterator -> StreamSupport.stream(spliterator, false))
                        .toList()
                );
            }

            // One delete operation per request, in request order.
            List<ChangeOperation> operations =
                    signatures.stream().<ChangeOperation>map(ChangeOperation::newDeleteOp).toList();
            try {
                // Blocks for at most one minute. Timeouts, cancellation and interruption all
                // arrive as PushException from awaitPush.
                awaitPush(configurationManager.push(new PushOperation(operations, contextObject)));
                return new StructuralModificationResponse.Success(operations, references.stream().map(Iterable::spliterator)
                        .flatMap(spliterator -> StreamSupport.stream(spliterator, false))
                        .toList());
            }
            catch (NotPrimaryException notPrimaryException) {
                // A NotPrimaryException gets its own response instead of the generic Failure
                // below.
                return new StructuralModificationResponse.NotPrimary(notPrimaryException);
            }
            catch (PushException ex) {
                return new StructuralModificationResponse.Failure(ex);
            }
        }
    }

    /**
     * Rename with no validation: it keeps RenameImpl's hook, which always returns empty.
     */
    public static final class Rename extends RenameImpl {
        public Rename() {

        }
    }

    /**
     * Holds the rename logic. Only Rename and ValidatingRename may extend it, and they differ only
     * in validateResources.
     */
    public static sealed class RenameImpl implements ResourceAction.Rename permits Rename, ValidatingRename {

        public RenameImpl() {
        }

        /**
         * Renames by deleting the old resource and creating a copy at the new path. Reference
         * updates may be added to the same push, so all of these changes are pushed together.
         */
        @Override
        public @NonNull StructuralModificationResponse rename(
            ConfigurationManager configurationManager, ResourceType resourceType, String
            name,
            String newName,
            ReferenceHandling referenceHandling,
            @Nullable String collection,
            ContextObject contextObject
        ) {
            // An unregistered resource type throws IllegalStateException from getMeta instead of
            // returning a response.
            ResourceTypeMeta<?> meta = getMeta(configurationManager, resourceType);

            // Both paths come from the type's meta, so the names are turned into paths the same
            // way as elsewhere for this type.
            ResourcePath oldPath = meta.getPath(name);
            ResourcePath newPath = meta.getPath(newName);

            Optional<Resource> resourceOpt = lookupResource(configurationManager, oldPath, collection);
            if (resourceOpt.isEmpty()) {
                return new StructuralModificationResponse.NotFound(oldPath);
            }

            Resource existing = resourceOpt.get();

            // The target is checked in the same scope as the source: the named collection, or the
            // active resources when collection is null.
            if (lookupResource(configurationManager, newPath, collection).isPresent()) {
                return new StructuralModificationResponse.Conflict(newPath);
            }

            List<? extends
                    References> references = Collections.emptyList();

            // As in Delete, references are only gathered for the active definition; otherwise the
            // list stays empty and no reference updates are generated.
            if (isActiveDefinition(existing, collection)) {
                references = findReferences(configurationManager, oldPath);
            }

            boolean hasReferences = references.stream().anyMatch(r -> !r.isEmpty());
            // Only ABORT stops on references. Any other handling goes on, and only UPDATE rewrites
            // the references.
            if (hasReferences && referenceHandling == ReferenceHandling.ABORT) {
                return new StructuralModificationResponse.RequiresConfirmation(
                    references.stream()
                        .map(Iterable::spliterator)
                        .flatMap(spliterator -> StreamSupport.stream(spliterator, false))
                        .toList()
                );
            }

            List<ChangeOperation> changes = new ArrayList<>();

            // The defining collection is used for both the delete and the create, so the renamed
            // resource stays in the collection that actually defined it.
            String actualCollection = existing.getDefiningCollectionName();

            // The delete is signed with the existing content digest, not a caller-supplied
            // signature, and is kept in a variable so it can be taken out of the response later.
            ChangeOperation.DeleteResourceOperation
                operation = ChangeOperation.newDeleteOp(new ResourceSignature(
                    new ResourceId(actualCollection, existing.getResourcePath()),
                    existing.getContentDigest()
            ));
                changes.add(operation);

            // Copies the existing resource with the new path and the defining collection, then
            // stamps the last modification with the current actor.
            Resource newResource = LastModification.update(
                existing.toBuilder().setResourceCollectionName(actualCollection)
                        .setResourcePath(newPath)
                        .build(),
                contextObject.getActor()
            );

                // Operation order is delete, then create, then any reference updates.
                changes.add(ChangeOperation.newCreateOp(newResource));

            // Each References object produces the operations that point its references at newPath,
            // and they are appended after the create.
            if (referenceHandling == ReferenceHandling.UPDATE) {
                references.stream()
                    .map(ref -> ref.updateReferences(newPath))
                    .flatMap(Collection::stream)
                    .forEach(changes::add);
            }

            // Validation runs after all operations are built but before the push, so a
            // ValidationFailure leaves the configuration untouched. The context carries the old
            // name next to the renamed resource.
            Optional<ValidationFailure> errors = validateResources(new RenameContext(name, newResource, meta.getCodec()));
            if (errors.isPresent()) {
                return new StructuralModificationResponse.ValidationFailure(errors.get());
            }

            try {
                awaitPush(configurationManager.push(new PushOperation(changes, contextObject)));
                changes.remove(operation); // we need the operation for the push, but we don't want the delete in the response
               // The reported changes are the create operation followed by any reference updates.
               return new StructuralModificationResponse.Success(
                    changes,
                    references.stream().map(Iterable::spliterator)
                        .flatMap(spliterator -> StreamSupport.stream(spliterator, false))
                        .toList()
                );
            }
            catch (NotPrimaryException notPrimaryException) {
                return new StructuralModificationResponse.NotPrimary(notPrimaryException);
            }
            catch (PushException ex) {
                return new StructuralModificationResponse.Failure(ex);
            }
        }

        /**
         * Default hook: always passes. ValidatingRename overrides it to decode the resource and
         * run its validator.
         */
        protected Optional<ValidationFailure> validateResources(RenameContext resources) {
            return Optional.empty();
        }

        /**
         * Input to the validation hook: the name before renaming, the renamed resource, and the
         * codec of its type.
         */
        public record RenameContext(String oldName, Resource resource, ResourceCodec<?> codec) {
        }
    }

    /**
     * Copy with no validation: it keeps CopyImpl's hook, which always returns empty.
     */
    public static final class Copy extends CopyImpl {
    }

    /**
     * Holds the copy logic. Only Copy and ValidatingCopy may extend it, and they differ only in
     * validateResources.
     */
    public static sealed class CopyImpl implements ResourceAction.Copy permits Copy, ValidatingCopy {
        public CopyImpl() {
        }

        /**
         * Creates a new resource from an existing one under a new name, a new collection, or both.
         * Only a create operation is pushed, so the source stays in place.
         */
        @Override
        public @NonNull StructuralModificationResponse copy(
            ConfigurationManager configurationManager,
            ResourceType resourceType,
            @Nullable String fromName,
            @Nullable String toName,
            @Nullable String fromCollection,
            @Nullable String toCollection,
            ImmutableBytes signature,
            ContextObject contextObject
        ) {
            ResourceTypeMeta<?> meta = getMeta(configurationManager, resourceType);

            // A singleton is found by type alone, so names must be blank. The only change left is
            // the collection, so a blank toCollection is rejected here.
            if (meta.isSingleton()) {
                if(!StringUtils.isBlank(fromName) || !StringUtils.isBlank(toName)) {
                    return new StructuralModificationResponse.InvalidRequest(
                        "fromName and toName not allowed for singleton resources");
                }
                // Both names were just checked to be blank, and isNameChange is false whenever
                // either name is blank.
                assert !isNameChange(fromName, toName);
                if (StringUtils.isBlank(toCollection)) {
                    return new StructuralModificationResponse.InvalidRequest("Move operation must change the collection");
                }
            }
            else if (StringUtils.isBlank(fromName)) {
                return new StructuralModificationResponse.InvalidRequest("fromName must not be empty");
            } else if (!StringUtils.isBlank(toName) && !ResourceUtil.isLegalName(toName)) {
                return new StructuralModificationResponse.InvalidRequest("toName is not a legal name");
            }

            ResourcePath fromPath = meta.getPath(fromName);
            Optional<Resource> fromResource;

            // A blank fromCollection means the active resource at the path is copied.
            if (!StringUtils.isBlank(fromCollection)) {
                fromResource = configurationManager.getResource(fromCollection, fromPath);
            }
            else {
                fromResource = configurationManager.getResource(fromPath);
            }

            if (fromResource.isEmpty()) {
                return new StructuralModificationResponse.NotFound(fromPath);
            }

            // The caller's signature must equal the source's current signature exactly. A mismatch
            // is reported as InvalidRequest, not as Conflict.
            if (!fromResource.get().getResourceSignature().signature().equals(signature)) {
                return new StructuralModificationResponse.InvalidRequest("Signature does not match");
            }

            // Both comparisons ignore case. Example: fromName "Pump", toName "pump", and
            // toCollection "core" against a defining collection "Core" give no change at all, so
            // the request is rejected.
            boolean nameChange = isNameChange(fromName, toName);
            String definingCollectionName = fromResource.get().getDefiningCollectionName();
            boolean collectionChange = isCollectionChange(definingCollectionName, toCollection);

            if (!nameChange && !collectionChange) {
                return new StructuralModificationResponse.InvalidRequest("No changes specified");
            }

            // Starting from the source's builder keeps its content and attributes; only the path,
            // collection and uuid are replaced below.
            ResourceBuilder
                    toResource = fromResource.get().toBuilder();

            if (nameChange) {
                assert !meta.isSingleton();

                toResource.setResourcePath(meta.getPath(toName));
            }

            if (collectionChange) {
                // Without a collection change, the copy goes into the source's defining
                // collection, not into the collection it was looked up in.
                toResource.setResourceCollectionName(toCollection);
            }
            else {
                toResource.setResourceCollectionName(fromResource.get().getDefiningCollectionName());
            }

            // A fresh random uuid attribute keeps the copy from sharing the source's uuid.
            toResource.putAttribute("uuid", UUID.randomUUID().toString());

            Resource newResource = LastModification.update(toResource.build(), contextObject.getActor());

            // oldCollection falls back to the defining collection only when fromCollection is
            // null; a blank but non-null value is passed through as given.
            Optional<ValidationFailure> errors =
                validateResources(new CopyContext(
                    fromName,
                    fromCollection != null ? fromCollection : definingCollectionName,
                    newResource,
                    meta.getCodec()
            ));
            if (errors.isPresent()) {
                return new StructuralModificationResponse.ValidationFailure(errors.get());
            }

            // A single create operation; nothing is deleted.
            List<ChangeOperation> changes = List.of(ChangeOperation.newCreateOp(newResource));

            try {
                awaitPush(configurationManager.push(new PushOperation(changes, contextObject)));
                return new StructuralModificationResponse.Success(changes, List.of());
            }
            catch (PushConflictException ex) {
                // A push conflict is reported against the copy's path, so the caller can tell that
                // the target already exists or changed.
                return new StructuralModificationResponse.Conflict(newResource.getResourcePath());
            }
            catch (NotPrimaryException ex) {
                return new StructuralModificationResponse.NotPrimary(ex);
            }
            catch (PushException ex) {
                return new StructuralModificationResponse.Failure(ex);
            }
        }

        /**
         * Default hook: always passes. ValidatingCopy overrides it.
         */
        protected Optional<ValidationFailure> validateResources(CopyContext resources) {
            return Optional.empty();
        }

        /**
         * Input to the validation hook: the source name and collection, the new resource, and the
         * codec of its type.
         */
        public record CopyContext(String oldName, String oldCollection, Resource resource, ResourceCodec<?> codec) {
        }
    }

    /**
     * Move with no validation: it keeps MoveImpl's hook, which always returns empty.
     */
    public static final class Move extends MoveImpl {

        public Move() {
        }
    }

    /**
     * Holds the move logic. Only Move and ValidatingMove may extend it, and they differ only in
     * validateResources.
     */
    public static sealed class MoveImpl implements ResourceAction.Move permits Move, ValidatingMove {
        public MoveImpl() {
        }

        /**
         * Moves a resource to another collection by creating it there and deleting the original in
         * the same push. The name cannot change.
         */
        @Override
        public @NonNull StructuralModificationResponse move(
            ConfigurationManager configurationManager,
            ResourceType resourceType,
            @Nullable String fromName,
            @Nullable String toName,
            @Nullable String fromCollection,
            @Nullable String toCollection,
            ImmutableBytes signature,
            ContextObject contextObject
        ) {
            ResourceTypeMeta<?> meta = getMeta(configurationManager, resourceType);

            // Singletons must not carry names; the assert holds because isNameChange needs both
            // names to be non-blank.
            if (meta.isSingleton()) {
                if(!StringUtils.isBlank(fromName) || !StringUtils.isBlank(toName)) {
                    return new StructuralModificationResponse.InvalidRequest(
                            "Names cannot be provided for singleton resources");
                }
                assert !isNameChange(fromName, toName);
            }
            else if (StringUtils.isBlank(fromName)) {
                return new StructuralModificationResponse.InvalidRequest("fromName must not be empty");
            } else if (!StringUtils.isBlank(toName) && !ResourceUtil.isLegalName(toName)) {
                return new StructuralModificationResponse.InvalidRequest("toName is not a legal name");
            }

            // Every move needs a target collection, whether or not the type is a singleton.
            if (StringUtils.isBlank(toCollection)) {
                return new StructuralModificationResponse.InvalidRequest("Move operation must change the collection");
            }

            ResourcePath fromPath = meta.getPath(fromName);
            Resource fromResource;

            if (!StringUtils.isBlank(fromCollection)) {
                fromResource = configurationManager.getResource(fromCollection, fromPath).orElse(null);
            }
            else {
                fromResource = configurationManager.getResource(fromPath).orElse(null);
            }

            if (fromResource == null) {
                return new StructuralModificationResponse.NotFound(fromPath);
            }

            // As in Copy, a stale signature from the caller is rejected as an invalid request.
            if (!fromResource.getResourceSignature().signature().equals(signature)) {
                return new StructuralModificationResponse.InvalidRequest("Signature does not match");
            }

            // Order of checks: no change at all is rejected first, then any name change is
            // rejected. Example: fromName "a", toName "b", toCollection "other" is rejected for
            // the name change even though the collection differs.
            boolean nameChange = isNameChange(fromName, toName);
            boolean collectionChange =
                    isCollectionChange(fromResource.getDefiningCollectionName(), toCollection);

            if (!nameChange && !collectionChange) {
                return new StructuralModificationResponse.InvalidRequest("No changes specified");
            }

            ResourceBuilder
                    toResource = fromResource.toBuilder();

            if (nameChange) {
                return new StructuralModificationResponse.InvalidRequest("Name change not allowed for move operation");
            }

            // Only the collection is replaced; path, content and attributes, including uuid, are
            // carried over unchanged.
            toResource.setResourceCollectionName(toCollection);

            Resource newResource = LastModification.update(toResource.build(), contextObject.getActor());

            // Unlike Copy, oldCollection is passed exactly as given and may be null.
            Optional<ValidationFailure> errors =
                validateResources(new MoveContext(fromName, fromCollection, newResource, meta.getCodec()));
            if (errors.isPresent()) {
                return new StructuralModificationResponse.ValidationFailure(errors.get());
            }

            // The create comes first, then the delete. The delete is signed with
            // ResourceUtil.getTrueSignature of the source, not with the caller's signature.
            List<ChangeOperation> changes = List.of(ChangeOperation.newCreateOp(newResource),
                ChangeOperation.newDeleteOp(ResourceUtil.getTrueSignature(fromResource)));

            try {
               awaitPush(configurationManager.push(new PushOperation(changes, contextObject)));
                return new StructuralModificationResponse.Success(changes, List.of());
            }
            catch (PushConflictException ex) {
                return new StructuralModificationResponse.Conflict(newResource.getResourcePath());
            }
            catch (NotPrimaryException ex) {
                return new StructuralModificationResponse.NotPrimary(ex);
            }
            catch (PushException ex) {
                return new StructuralModificationResponse.Failure(ex);
            }
        }

        protected Optional<ValidationFailure> validateResources(MoveContext resources) {
            return Optional.empty();
        }

        public record MoveContext(String oldName, String oldCollection, Resource resource, ResourceCodec<?> codec) {
        }
    }

    /**
     * What a copy validator receives: the source name and collection plus the decoded copy.
     */
    public record CopyResource<R>(String oldName, String oldCollection, DecodedResource<R> resource) {
    }

    /**
     * Copy that decodes the new resource with its type's codec and passes it to a caller-supplied
     * validator.
     */
    public static final class ValidatingCopy<R>
        extends CopyImpl {
        private final Function<
            CopyResource<R>, Optional<ValidationFailure>>
            validator;

        public ValidatingCopy(Function<
            CopyResource<R>, Optional<ValidationFailure>> validator) {
            this.validator = validator;
        }


        /**
         * The cast to DecodedResource<R> is unchecked, so the validator's R must match the codec
         * of the type being copied. A DecodingException becomes a ValidationFailure and the
         * validator is not called.
         */
        @Override
        public Optional<ValidationFailure> validateResources(CopyContext resource) {
            try {
                return validator.apply(new CopyResource<>(
                    resource.oldName(),
                    resource.oldCollection(),
                    (DecodedResource<R>) resource.codec().decode(resource.resource())
                ));
            }
            catch (DecodingException e) {
                return Optional.of(new ValidationFailure("Unable to decode resource: " + e.getMessage()));
            }
        }
    }

    /**
     * What a create validator receives: every decoded resource of the batch at once.
     */
    public record CreateResources<R>(Set<CreateResource<R>> resources) {
    }

    public record CreateResource<R>(DecodedResource<R> resource) {

    }

    /**
     * Create that decodes every new resource and runs one validator over the whole batch.
     */
    public static final class ValidatingCreate<R> extends CreateImpl {
        private final Function<CreateResources<R>, Optional<ValidationFailure>> validator;

        public ValidatingCreate(Function<CreateResources<R>, Optional<ValidationFailure>> validator) {
            this.validator = validator;
        }

        @Override
        public Optional<ValidationFailure> validateResources(Set<CreateContext> resources) {
            // Results are kept in a HashSet, so entries that are equal as records are collapsed
            // into one.
            Set<CreateResource<R>> set = new HashSet<>(resources.size());
            try {
                // The first resource that fails to decode ends validation with a
                // ValidationFailure; later resources are not decoded and the validator is not
                // called.
                for (CreateContext resource : resources) {
                    set.add(new CreateResource<R>((DecodedResource<R>) resource.codec().decode(resource.resource())));
                }
            }
            catch (DecodingException e) {
                return Optional.of(new ValidationFailure("Unable to decode resource: " + e.getMessage()));
            }

            // The validator runs once with the complete set, so it can check resources against
            // each other within the batch.
            return validator.apply(new CreateResources<>(set));
        }
    }

    /**
     * What a rename validator receives: the name before renaming plus the decoded renamed
     * resource.
     */
    public record RenameResource<R>(String oldName, DecodedResource<R> resource) {
    }

    /**
     * Rename that decodes the renamed resource and passes it to a caller-supplied validator.
     */
    public static final class ValidatingRename<R> extends RenameImpl {
        private final Function<RenameResource<R>, Optional<ValidationFailure>> validator;

        public ValidatingRename(Function<RenameResource<R>, Optional<ValidationFailure>> validator) {
            this.validator = validator;
        }


        @Override
        protected Optional<ValidationFailure> validateResources(RenameContext resource) {
            // Decoding failure yields ValidationFailure, so the rename is never pushed.
            try {
                return validator.apply(new RenameResource<>(
                    resource.oldName(),
                    (DecodedResource<R>) resource.codec().decode(resource.resource())
                ));
            }
            catch (DecodingException e) {
                return Optional.of(new ValidationFailure("Unable to decode resource: " + e.getMessage()));
            }
        }
    }

    /**
     * What a modify validator receives: every decoded modified resource of the batch at once.
     */
    public record ModifyResources<R>(Set<ModifyResource<R>> resources) {
    }

    public record ModifyResource<R>(DecodedResource<R> resource) {}

    /**
     * Modify that decodes every modified resource and runs one validator over the whole batch.
     */
    public static final class ValidatingModify<R> extends ModifyImpl {
        private final Function<ModifyResources<R>, Optional<ValidationFailure>> validator;

        public ValidatingModify(Function<ModifyResources<R>, Optional<ValidationFailure>> validator) {
            this.validator = validator;
        }

        @Override
        public Optional<ValidationFailure> validateResources(Set<ModifyContext> resources) {
            // A HashSet, as in ValidatingCreate, so records that are equal are collapsed.
            Set<ModifyResource<R>> set = new HashSet<>(resources.size());
            try {
                for (ModifyContext resource : resources) {
                    set.add(new ModifyResource<>((DecodedResource<R>) resource.codec().decode(resource.resource())));
                }
            }
            catch (DecodingException e) {
                // As with the other validating actions, a decoding failure is reported as a
                // ValidationFailure.
                return Optional.of(new ValidationFailure("Unable to decode resource: " + e.getMessage()));
            }

            // Only reached when every resource decoded.
            return validator.apply(new ModifyResources<>(set));
        }
    }

    /**
     * What a move validator receives: the source name and collection, which may be null, plus the
     * decoded moved resource.
     */
    public record MoveResource<R>(String oldName, String oldCollection, DecodedResource<R> resource) {

    }

    /**
     * Move that decodes the moved resource and passes it to a caller-supplied validator.
     */
    public static final class ValidatingMove<R> extends MoveImpl {
        private final Function<MoveResource<R>, Optional<ValidationFailure>> validator;

        public ValidatingMove(Function<MoveResource<R>, Optional<ValidationFailure>> validator) {
            this.validator = validator;
        }


        @Override
        public Optional<ValidationFailure> validateResources(MoveContext resource) {
            // The unchecked cast has the same requirement as in the other validating actions: R
            // must match the type's codec.
            try {
                return validator.apply(new MoveResource<>(
                    resource.oldName(),
                    resource.oldCollection(),
                    (DecodedResource<R>) resource.codec().decode(resource.resource())
                ));
            }
            catch (DecodingException e) {
                return Optional.of(new ValidationFailure("Unable to decode resource: " + e.getMessage()));
            }
        }
    }

    /**
     * False when toCollection is blank, and otherwise compared ignoring case. Example: "Core"
     * against "core" is no change; "core" against "site" is.
     */
    private static boolean isCollectionChange(String fromCollection, String toCollection) {
        return !StringUtils.isBlank(toCollection) && !toCollection.equalsIgnoreCase(fromCollection);
    }

    /**
     * True only when both names are non-blank and differ ignoring case. Example: null and "b"
     * gives false, "a" and "A" gives false, "a" and "b" gives true.
     */
    private static boolean isNameChange(String fromName, String toName) {
        return !StringUtils.isBlank(fromName) && !StringUtils.isBlank(toName) && !fromName.equalsIgnoreCase(toName);
    }

    /**
     * Resolves the type's meta from the manager's registry; an unregistered type throws
     * IllegalStateException instead of returning a response.
     */
    private static @NonNull ResourceTypeMeta<?> getMeta(
        ConfigurationManager configurationManager,
        ResourceType resourceType
    ) {
        return configurationManager.getResourceTypeMetaRegistry()
            .find(resourceType)
            .orElseThrow(() -> new IllegalStateException("Unable to find resource type meta: " + resourceType));
    }

    /**
     * Modifies one or more resources.
     */
    public static final class Modify extends ModifyImpl {

        public Modify() {
        }
    }

    /**
     * Holds the modify logic. Only Modify and ValidatingModify may extend it.
     */
    private static sealed class ModifyImpl implements ResourceAction.Modify permits Modify, ValidatingModify {

        public ModifyImpl() {
        }

        /**
         * Applies each request's builder callback to a copy of the current resource and pushes one
         * modify operation per request. All operations go in a single push after validation.
         */
        @Override
        public @NonNull StatefulModificationResponse modify(
            ConfigurationManager manager,
            List<ModifyRequest> requests,
            ContextObject contextObject
        ) {
            List<ChangeOperation> changes = new ArrayList<>(requests.size());
            Set<ModifyContext> resources = new HashSet<>(requests.size());
            for (ModifyRequest change : requests) {
                ResourcePath path = change.path();
                // Meta is resolved for each request, so unlike Delete a batch may mix resource
                // types.
                ResourceTypeMeta<?> meta =
                    getMeta(manager, change.path().getResourceType());

                // The first missing resource returns NotFound, and nothing in the batch is pushed.
                Resource resource = lookupResource(manager, path, change.collectionName()).orElse(null);
                if (resource == null) {
                    return new StatefulModificationResponse.NotFound(path);
                }

                String actualCollection = resource.getDefiningCollectionName();
                // The defining collection is set before the caller's callback runs, so the
                // callback starts from the defining collection and may still change it.
                ResourceBuilder builder = resource.toBuilder().setResourceCollectionName(actualCollection);

                change.builder().accept(builder);

                // The last modification is stamped after the callback, so the callback's edits are
                // included in what is stamped.
                Resource newResource = LastModification.update(builder.build(), contextObject.getActor());

                // The signature names the defining collection and the original path with the
                // caller's signature bytes, whatever path the callback sets.
                ResourceSignature
                    signature =
                    new ResourceSignature(new ResourceId(actualCollection, path),
                        change.signature());

                changes.add(ChangeOperation.newModifyOp(newResource, signature));
                resources.add(new ModifyContext(newResource, meta.getCodec()));
            }

            // Validation sees every modified resource before anything is pushed.
            Optional<ValidationFailure> errors = validateResources(resources);
            if (errors.isPresent()) {
                return new StatefulModificationResponse.ValidationFailure(errors.get());
            }

            try {
                awaitPush(manager.push(new PushOperation(changes, contextObject)));
                return new StatefulModificationResponse.Success(changes);
            }
            catch (NotPrimaryException notPrimaryException) {
                return new StatefulModificationResponse.NotPrimary(notPrimaryException);
            }
            catch (PushException ex) {
                return new StatefulModificationResponse.Failure(ex);
            }
        }

        /**
         * Default hook: always passes. ValidatingModify overrides it.
         */
        protected Optional<ValidationFailure> validateResources(Set<ModifyContext> resources) {
            return Optional.empty();
        }

        /**
         * A modified resource paired with the codec of its type, for the validation hook.
         */
        public record ModifyContext(Resource resource, ResourceCodec<?> codec) {
        }
    }

    /**
     * Creates zero or more resources.
     */
    public static final class Create extends CreateImpl {

    }

    /**
     * Holds the create logic. Only Create and ValidatingCreate may extend it.
     */
    private static sealed class CreateImpl implements ResourceAction.Create permits Create, ValidatingCreate {

        /**
         * Builds a new resource for each request and pushes all creates together after validation.
         * An empty request list still pushes an empty operation list.
         */
        @Override
        public @NonNull StatefulModificationResponse create(
            ConfigurationManager manager,
            List<CreateRequest> changes,
            ContextObject contextObject
        ) {
            List<ChangeOperation> changeOperations = new ArrayList<>(changes.size());
            Set<CreateContext> resources = new HashSet<>(changes.size());
            for(CreateRequest change : changes) {
                ResourceTypeMeta<?> meta = getMeta(manager,
                    change.path()
                    .getResourceType());

                // A null collection name falls back to the type's preferred collection. An empty
                // string is not null, so it is used as given.
                ResourceBuilder builder = Resource.newBuilder()
                        .setResourceCollectionName(Objects.toString(change.collectionName(), meta.getPreferredCollection()))
                        .setResourcePath(change.path());

                // Resource-type folders get no uuid; every other new resource gets a random one.
                if (!change.path().isResourceTypeFolder()) {
                    builder.putAttribute("uuid", UUID.randomUUID().toString());
                }

                // The caller's callback runs after the uuid and path are set, so it can overwrite
                // either.
                change.builder().accept(builder);
                Resource resource = builder.build();
                resource  = LastModification.update(resource, contextObject.getActor());

                // Each resource is added for validation with its type's codec, in the same pass
                // that queues its create operation.
                resources.add(new CreateContext(resource, meta.getCodec()));

                changeOperations.add(ChangeOperation.newCreateOp(resource));
            }

            Optional<ValidationFailure> errors = validateResources(resources);
            if (errors.isPresent()) {
                return new StatefulModificationResponse.ValidationFailure(errors.get());
            }

            try {
                PushOperation pushOperation = new PushOperation(changeOperations, contextObject);
                awaitPush(manager.push(pushOperation));
            }
            catch (NotPrimaryException notPrimary) {
                return new StatefulModificationResponse.NotPrimary(notPrimary);
            }
            catch (PushConflictException conflict) {
                // A conflict, for instance with a resource that already exists, gets its own
                // response, separate from the generic Failure.
                return new StatefulModificationResponse.Conflict(conflict);
            }
            catch (PushException e) {
                return new StatefulModificationResponse.Failure(e);
            }

            // Reached only when the push completed within the timeout.
            return new StatefulModificationResponse.Success(changeOperations);
        }

        /**
         * Default hook: always passes. ValidatingCreate overrides it.
         */
        protected Optional<ValidationFailure> validateResources(Set<CreateContext> resources) {
            return Optional.empty();
        }

        public record CreateContext(@NonNull Resource resource, @NonNull ResourceCodec<?> codec) {}
    }

    /**
     * Waits at most one minute for the push and turns every kind of failure into a PushException,
     * so callers need only PushException handlers.
     */
    private static void awaitPush(CompletableFuture<Void> future) throws PushException {
        try {
            future.get(1, TimeUnit.MINUTES);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new PushException("Interrupted while waiting for push to complete", e);
        }
        catch (CancellationException e) {
            throw new PushException("Push operation cancelled", e);
        }
        catch (TimeoutException e) {
            throw new PushException("Timed out waiting for push to complete.", e);
        }
        catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // A PushException cause is rethrown unwrapped, so its specific type reaches the
            // callers' catch blocks for NotPrimary or conflict.
            if (cause instanceof PushException pushException) {
                throw pushException;
            } else {
                // Any other cause is wrapped, so callers report it as a generic Failure.
                throw new PushException("Unexpected exception while waiting for push to complete: ", cause);
            }
        }
    }

    /**
     * Null means the active resource at the path; otherwise the lookup is limited to the named
     * collection.
     */
    private static Optional<Resource> lookupResource(
        ConfigurationManager manager,
        ResourcePath path,
        @Nullable String collection
    ) {
        if (collection == null) {
            return manager.getResource(path);
        }

        return manager.getResource(collection, path);
    }

    /**
     * Decides whether reference checks apply: always when no collection is named, otherwise only
     * when the named collection is the one that defines the resource.
     */
    private static boolean isActiveDefinition(Resource resource, @Nullable String collection) {
        if (collection == null) {
            // Without a collection, the active resource with the given path is assumed,
            // so the reference check is required.
            return true;
        }

        return collection.equals(resource.getDefiningCollectionName());
    }

    /**
     * Asks one delegate for references. Delegates that support resource references return them
     * directly; otherwise the plain references are wrapped in one ImmutableReferences. An empty
     * result gives an empty list, so no empty wrapper is added.
     */
    private static Collection<? extends
            References> findReferences(
                    ConfigurationManager manager,
                    ResourcePath path,
                    ResourceReferenceDelegate<?> delegate
    ) {
        if (delegate.resourceReferencesSupported()) {
            return delegate.getResourceReferences(manager, path);
        }

        Collection<Reference> references = delegate.getReferences(manager, path);
        if (references.isEmpty()) {
            return Collections.emptyList();
        }

        return Collections.singletonList(new ImmutableReferences(references));
    }

    /**
     * Consults the reference delegate of every registered resource type, not only the type at the
     * path. Example: with three registered types, all three delegates are asked and their results
     * are joined into one list.
     */
    private static List<? extends
            References> findReferences(ConfigurationManager manager, ResourcePath path) {
        return manager.getResourceTypeMetaRegistry()
                .getAllTypes()
                .stream()
                .map(ResourceTypeMeta::getReferenceDelegate)
                .map(delegate -> findReferences(manager, path, delegate))
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * A private constructor, so the class is never instantiated and serves only as a holder for
     * the nested actions and helpers.
     */
    private DefaultResourceActions() { }
}
