package com.garvozo.ignition.gateway.resourcecollection;

import com.google.errorprone.annotations.CheckReturnValue;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionImmutableException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.NonNull;

/**
 * The ResourceCollectionManager provides a simple interface for directly reading and modifying resource collections
 * on a gateway.
 */
public interface ResourceCollectionManager {

    /**
     * The default format used to create new names within {@link #createSafe(String, ResourceCollectionManifest, List)}.
     * <p>
     * The name pattern is formatted with a single integer argument, which is used to create new collection
     * names. The default pattern is "{@value}" and is used when a collection with the requested name already exists.
     */
    String DEFAULT_NAME_PATTERN = "_%s";

    /**
     * Listeners registered here are notified of collection changes; removal is expected to use the
     * same instance that was added.
     */
    void addListener(ResourceCollectionListener listener);

    void removeListener(ResourceCollectionListener listener);

    /**
     * Checks if the collection with the given name is mutable.
     * @param collectionName The name of the collection to check
     * @return Whether the collection is mutable. Always {@code true} for the default implementation
     */
    default boolean isMutable(String collectionName) {
        // Implementations that hold read-only collections override this; copy() consults it before
        // building the new collection.
        return true;
    }

    /**
     * Create a new Resource Collection on the gateway in the named slot with the given manifest data and file resources.
     *
     * <p>The name of the collection must be a simple filename format, and must not already be in use.
     *
     * <p>Any Resources provided in the resource list should specify the same name as the Resource Collection name.
     * Otherwise, the resource will not be added.
     *
     * @param name The name to use for the Resource Collection.
     * @param manifest The manifest data to use
     * @param resources The file resources to add to the Resource Collection
     *
     * @throws NameInUseException if the caller tried to name a collection using a name that is already used.
     * @throws IllegalArgumentException if the provided collection name does not match the expected pattern
     * @throws IOException if an low-level I/O error occurs in creating the resource collection files on the gateway.
     */
    void create(String name, ResourceCollectionManifest manifest, List<Resource> resources)
        throws IllegalArgumentException, IOException, NameInUseException;

    /**
     * Create a new Resource Collection on the gateway in the named slot with the given manifest data and file resources.
     *
     * If the requested name is already in use, this method will append a number to the end of the name, counting up
     * from 1 until an unused name is found, using {@link #DEFAULT_NAME_PATTERN}.
     * <p>
     * This method will not add any resources from {@code resources} which do not have the same name as the requested
     * name.
     * <p>
     * For example, if collections named {@code Example}, {@code Example_1}, and {@code Example_2} already exist when
     * {@code createSafe("Example", manifest, resources);} is called, then the collection will be created with the name
     * {@code Example_3}. The name used is returned by this method.
     *
     * @return the name of the collection that was created.
     *
     * @throws IllegalArgumentException if the provided collection name does not match the expected pattern
     * @throws IOException if an low-level I/O error occurs in creating the resource collection files on the gateway.
     */
    default String createSafe(String name, ResourceCollectionManifest manifest, List<Resource> resources)
        throws IllegalArgumentException, IOException {
        // Delegates with "_%s", so a taken name "Example" becomes "Example_1", then "Example_2",
        // and so on.
        return createSafe(name, manifest, resources, DEFAULT_NAME_PATTERN);
    }

    /**
     * Create a new Resource Collection on the gateway in the named slot with the given manifest data and file resources.
     *
     * If the requested name is already in use, this method will append a number to the end of the name, counting up
     * from 1 until an unused name is found. The new number is appended to the end of the collection name using the
     * specified pattern.
     * <p>
     * This method will not add any resources which do not have the same name as the requested name.
     * <p>
     * For example, if collections named {@code Example}, {@code Example (1)}, and {@code Example (2)} already exist
     * when {@code createSafe("Example", manifest, resources, " (%d)");} is called, then the collection will be created
     * with the name {@code Example (3)}. The name used is returned by this method.
     *
     * @return the name of the collection that was created.
     *
     * @throws IllegalArgumentException if the provided collection name or pattern does not match the expected pattern
     * @throws IOException if an low-level I/O error occurs in creating the resource collection files on the gateway.
     */
    default String createSafe(String name, ResourceCollectionManifest manifest, List<Resource> resources,
                              String namePattern)
        throws IllegalArgumentException, IOException {
        // The suffix counter starts at 1 and is only advanced after a NameInUseException, so the
        // first attempt uses the name unchanged.
        int i = 1;
        var modifiedName = name;
        var modifiedResources = resources;
        // Loops until create succeeds; IOException and IllegalArgumentException escape at once,
        // and only a name clash retries, so a pattern that never yields a free name spins forever.
        while (true) {
            try {
                create(modifiedName, manifest, modifiedResources);
                return modifiedName;
            } catch (NameInUseException e) {
                final var prevName = modifiedName;
                // Each candidate is built from the original name, not the previous candidate:
                // "Example" with "_%s" gives "Example_1", then "Example_2", never "Example_1_2".
                final String nextName = name + String.format(namePattern, i++);
                modifiedName = nextName;
                // Resources are re-tagged to the next name so they still match the collection
                // being created; any resource whose collection name differs from the previous
                // candidate is dropped at each retry.
                modifiedResources = modifiedResources.stream()
                                             .filter(r -> Objects.equals(r.getCollectionName(), prevName))
                                             .map(r -> r.toBuilder().setResourceCollectionName(nextName).build())
                                             .toList();
            }
        }
    }

    /**
     * Create a new Resource Collection on the gateway in the named slot with the given manifest data
     * and file resources.  If another Resource Collection with that name already exists, it will be replaced.
     *
     * @param name The name to use for the Resource Collection.
     * @param manifest The manifest data to use
     * @param resources The file resources to add to the Resource Collection
     *
     * @throws IllegalArgumentException if the provided collection name does not match the expected pattern
     * @throws IOException if an low-level I/O error occurs in creating the resource collection files on the gateway.
     * @throws ResourceCollectionImmutableException if the caller attempted to overwrite a collection that is immutable
     */
    void createOrReplace(String name, ResourceCollectionManifest manifest, List<Resource> resources)
        throws IllegalArgumentException, IOException, ResourceCollectionImmutableException;

    /**
     * Copy an existing collection to a new name. If the new name is already in use, a numbered
     * name is chosen as in {@link #createSafe(String, ResourceCollectionManifest, List)}.
     *
     * @param originalName the name of the existing collection to copy.
     * @param newName      the name to use for the new copy.
     * @return the name of the newly created collection.
     *
     * @throws IOException                          if an I/O error occurs during the copy
     * @throws ResourceCollectionNotFoundException  if the requested source collection does not exist
     * @throws ResourceCollectionInvalidException   if the source collection is not valid
     * @throws ResourceCollectionImmutableException if the source collection is immutable
     * @see #createSafe
     */
    default String copy(String originalName, String newName)
        throws IOException, ResourceCollectionNotFoundException, ResourceCollectionInvalidException,
               ResourceCollectionImmutableException {
        // Lookup and validation happen before the mutability check, so a missing collection
        // reports not-found rather than immutable.
        final RuntimeResourceCollection manifest = find(originalName)
            .orElseThrow(() -> new ResourceCollectionNotFoundException(originalName))
            .validateOrThrow();

        if (!isMutable(originalName)) {
            throw new ResourceCollectionImmutableException(originalName);
        }

        // Only resources owned by the source collection itself are copied, each re-tagged with the
        // requested new name so createSafe keeps them on its first attempt.
        final List<Resource> resources = manifest
            .getAllResources()
            .values()
            .stream()
            .filter(r -> Objects.equals(originalName, r.getCollectionName()))
            .map(r -> r.copy(b -> b.setResourceCollectionName(newName)))
            .toList();

        // If newName is taken, createSafe picks a numbered name and re-tags these resources again,
        // so the returned name may differ from newName.
        return createSafe(newName, manifest.getManifest(), resources);
    }

    /**
     * Delete a Resource Collection.
     *
     * @param name The name of the Resource Collection to delete
     *
     * @throws IOException if an low-level I/O error occurs in deleting the resource collection on the gateway.
     * @throws ResourceCollectionNotFoundException if the collection with the given name does not exist.
     * @throws ResourceCollectionImmutableException if the collection is not mutable.
     */
    void delete(String name)
        throws IOException, ResourceCollectionNotFoundException, ResourceCollectionImmutableException;

    /**
     * Gets a Resource Collection by name with no filtering.
     *
     * @param name The name of the Resource Collection to retrieve
     * @return The collection that was found, or empty if it wasn't
     *
     * @see #find(String, int) to take advantage of application-based filtering
     * @see #find(String, ResourceFilter) for more advanced filtering options
     */
    default Optional<RuntimeResourceCollection> find(String name) {
        // The unfiltered lookup returns every resource in the collection.
        return find(name, ResourceFilter.ALL_RESOURCES);
    }

    /**
     * Gets a Resource Collection by name restricted to the given application scope.
     * @param name The name of the Resource Collection to retrieve
     * @param applicationScope the application scope used to filter the resources
     *
     * @return The collection that was found, or empty if it wasn't
     *
     * @see #find(String) for no filtering
     * @see #find(String, ResourceFilter) for more advanced filtering options
     */
    default Optional<RuntimeResourceCollection> find(@NonNull String name, int applicationScope) {
        // The integer scope is turned into a ResourceFilter, so this behaves exactly like the
        // filter overload.
        return find(name, ResourceFilter.forScope(applicationScope));
    }

    /**
     * Gets a Resource Collection by name restricted by the given filter.
     * @param name The name of the Resource Collection to retrieve
     * @param filter the filter of types of files to include
     *
     * @return The collection that was found, or empty if it wasn't
     *
     * @see #find(String, int) to take advantage of application-based filtering
     * @see #find(String) for no filtering
     */
    Optional<RuntimeResourceCollection> find(@NonNull String name, ResourceFilter filter);

    /**
     * Get a Resource from a named Resource Collection by its resource path
     *
     * @param collectionName The name of the Resource Collection in which to look for the resource
     * @param resourcePath   The path of the resource to return
     * @return               The resource that was found, or empty if it wasn't
     */
    Optional<Resource> getResource(String collectionName, ResourcePath resourcePath);

    /**
     * Get a set of all collection names which define a resource at the requested path.
     *
     * @param resourcePath the path of the resource to check.
     * @return the set of collection names which define a resource at the requested path.
     */
    Set<String> getDefiningCollectionNames(ResourcePath resourcePath);

    /**
     * Writes a ZIP archive of the given resource collection to the given stream.
     *
     * @param name The name of the Resource Collection
     *
     * @param out The OutputStream to which to write the ZIP
     *
     * @throws IOException if an low-level I/O error occurs in writing the resource collection archive.
     * @throws ResourceCollectionNotFoundException if the collection with the given name does not exist.
     * @throws ResourceCollectionImmutableException if the existing collection is immutable.
     */
    void export(String name, OutputStream out)
        throws IOException, ResourceCollectionNotFoundException, ResourceCollectionImmutableException;

    /**
     * Get a map of all Resource Collection names and manifests in the entire system.
     *
     * @return A map of manifests by their collection names.
     */
    Map<String, ResourceCollectionManifest> getManifests();

    /**
     * @return the names of all available resource collections
     */
    List<String> getNames();

    /**
     * Push a list of changes to resource collections. The method is allowed to acknowledge the
     * request before it has been completed. In this case, the future returned by this method
     * will resolve once all changes have been submitted for processing but before they have been
     * processed.
     *
     * @param changes the changes that will be applied to produce a new resource collection.
     * @return A {@link CompletableFuture} that completes once the push has been accepted.
     * @throws PushException if a failure occurs before the push is asynchronously
     * submitted for processing. The cause should contain information about why the push could
     * not be submitted.
     */
    @CheckReturnValue
    default CompletableFuture<Void> push(List<ChangeOperation> changes) throws PushException {
        // A null second argument means the operation carries no manifest, only the change list.
        return push(new PushOperation(changes, null));
    }

    /**
     * Push a list of changes to resource collections. The method is allowed to acknowledge the
     * request before it has been completed. In this case, the future returned by this method
     * will resolve once all changes have been submitted for processing but before they have
     * been processed.
     *
     * <p>Generally, the manifest included with the operation should be a target manifest for
     * the multiple resource collections being updated, and not a partial manifest.
     *
     * @param pushOperation the operation to perform
     * @return A {@link CompletableFuture} that completes once the push has been accepted.
     * @throws PushException if a failure occurs before the push is asynchronously
     * submitted for processing. The cause should contain information about why the push could
     * not be submitted.
     */
    @CheckReturnValue
    CompletableFuture<Void> push(PushOperation pushOperation) throws PushException;

    /**
     * Push a list of changes to resource collections, tracking which changes
     * succeeded, which were ignored, and which were not processed because they
     * were cancelled in advance of the push.
     *
     * @param pushOperation the operation to perform
     * @return a record describing how the requested changes were handled.
     */
    PartialPushResult pushPartial(PushOperation pushOperation);

    /**
     * As {@link #pushPartial(PushOperation)}, applying the changes even to resource collections
     * that would otherwise refuse them (e.g. the core configuration on a redundant backup, which
     * takes the master's state this way).
     */
    PartialPushResult forcePushPartial(PushOperation pushOperation);

    /**
     * As {@link #push(List)}, applying the changes even to resource collections that would
     * otherwise refuse them.
     */
    void forcePush(List<ChangeOperation> changes) throws PushException;

    /**
     * Applies the snapshot to the gateway, returning the absolute diffs of the applied snapshot(s).
     *
     * @param snapshots The list of snapshots to apply
     *
     * @return The absolute diffs for each projection applied
     * @throws PullException if a failure occurs before the pull is asynchronously
     * submitted for processing. The cause should contain information about why the pull could
     * not be submitted.
     */
    List<ResourceCollectionDiff.AbsoluteDiff> pull(List<Snapshot> snapshots) throws PullException;

    /**
     * Applies the snapshot to the gateway, returning the absolute diffs of the applied snapshot(s).
     * filteredResources is an acceptlist of the changes to be applied.
     *
     * @param snapshots The list of snapshots to apply
     * @param filteredResources filter of the resources whose changes are applied
     * @return The absolute diffs for each projection applied
     * @throws PullException if a failure occurs before the pull is asynchronously
     * submitted for processing. The cause should contain information about why the pull could
     * not be submitted.
     */
    List<ResourceCollectionDiff.AbsoluteDiff> pull(List<Snapshot> snapshots, ResourceFilter filteredResources)
        throws PullException;

    /**
     * Request a scan to run.
     *
     * @return A {@link CompletableFuture} that completes once the scan has been completed.
     */
    @CheckReturnValue
    CompletableFuture<Void> requestScan();

}
