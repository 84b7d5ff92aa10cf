package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensLicenseManager;
import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

/**
 * Shared lifecycle for every Siemens AGLink read/write request. Implements
 * {@link #execute} and {@link #fail} once, along with {@link #releaseOwnedItems} and
 * {@link #failureStatusFor}.
 *
 * <p>Subclasses supply three pieces of per-protocol behavior:
 * <ul>
 *   <li>{@link #runBlocking()} — the actual blocking I/O call</li>
 *   <li>{@link #onSendSuccess(Object)} — map the blocking result back to the items</li>
 *   <li>{@link #onSendFailure(Throwable)} — fan the failure out to the items</li>
 * </ul>
 *
 * <p>Trial-expiry check, async scheduling, and exception capture all live in this base
 * class.
 */
public abstract class AbstractSiemensRequest<T> implements AsyncRequest {
  protected final SiemensS7Client client;
  protected final ExecutorService blockingExecutor;
  protected final boolean isSubscription;
  protected final LoggerEx logger;

  protected AbstractSiemensRequest(
      SiemensS7Client client,
      ExecutorService blockingExecutor,
      boolean isSubscription,
      String deviceName) {
    this.client = client;
    this.blockingExecutor = blockingExecutor;
    this.isSubscription = isSubscription;
    this.logger =
        LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build("drivers.SiemensSymbolic." + this.getClass().getSimpleName());
  }

  /** Runs the S7 round-trip. Executed on {@link #blockingExecutor}. */
  protected abstract T runBlocking() throws Exception;

  /** Called with the result of {@link #runBlocking()}. */
  protected abstract void onSendSuccess(T result);

  /** Called when the request fails before or during send. */
  protected abstract void onSendFailure(Throwable exception);

  /**
   * Template method: trial-expiry check up front, then dispatches {@link #runBlocking()} on
   * the executor and routes the outcome.
   */
  @Override
  public void execute(@NonNull AsyncExecutionContext ctx) {
    // Once the trial has expired, no I/O is attempted. The context is still closed so the executor
    // is released, and all items receive the trial-expired status.
    if (SiemensLicenseManager.getInstance().isTrialExpired()) {
      try (var context = ctx) {
        onSendFailure(new UaException(0x810E0000L, "trial expired"));
      }
      return;
    }
    CompletableFuture<T> future;
    try {
      future =
          CompletableFuture.supplyAsync(
              () -> {
                try {
                  return runBlocking();
                } catch (Exception e) {
                  // Wrapped so a checked exception from runBlocking can leave the supplier.
                  // whenComplete then receives it as the exception argument.
                  throw new CompletionException(e);
                }
              },
              blockingExecutor);
    } catch (Exception e) {
      try (var context = ctx) {
        onSendFailure(e);
      }
      return;
    }
    future.whenComplete(
        (result, exception) -> {
          // The context is closed exactly once, whichever path completes. An exception thrown by a
          // success handler is turned into a failure for the items.
          try (var context = ctx) {
            if (exception != null) {
              onSendFailure(exception);
            } else {
              try {
                onSendSuccess(result);
              } catch (Exception handlerExc) {
                onSendFailure(handlerExc);
              }
            }
          }
        });
  }

  @Override
  public final void fail(@NonNull Throwable exception) {
    // Subscription requests ignore fail. Their items stay owned by the subscription model.
    if (isSubscription) {
      return;
    }
    try {
      // Item release runs on the executor because it may block. The failure status is still
      // published even if the executor is shut down.
      blockingExecutor.execute(this::releaseOwnedItems);
    } catch (RuntimeException ignored) {
      // executor shut down
    }
    onSendFailure(exception);
  }

  protected void releaseOwnedItems() {}

  /**
   * Picks the {@link StatusCode} to publish for a failure:
   * <ol>
   *   <li>Connection errors on subscription requests → {@code 0x40900000}</li>
   *   <li>Otherwise the {@code StatusCode} carried by the exception</li>
   *   <li>{@code 0x80010000} as a fallback</li>
   * </ol>
   */
  protected StatusCode failureStatusFor(Throwable exception) {
    // For subscriptions, a connection error maps to the status used in place of a hard failure.
    if (isSubscription
        && AglIOExceptionUtil.isConnectionError(exception)) {
      return new StatusCode(0x40900000L);
    }
    // Fall back to whatever status code the exception carries, then a generic error.
    return UaException.extractStatusCode(exception)
        .orElse(new StatusCode(0x80010000L));
  }
}
