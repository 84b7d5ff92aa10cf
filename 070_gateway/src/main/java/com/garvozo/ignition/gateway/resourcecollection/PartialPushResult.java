package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Represents the result of a partial push operation to a resource collection.
 * <p>
 * This record encapsulates all information about a push operation that includes some successful changes
 * and potentially some failed changes, allowing the caller to handle partial failures appropriately.
 *
 * @param successfulChanges list of change operations that were successfully applied
 * @param failedChanges     list of failed changes, each with the original change operation and an error message
 * @param notificationFuture future that completes once the successful changes have been processed
 */
public record PartialPushResult(List<ChangeOperation> successfulChanges,
    List<PartialPushResult.FailedChangeOperation> failedChanges, CompletableFuture<Void> notificationFuture) {

  /**
   * Represents a failed change operation with its error message.
   *
   * @param change       the original change operation that failed
   * @param errorMessage the error message describing the failure
   */
  public record FailedChangeOperation(ChangeOperation change, String errorMessage) {
  }
}
