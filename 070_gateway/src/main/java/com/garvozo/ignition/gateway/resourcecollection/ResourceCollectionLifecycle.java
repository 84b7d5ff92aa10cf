package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceChangeContext;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;

/**
 * <p>Provides a simple way to manage the lifecycle of resources managed via a {@link RuntimeResourceCollection}.
 * This class is provided for convenience only, it's just a responsible way to set up a {@link ResourceListener}.</p>
 *
 * <p>The {@link ResourceFilter} passed to {@link ResourceCollectionLifecycle#initialize} is applied to the
 * resource collection.</p>
 *
 * <p>The {@code onStartup}, {@code onShutdown}, {@code onResourcesCreated}, {@code onResourcesModified}, and
 * {@code onResourcesDeleted} methods must be implemented by subclasses, they are the primary logic of this class.</p>
 *
 * <p>Overriding {@code onManifestChanged}, {@code onBeforeChanges},
 * and {@code onAfterChanges} is optional. </p>
 */
public abstract class ResourceCollectionLifecycle extends AbstractLifecycle {
  /**
   * Holds the listener created by initialize. initialize must run before startup or shutdown,
   * otherwise these use a null listener.
   */
  private final AtomicReference<ResourceListener> resourceListener = new AtomicReference<>();
  private final RuntimeResourceCollection resourceCollection;

  /**
   * Creates a new {@link ResourceCollectionLifecycle} for the specified resource collection.
   *
   * @param resourceCollection the resource collection to manage
   */
  protected ResourceCollectionLifecycle(RuntimeResourceCollection resourceCollection) {
    this.resourceCollection = resourceCollection;
  }

  public final void initialize(ResourceFilter resourceFilter) {
    // The change filter is captured once here, so an override of getResourceChangeFilter is read
    // at initialize time, not on each event.
    resourceListener.set(new LifecycleResourceListener(resourceFilter, getResourceChangeFilter()));

  }

  /**
   * Sets up the associated {@link ResourceListener} against the {@link RuntimeResourceCollection}.
   */
  protected final void onStartup() {
    // The listener is registered before the startup scan, so changes made during the scan are
    // still delivered, possibly for resources also passed to onStartup.
    resourceCollection.addResourceListener(resourceListener.get());

    var resources = getMatchingResources();

    onStartup(resources);
  }

  protected final void onShutdown() {
    // The listener is removed first, so no change callbacks reach subclasses while shutdown is
    // handed the current resource ids.
    resourceCollection.removeResourceListener(resourceListener.get());

    var resources = getMatchingResources()
        .stream()
        .map(Resource::getResourceId)
        .toList();

    onShutdown(resources);
  }

  /**
   * Lifecycles must always operate on a {@link RuntimeResourceCollection}
   *
   * @return The collection specified by this lifecycle
   */
  public final RuntimeResourceCollection getResourceCollection() {
    return resourceCollection;
  }

  /**
   * @return A list of all non-folder resources that match the filter provided to the {@link ResourceCollectionLifecycle}.
   */
  private List<Resource> getMatchingResources() {
    var listener = resourceListener.get();
    // This holds only when initialize has already run. With assertions disabled, a null listener
    // fails on the next line instead.
    assert listener != null;

    var filter = listener.getResourceFilter();

    // Folders are always excluded, on top of the initialize filter.
    return resourceCollection.getResources()
        .stream()
        .filter(r -> !r.isFolder())
        .filter(filter::apply)
        .toList();
  }

  /**
   * Called on startup with the resources that match the
   * {@link ResourceFilter} provided upon initialization. Called from {@link ResourceCollectionLifecycle#startup()}.
   *
   * @param resources list of {@link Resource} matching the filter provided to the {@link ResourceCollectionLifecycle}
   */
  protected abstract void onStartup(List<Resource> resources);

  protected abstract void onShutdown(List<ResourceId> resources);

  /**
   * By default only non-folder resources reach the created and modified callbacks. Deletions are
   * not filtered, because only ids are available.
   */
  protected Predicate<Resource> getResourceChangeFilter() {
    return r -> !r.isFolder();
  }

  protected void onBeforeChanges(ResourceChangeContext context) {
  }

  protected void onAfterChanges() {
  }

  protected void onManifestChanged(ResourceCollectionManifest newManifest) {
  }

  protected abstract void onResourcesCreated(List<Resource> resources);

  protected abstract void onResourcesModified(List<Resource> resources);

  protected abstract void onResourcesDeleted(List<ResourceId> resourceIds);

  class LifecycleResourceListener implements ResourceListener {
    private final ResourceFilter resourceFilter;
    private final Predicate<Resource> resourceChangeFilter;

    LifecycleResourceListener(ResourceFilter resourceFilter, Predicate<Resource> resourceChangeFilter) {
      this.resourceFilter = resourceFilter;
      this.resourceChangeFilter = resourceChangeFilter;
    }

    @Override
    public void onBeforeChanges(ResourceChangeContext resourceChangeContext) {
      ResourceCollectionLifecycle.this.onBeforeChanges(resourceChangeContext);
    }

    @Override
    public void onAfterChanges() {
      ResourceCollectionLifecycle.this.onAfterChanges();
    }

    @Override
    public void manifestChanged(String projectName, List<ChangeOperation.ManifestChangeOperation> manifestChangeOperations) {
      // only worry about my resource collection
      if (projectName.equals(resourceCollection.getName())) {
        manifestChangeOperations.stream()
            .filter(op -> op.getResourceCollectionName().equals(resourceCollection.getName()))
            .forEach(op -> ResourceCollectionLifecycle.this.onManifestChanged(op.getManifest()));
      }
    }

    @Override
    public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> createResourceOperations) {
      // An empty list still reaches onResourcesCreated when the filter rejects everything.
      var resources = createResourceOperations.stream()
          .map(ChangeOperation.CreateResourceOperation::getResource)
          // skip resources rejected by the change filter
          .filter(resourceChangeFilter)
          .toList();

      ResourceCollectionLifecycle.this.onResourcesCreated(resources);
    }

    @Override
    public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> modifyResourceOperations) {
      var resources = modifyResourceOperations.stream()
          .map(ChangeOperation.ModifyResourceOperation::getResource)
          .filter(resourceChangeFilter)
          .toList();

      ResourceCollectionLifecycle.this.onResourcesModified(resources);
    }

    @Override
    public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> deleteResourceOperations) {
      var resourceIds = deleteResourceOperations.stream()
          .map(ChangeOperation.DeleteResourceOperation::getResourceId)
          .toList();

      ResourceCollectionLifecycle.this.onResourcesDeleted(resourceIds);
    }

    @Override
    public @NonNull ResourceFilter getResourceFilter() {
      return resourceFilter;
    }
  }
}
