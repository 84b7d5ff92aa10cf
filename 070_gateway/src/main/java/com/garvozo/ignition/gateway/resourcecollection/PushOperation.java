package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * <p>PushOperation is used to push changes to a resource collection's manifest.</p>
 *
 * <p>
 * This class encapsulates the data needed to push a single change, and operations can be
 * batched together into a list of changes.
 * </p>
 */
public class PushOperation {

  /**
   * Changes are held in an unmodifiable copy, so later edits to the caller's list are not seen
   * here.
   */
  private final List<ChangeOperation> changes;
  private final @Nullable Object contextObject;
  /**
   * A null timeout means the default lock acquisition timeout applies. Callers read it as an empty
   * Optional.
   */
  private final @Nullable Long lockAcquisitionTimeout;

  /**
   * Creates a new push operation with the specified changes and context.
   *
   * @param changes the list of change operations to be applied. Cannot be null.
   * @param contextObject optional context object associated with this push.
   */
  public PushOperation(List<? extends ChangeOperation> changes, @Nullable Object contextObject) {
    // Delegates with no timeout, which leaves the default lock timeout in effect.
    this(changes, contextObject, null);
  }

  /**
   * Creates a new push operation with a custom lock acquisition timeout.
   *
   * @param changes the list of change operations to be applied. Cannot be null.
   * @param contextObject optional context object associated with this push.
   * @param lockAcquisitionTimeout Optional timeout for waiting to acquire the resource collection lock.
   *                                If null, the default timeout will be used.
   */
  public PushOperation(List<? extends ChangeOperation> changes, @Nullable Object contextObject,
      @Nullable Long lockAcquisitionTimeout) {
    // Create a defensive copy to ensure immutability of the change list.
    this.changes = List.copyOf(changes);
    // The context object is optional and is handed back wrapped in an Optional.
    this.contextObject = contextObject;
    this.lockAcquisitionTimeout = lockAcquisitionTimeout;
  }

  public List<ChangeOperation> getChanges() {
    return changes;
  }

  public Optional<Object> getContextObject() {
    return Optional.ofNullable(contextObject);
  }

  /**
   * Returns the timeout for waiting to acquire the resource collection lock.
   *
   * @return An Optional containing the timeout for waiting to acquire the
   * resource collection lock, or empty if the default timeout should be used.
   */
  public Optional<Long> getLockAcquisitionTimeout() {
    return Optional.ofNullable(lockAcquisitionTimeout);
  }
}
