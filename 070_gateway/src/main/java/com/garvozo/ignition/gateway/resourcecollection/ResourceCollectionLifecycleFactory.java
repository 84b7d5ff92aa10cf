package com.garvozo.ignition.gateway.resourcecollection;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ResourceCollectionLifecycleFactory provides a model for working with multiple {@link ResourceCollection}s and
 * their associated lifecycles, one lifecycle per matching resource collection.</p>
 *
 * <p>Make note that Lifecycles are also started for collections that inherit from a collection that was added or
 * updated. Lifecycles are only started for collections accepted by
 * {@link ResourceCollectionLifecycleFactory#getResourceCollectionFilter}, and resources are found using
 * {@link ResourceCollectionLifecycleFactory#getResourceFilter}.</p>
 *
 * @param <T> The type of {@link ResourceCollectionLifecycle} that this factory helps to manage.
 */
public abstract class ResourceCollectionLifecycleFactory<T extends ResourceCollectionLifecycle> extends AbstractLifecycle {
  /**
   * Runs one lifecycle per collection name. Collections that inherit from a changed collection are
   * updated or started too.
   */
  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  public static final Predicate<RuntimeResourceCollection> IS_RUNNABLE = ResourceCollection::isRunnable;

  /**
   * Keyed by collection name. The listener methods are synchronized so that check-then-put
   * sequences on this map do not race each other.
   */
  private final Map<String, T> lifecycles = Maps.newConcurrentMap();
  private final ResourceCollectionManager manager;

  /**
   * Set from startup to shutdown. An event that the manager delivers from its listener list as it stood
   * before the shutdown still reaches the listener, and then starts nothing.
   */
  private volatile boolean listening;

  protected ResourceCollectionLifecycleFactory(ResourceCollectionManager manager) {
    this.manager = manager;
  }

  @Override
  protected final void onStartup() {
    // Registering first and then replaying an ADDED event per existing name means collections that
    // already exist also get lifecycles.
    listening = true;
    manager.addListener(listener);

    manager.getNames()
        .stream()
        .map(name -> new ResourceCollectionChangeEvent(ResourceCollectionChangeEvent.ChangeType.ADDED, name))
        .forEach(listener::collectionAdded);
  }

  @Override
  protected final void onShutdown() {
    listening = false;
    manager.removeListener(listener);
    lifecycles.values().forEach(ResourceCollectionLifecycle::shutdown);
    lifecycles.clear();
  }

  /**
   * Used to retrieve a specific Lifecycle instance by name, if present.
   *
   * @param name name of the desired ResourceCollection
   * @return The ResourceCollectionLifecycle for that name if present, {@code Optional.empty()} if not.
   */
  public Optional<T> getLifecycle(String name) {
    // A null name is looked up as the empty string, because the concurrent map rejects null keys.
    return Optional.ofNullable(lifecycles.get(StringUtils.defaultString(name)));
  }

  /**
   * Provides access to the Lifecycles for use in debugging purposes, or possibly implementing across-the-board
   * lifecycle methods that should be applied to all instances managed by this factory.
   *
   * @return Read-only copy of the currently active lifecycle instances
   */
  public final ImmutableList<T> getLifecycles() {
    // return a copy to protect against external mutation
    return ImmutableList.copyOf(lifecycles.values());
  }

  /**
   * <p>Consumers should restart all instances managed by this factory. Does nothing by default.</p>
   */
  public void restartAll() {
  }

  /**
   * Primarily used to craft a {@link ResourceFilter} for resources we hope to manage with our lifecycle.
   * This helps us during {@link ResourceCollectionLifecycleFactory#listener}.
   *
   * @return the filter for the resources we wish to manage.
   */
  protected abstract ResourceFilter getResourceFilter();

  /**
   * This is used during collection-related events to determine if an instance of {@link T} should be created.
   *
   * @return A predicate that is used to verify if an instance of {@link T} should be instanced
   */
  public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
    return IS_RUNNABLE;
  }

  /**
   * Create a new instance of a class that will serve as the "root" Lifecycle for a particular {@link RuntimeResourceCollection}.
   * We start this logic no matter if the inbound collection is top-level or inherited. See the documentation of
   * {@link ResourceCollectionLifecycleFactory} for more details.
   *
   * @param resourceCollection the collection to be used for this lifecycle.
   * @return a new instance of the {@code LifeCycle} type this factory wishes to manage.
   */
  public abstract T createLifecycle(RuntimeResourceCollection resourceCollection);

  private final ResourceCollectionListener listener = new ResourceCollectionListener() {

    @Override
    public synchronized void collectionAdded(ResourceCollectionChangeEvent event) {
      var name = event.getName();

      var collection = manager.find(name, getResourceFilter())
          .flatMap(RuntimeResourceCollection::validate);

      // The collection itself is started first. updateOrStartAffected then handles collections
      // whose inheritance includes it.
      collection.ifPresent(found -> maybeStartLifecycle(name, found));

      updateOrStartAffected(event);
    }

    @Override
    public synchronized void collectionDeleted(ResourceCollectionChangeEvent event) {
      var name = event.getName();
      // Removing the entry before shutdown means other lookups no longer see a lifecycle that is
      // being stopped.
      var lifecycle = lifecycles.remove(name);

      if (lifecycle != null) {
        lifecycle.shutdown();
      }

      updateOrStartAffected(event);
    }

    @Override
    public synchronized void collectionUpdated(ResourceCollectionChangeEvent event) {
      var name = event.getName();

      // Affected lifecycles are refreshed first. The updated collection is started here only if it
      // has no lifecycle yet, for example if it has just become runnable.
      updateOrStartAffected(event);

      if (!lifecycles.containsKey(name)) {
        var collection = manager.find(name, getResourceFilter())
            .flatMap(RuntimeResourceCollection::validate);

        collection.ifPresent(found -> maybeStartLifecycle(name, found));
      }
    }

    private void updateOrStartAffected(ResourceCollectionChangeEvent event) {
      manager.getNames().forEach(name -> {
        if (lifecycles.containsKey(name)) {
          var lifecycle = lifecycles.get(name);
          var collection = lifecycle.getResourceCollection();

          // A lifecycle counts as affected when the event's collection appears anywhere in its
          // inheritance structure, which includes itself.
          var updated = collection.getInheritanceStructure()
              .stream()
              .anyMatch(nm -> Objects.equals(nm.name(), event.getName()));

          if (updated) {
            try {
              // Pulls the diffs since the collection's snapshots and applies them in place,
              // passing the event's context object along.
              var diffs = manager.pull(collection.getSnapshots(), getResourceFilter());
              collection.applyChange(diffs, event.getContextObject());

              // If the collection stops passing the filter after an update, its lifecycle is
              // stopped and dropped.
              if (!getResourceCollectionFilter().test(collection)) {
                lifecycle.shutdown();
                lifecycles.remove(name);
              }
            } catch (PullException e) {
              // snapshot validation failed due to hierarchy changes; the safest option is to
              // discard this resource collection and create a new one with the updated hierarchy
              logger.info("Hierarchy change; shutting down lifecycle for '{}'", name);

              lifecycle.shutdown();
              lifecycles.remove(name);

              // reinitialize with the fresh structure
              collectionAdded(new ResourceCollectionChangeEvent(ResourceCollectionChangeEvent.ChangeType.ADDED, name));

            }
          }

        } else {
          manager.find(name, getResourceFilter())
              .flatMap(RuntimeResourceCollection::validate)
              .ifPresent(foundCollection -> {
                var hasUpdated = foundCollection.getInheritanceStructure()
                    .stream()
                    .anyMatch(nm -> Objects.equals(nm.name(), event.getName()));

                if (hasUpdated) {
                  maybeStartLifecycle(name, foundCollection);
                }
              });
        }
      });
    }

    private void maybeStartLifecycle(String name, RuntimeResourceCollection resourceCollection) {
      // The containsKey check makes this idempotent, so repeated ADDED or update events never
      // create a second lifecycle for a name. A factory that has been shut down starts none.
      if (listening && resourceCollection != null && getResourceCollectionFilter().test(resourceCollection)) {
        if (!lifecycles.containsKey(name)) {
          var lifecycle = createLifecycle(resourceCollection);
          lifecycles.put(name, lifecycle);

          // initialize must come before startup, since startup registers the listener that
          // initialize creates.
          lifecycle.initialize(getResourceFilter());
          lifecycle.startup();
        }
      }

    }
  };
}
