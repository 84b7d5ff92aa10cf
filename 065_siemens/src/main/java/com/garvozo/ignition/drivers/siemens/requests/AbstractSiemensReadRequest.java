/*
 * Base for read requests: a failure of the whole request is spread to every read item, and reads
 * are queued at regular priority.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

public abstract class AbstractSiemensReadRequest<T> extends AbstractSiemensRequest<T> {

  protected AbstractSiemensReadRequest(
      SiemensS7Client client,
      ExecutorService blockingExecutor,
      boolean isSubscription,
      String deviceName) {
    super(client, blockingExecutor, isSubscription, deviceName);
  }

  protected abstract List<? extends SiemensReadItem> getReadItems();

  @Override
  protected void onSendFailure(Throwable exception) {
    // failureStatusFor picks the status, so subscription reads that lose the connection get a
    // different code than other failures; the same status goes to every item.
    StatusCode status = failureStatusFor(exception);
    getReadItems().forEach(item -> item.setError(status));
    logger.debugf("read: failed for all items with %s", exception.getMessage(), exception);
  }

  @Override
  public @NonNull Priority getPriority() {
    return Priority.REGULAR;
  }
}
