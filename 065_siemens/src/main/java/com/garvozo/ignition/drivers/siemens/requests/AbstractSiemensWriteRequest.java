/*
 * Base for write requests: never a subscription, failures set one status on every write item, and
 * writes run at elevated priority.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensWriteItem;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

public abstract class AbstractSiemensWriteRequest<T> extends AbstractSiemensRequest<T> {

  protected AbstractSiemensWriteRequest(
      SiemensS7Client client, ExecutorService blockingExecutor, String deviceName) {
    // Writes pass false for isSubscription, so fail always reaches onSendFailure and the
    // connection-error status is never chosen for them.
    super(client, blockingExecutor, false, deviceName);
  }

  /** Items being written; used by the default {@link #onSendFailure(Throwable)} fan-out. */
  protected abstract List<? extends SiemensWriteItem> getWriteItems();

  @Override
  protected void onSendFailure(Throwable exception) {
    StatusCode status = failureStatusFor(exception);
    getWriteItems().forEach(item -> item.setStatus(status));
    logger.debugf("write: failed to write to all items due to `%s`", exception.getMessage(), exception);
  }

  @Override
  public @NonNull Priority getPriority() {
    // Elevated, above the regular priority of reads.
    return Priority.ELEVATED;
  }
}
