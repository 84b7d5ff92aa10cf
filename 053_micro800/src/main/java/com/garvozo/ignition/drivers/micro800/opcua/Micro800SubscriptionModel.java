/*
 * Holds the set of sampled subscription items for one device and rebuilds the whole read schedule
 * after every change. Each public callback takes the fair lock, updates subscribedItems and then
 * calls optimizeAndSchedule. That method cancels every current request, groups items by
 * whole-millisecond sampling interval, batches good items through the ReadOptimizer and offers the
 * resulting timed requests to the executor. It also publishes the set of sampling groups on the
 * diagnostics bus. Items that cannot be resolved, or that ask for an index range, become
 * BadSubscriptionItems and are reported through a request that never touches the device.
 */
package com.garvozo.ignition.drivers.micro800.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.Micro800Device;
import com.garvozo.ignition.drivers.micro800.diagnostics.requests.TimedScheduledRequest;
import com.garvozo.ignition.drivers.micro800.requests.AbstractRequest;
import com.garvozo.ignition.drivers.micro800.requests.ReadOptimizer;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingGroup;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.drivers.requests.ScheduledRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class Micro800SubscriptionModel {

  private final Micro800NodeManager micro800NodeManager;
  private final ReadOptimizer readOptimizer;
  private final RequestExecutor requestExecutor;
  private final LoggerEx logger;
  private final SamplingDiagnosticsBus samplingDiagnosticsBus;

  /**
   * The lock is fair and exposed through getLock. The plain HashMap and ArrayList below are
   * touched only while it is held, because the private helpers are called only from the locked
   * methods.
   */
  private final ReentrantLock lock = new ReentrantLock(true);
  /**
   * Keyed by the DataItem itself. Adding an item that is already present replaces its entry
   * instead of duplicating it.
   */
  private final Map<DataItem, Micro800SubscriptionItem> subscribedItems;
  private final List<ScheduledRequest> currentSchedule;

  public Micro800SubscriptionModel(Micro800Device device, Micro800NodeManager micro800NodeManager) {
    this.micro800NodeManager = micro800NodeManager;
    this.readOptimizer = device.getReadOptimizer();
    this.requestExecutor = device.getRequestExecutor();
    this.samplingDiagnosticsBus = device.getSamplingDiagnosticsBus();
    this.subscribedItems = new HashMap<>();
    this.currentSchedule = new ArrayList<>();
    this.logger = LoggerEx.newBuilder()
      .mdcContext("device-name", device.getDeviceContext().getName())
      .build(Micro800SubscriptionModel.class);
  }

  public ReentrantLock getLock() {
    return lock;
  }

  public void onDataItemsCreated(List<DataItem> dataItems) {
    try {
      getLock().lock();

      logger.debugf("Processing %d items for onDataItemsCreated handler", dataItems.size());

      addDataItemsToSchedule(dataItems);
      optimizeAndSchedule();
    } finally {
      getLock().unlock();
    }
  }

  public void onDataItemsModified(List<DataItem> dataItems) {
    try {
      getLock().lock();

      logger.debugf("Processing %d items for onDataItemsModified handler", dataItems.size());

      // Modified items are re-put under the same key, so a changed sampling interval moves them to
      // a different group on the rebuild.
      addDataItemsToSchedule(dataItems);
      optimizeAndSchedule();
    } finally {
      getLock().unlock();
    }
  }

  public void onDataItemsDeleted(List<DataItem> dataItems) {
    try {
      getLock().lock();

      logger.debugf("Processing %d items for onDataItemsDeleted handler", dataItems.size());

      // Removing an item that was never subscribed does nothing, but the schedule is still
      // rebuilt.
      dataItems.forEach(subscribedItems::remove);
      optimizeAndSchedule();
    } finally {
      getLock().unlock();
    }
  }

  public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
    try {
      getLock().lock();

      logger.debugf("Processing %d items for onMonitoringModeChanged handler", monitoredItems.size());

      // Monitored items that are not DataItems are dropped. partitioningBy always creates both the
      // true and false keys, so neither list below is null, even when it is empty.
      Map<Boolean, List<DataItem>> partitions = monitoredItems.stream()
        .filter(DataItem.class::isInstance)
        .map(DataItem.class::cast)
        .collect(Collectors.partitioningBy(MonitoredItem::isSamplingEnabled));

      List<DataItem> disabledItems = partitions.get(false);
      List<DataItem> enabledItems = partitions.get(true);

      logger.debugf("Removing %d disabled items", disabledItems.size());
      // Disabled items are removed before enabled ones are added, so an item listed as enabled
      // ends up subscribed.
      disabledItems.forEach(subscribedItems::remove);

      logger.debugf("Adding %d enabled items", enabledItems.size());
      addDataItemsToSchedule(enabledItems);

      optimizeAndSchedule();
    } finally {
      getLock().unlock();
    }
  }

  private void addDataItemsToSchedule(List<DataItem> dataItems) {
    dataItems.forEach(dataItem -> {
      var node = micro800NodeManager.get(dataItem.getReadValueId().getNodeId());
      Micro800SubscriptionItem subscriptionItem;

      // The node could not be resolved. The item is kept, but it reports a fixed status instead of
      // being read.
      if (node == null) {
        StatusCode statusCode = new StatusCode(2150891520L);

        subscriptionItem = new BadSubscriptionItem(dataItem, statusCode);
      } else if (!StringUtils.isBlank(dataItem.getReadValueId().getIndexRange())) {
        StatusCode statusCode = new StatusCode(2151481344L);

        subscriptionItem = new BadSubscriptionItem(dataItem, statusCode);
      } else {
        // For a bit-addressed node, the bit index travels with the tag into the read item.
        subscriptionItem = new Micro800SubscriptionItem(dataItem, node.getTag(), node.getBitIndex().orElse(null));
      }

      subscribedItems.put(dataItem, subscriptionItem);
    });
  }

  private void optimizeAndSchedule() {
    logger.debugf("Cancelling %d scheduled requests", currentSchedule.size());

    // Every previous request is cancelled before rebuilding. Otherwise the old and new schedules
    // would both run.
    currentSchedule.forEach(ScheduledRequest::cancel);
    currentSchedule.clear();

    long startNanos = System.nanoTime();
    logger.debugf("Optimizing and scheduling %d items", subscribedItems.size());

    Set<SamplingGroup> samplingGroups = new HashSet<>();

    Map<Long, List<Micro800SubscriptionItem>> bySamplingInterval = subscribedItems.values().stream()
      .collect(Collectors.groupingBy(subscriptionItem -> (long) subscriptionItem.getSamplingInterval()));

    bySamplingInterval.keySet().forEach(samplingInterval -> {
      List<BadSubscriptionItem> badSubscriptionItems = new ArrayList<>();
      List<Micro800SubscriptionItem> goodSubscriptionItems = new ArrayList<>();

      bySamplingInterval.get(samplingInterval).forEach(subscriptionItem -> {
        if (subscriptionItem instanceof BadSubscriptionItem badSubscriptionItem) {
          badSubscriptionItems.add(badSubscriptionItem);
        } else {
          goodSubscriptionItems.add(subscriptionItem);
        }
      });

      List<AsyncRequest> optimized = new ArrayList<>();
      if (!badSubscriptionItems.isEmpty()) {
        // One request per interval covers all bad items that share that interval.
        optimized.add(new BadSubscriptionItemRequest(badSubscriptionItems));
      }

      // Only good items reach the optimizer, because bad items carry no tag.
      optimized.addAll(readOptimizer.optimize(goodSubscriptionItems));

      List<ScheduledRequest> scheduled = optimized.stream()
        .map(request -> new TimedScheduledRequest(request, samplingInterval, samplingDiagnosticsBus))
        .map(timedRequest -> new ScheduledRequest(timedRequest, Duration.ofMillis(samplingInterval)))
        .toList();

      // The group records the number of requests, not items. For example, three optimized reads
      // plus one bad-item request give a count of 4.
      samplingGroups.add(new SamplingGroup(samplingInterval, optimized.size()));

      currentSchedule.addAll(scheduled);
      scheduled.forEach(requestExecutor::offer);
    });

    long elapsedNanos = System.nanoTime() - startNanos;
    logger.debugf("Optimizing and scheduling %d items took %dms",
      subscribedItems.size(),
      TimeUnit.MILLISECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS)
    );

    // Sent on every rebuild, even when no items remain, in which case the set is empty.
    samplingDiagnosticsBus.send(new SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups));
  }

  /**
   * Cancels and forgets everything without publishing a sampling group change.
   */
  public void clear() {
    try {
      getLock().lock();

      logger.debug("Clearing subscription model");

      logger.debugf("Cancelling %d scheduled requests", currentSchedule.size());
      currentSchedule.forEach(ScheduledRequest::cancel);
      currentSchedule.clear();
      logger.debugf("Removing %d items", subscribedItems.size());
      subscribedItems.clear();
    } finally {
      getLock().unlock();
    }
  }

  /**
   * Built with no tag and no bit index. Its only role is to carry the status code it must report.
   */
  private static class BadSubscriptionItem extends Micro800SubscriptionItem {

    private final StatusCode statusCode;

    public BadSubscriptionItem(DataItem dataItem, StatusCode statusCode) {
      super(dataItem, null, null);
      this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
      return statusCode;
    }
  }

  private static class BadSubscriptionItemRequest extends AbstractRequest<Void> {

    private final List<BadSubscriptionItem> subscriptionItems;

    public BadSubscriptionItemRequest(List<BadSubscriptionItem> subscriptionItems) {
      this.subscriptionItems = subscriptionItems;
    }

    @Override
    protected CompletableFuture<Void> sendRequest() {
      return CompletableFuture.completedFuture(null);
    }

    @Override
    protected void onSendSuccess(Void response) {
      // Each run reapplies the stored status as the quality of every bad item in this interval's
      // group.
      subscriptionItems.forEach(subscriptionItem -> {
        subscriptionItem.setError(subscriptionItem.getStatusCode());
      });
    }

    @Override
    protected void onSendFailure(Throwable ex) {

    }
  }
}
