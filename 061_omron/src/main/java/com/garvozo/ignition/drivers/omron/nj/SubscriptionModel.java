/*
 * Tracks subscription items by address and sampling rate in three collections: scalar
 * subscriptions (which also carry bit subscriptions on scalar hosts), whole-array subscriptions,
 * and element subscriptions grouped under their base array. The create and delete callbacks run on
 * a serial execution queue. They sort each address by matching it against driver tags and the bit
 * and array patterns, and then update the collections. Each batch ends in one delayed pass that
 * cancels the current requests, groups every tracked item by sampling interval, runs the read
 * optimizer per group and offers the resulting requests to the request executor. The inner merger
 * is called back by the optimizer to move element subscriptions into array or multi-part array
 * subscriptions, and to split them back out again.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.omron.nj.requests.AbstractReadRequest;
import com.garvozo.ignition.drivers.omron.nj.requests.optimizer.ReadOptimizer;
import com.garvozo.ignition.drivers.omron.nj.requests.read.ItemMerger;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MergeableReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MultipartItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.SeparableReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjArrayBlockSubscription;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjArraySubscription;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjBitSubscription;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjElementSubscription;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjMultipartArraySubscription;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjScalarSubscription;
import com.garvozo.ignition.drivers.omron.nj.requests.read.subscription.NjSubscriptionItem;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingGroup;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.util.ExecutionQueue;

/**
 * Maintains several collections of items from client subscriptions and coordinates scheduling read requests
 * with the optimizer. Tracks changes to items and re-optimizes the scheduled requests as necessary.
 */
public class SubscriptionModel {

    /**
     * Named under the NjDriver logger hierarchy and tagged with the device name through MDC, so
     * messages from several devices can be told apart.
     */
    private final LoggerEx logger;

    /**
     * Requests produced by the last optimize pass. Only tasks run on executionQueue
     * (optimizeAndSchedule and shutdown) read or change this plain list, so the queue's serial
     * execution stands in for a lock.
     */
    private final List<AbstractReadRequest> currentSchedule = Lists.newArrayList();
    /**
     * Lets a batch of changes share one pending optimize pass. It is set in eventuallyOptimize and
     * cleared after the pass, and both happen inside executionQueue tasks.
     */
    private volatile boolean optimizeScheduled = false;

    /**
     * Built with a SubscriptionMerger, so the optimizer can call back into this model and
     * rearrange the scalar, array and element collections while it plans reads.
     */
    private final ReadOptimizer optimizer;
    private final ScheduledExecutorService scheduler;
    /**
     * Runs submitted tasks one at a time, in submission order, on the driver's event executor.
     * Item creation, deletion, optimize passes and shutdown therefore never overlap one another.
     */
    private final ExecutionQueue executionQueue;
    private final NjDriver driver;
    /**
     * Receives every request of a new schedule through offer. Canceling a request only sets its
     * flag; the request is not taken back from the executor.
     */
    private final RequestExecutor requestCycle;

    // A table of data point address -> sampling rate ms -> subscriptions
    private final Table<String, Long, NjScalarSubscription> scalars = HashBasedTable.create();
    /**
     * Keyed by base array address and then sampling rate. mergePartial may store an
     * NjMultipartArraySubscription here in place of a plain array subscription.
     */
    private final Table<String, Long, NjArraySubscription> arrays = HashBasedTable.create();
    // A table of array address -> element address -> sampling rate ms -> subscription
    private final Map<String, Table<String, Long, NjElementSubscription>> elements = Maps.newConcurrentMap();

    /**
     * Most arguments are only passed through to the ReadOptimizer. The model itself keeps the
     * driver, for tag lookup, executors and diagnostics, and the request executor.
     */
    public SubscriptionModel(
        NjDriver driver,
        CipConnectionPool connectionPool,
        CipClient client,
        int connectionSize,
        long dateTimeOffsetMs,
        RequestExecutor requestCycle
    ) {

        this.driver = driver;
        this.requestCycle = requestCycle;

        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", driver.getDeviceName())
            .build(String.format("drivers.omron.NjDriver.%s", getClass().getSimpleName()));

        // The connection pool, client, connection size and date/time offset are used only by the
        // optimizer and the requests it builds.
        optimizer = new ReadOptimizer(
            driver,
            new SubscriptionMerger(),
            connectionPool,
            client,
            connectionSize,
            dateTimeOffsetMs
        );

        executionQueue = new ExecutionQueue(driver.getEventExecutor());
        // The scheduler is used only to delay optimize passes by 500 ms. The delayed work is still
        // handed back to executionQueue.
        scheduler = driver.getScheduledExecutor();
    }

    /**
     * Returns at once; the work runs later on the execution queue. Each address is tried in this
     * order: an exact tag (either a whole array or a scalar), then an array element with an
     * optional bit suffix, then a bit of a scalar tag. An item that matches none of these, or
     * whose base or host tag is missing, gets a Bad status value and is not tracked.
     */
    public void onItemsCreated(List<? extends SubscriptionItem> items) {
        executionQueue.submit(() -> {
            for (var item : items) {
                String address = item.getAddress();
                long rate = item.getSamplingRate();

                Optional<NjTag> tagOpt = driver.getTag(address);

                if (tagOpt.isPresent()) {
                    // The plain address matched an existing tag, so this is not a bit or array element subscription
                    if (isArray(tagOpt.get())) {
                        // The user subscribed to the array directly
                        handleArrayItemAdded(item, tagOpt.get());
                    } else {
                        // Plain address is a scalar value
                        var njItem = getOrCreateScalar(address, rate, tagOpt.get());
                        // Client items with the same address and rate share one scalar
                        // subscription, so the value is read once and fanned out to all of them.
                        njItem.addItem(item);
                    }
                    continue;
                }

                // The pattern is applied to the element address, without a trailing bit number
                var elementMatcher = NjDriver.BIT_PATTERN.matcher(address);
                // Any bit suffix is stripped before the array pattern is tried. A bit of an array
                // element is therefore routed to element handling, which splits off the bit again
                // from the item's full address.
                var matcher = NjDriver.ARRAY_BASE_PATTERN.matcher(
                    elementMatcher.matches() ? elementMatcher.group(1) : address);

                if (matcher.find()) {
                    // User is subscribing to an array element
                    String baseAddress = matcher.group(1);
                    Optional<NjTag> baseTag = driver.getTag(baseAddress);

                    if (baseTag.isPresent()) {
                        // The base array tag exists
                        handleElementItemAdded(item, baseAddress, baseTag.get());
                        continue;
                    }
                    // Array not found
                    item.setValue(new DataValue(StatusCode.BAD));
                    continue;
                }

                matcher = NjDriver.BIT_PATTERN.matcher(address);

                if (matcher.matches()) {
                    // The user is subscribing to a bit of a scalar value
                    String hostAddress = matcher.group(1);
                    Optional<NjTag> hostTag = driver.getTag(hostAddress);

                    if (hostTag.isPresent()) {
                        int bitIndex = Integer.parseInt(matcher.group(2));
                        var njItem = getOrCreateScalar(hostAddress, rate, hostTag.get());
                        // The bit rides on the host's scalar subscription at the same rate, so the
                        // host value is read once for plain and bit subscribers alike.
                        njItem.addBitItem(new NjBitSubscription(hostAddress, item, bitIndex));
                        continue;
                    }
                    // The tag this bit subscription was made on does not exist
                    item.setValue(new DataValue(StatusCode.BAD));
                    continue;
                }

                // The address did not match a known tag
                item.setValue(new DataValue(StatusCode.BAD));
            }

            // We've processed incoming items. Update the read schedule.
            eventuallyOptimize();
        });
    }

    /**
     * Locks scalars because getItemsToSchedule copies this table under the same lock. A new
     * subscription is built from the tag's CIP path and keyed by address and rate.
     */
    private NjScalarSubscription getOrCreateScalar(String address, long samplingRate, NjTag tag) {
        synchronized (scalars) {
            var njItem = scalars.get(address, samplingRate);
            if (njItem == null) {
                njItem = new NjScalarSubscription(address, tag.getTagPath());
                scalars.put(address, samplingRate, njItem);
            }
            return njItem;
        }
    }

    /**
     * Once an array subscription exists at a rate, elements of that array at the same rate are
     * served by the array read instead of separate reads. Elements at other rates stay in the
     * elements table.
     */
    private void handleArrayItemAdded(SubscriptionItem item, NjTag tag) {
        String baseAddress = item.getAddress();
        long rate = item.getSamplingRate();
        var arrayItem = getOrCreateArray(baseAddress, rate, tag);

        arrayItem.addItem(item);

        // containsColumn(rate) is true only when some element of this array is subscribed at
        // exactly this rate.
        if (elements.containsKey(baseAddress) && elements.get(baseAddress).containsColumn(rate)) {
            synchronized (elements) {
                // Move the element subscriptions with this rate into the array subscription
                Map<String, NjElementSubscription> elementsAtRate = elements.get(baseAddress).column(rate);

                elementsAtRate.values().forEach(arrayItem::addElement);

                // Guava's column view writes through, so clearing it removes these cells from the
                // element table itself. The table may be left empty under its base address.
                elementsAtRate.clear();
            }
        }
    }

    /**
     * Shared by handleArrayItemAdded and SubscriptionMerger.merge, so a merged array and a direct
     * array subscription at the same address and rate end up as the same object.
     */
    private NjArraySubscription getOrCreateArray(String address, long samplingRate, NjTag tag) {
        synchronized (arrays) {
            var njItem = arrays.get(address, samplingRate);
            if (njItem == null) {
                njItem = new NjArraySubscription(tag);
                arrays.put(address, samplingRate, njItem);
            }
            return njItem;
        }
    }

    /**
     * Holding the arrays lock, the method checks whether an array subscription exists at this
     * rate. If it does, the element goes inside that subscription; if not, it goes into the
     * elements table. addOrCreateElement takes the elements lock while this lock is still held.
     */
    private void handleElementItemAdded(SubscriptionItem item, String baseAddress, NjTag tag) {
        // Separate the element address from the bit address if the item is a bit subscription
        boolean bitItem = false;
        int bitIndex = 0;
        var m = NjDriver.BIT_PATTERN.matcher(item.getAddress());
        String elementAddress;

        if (m.matches()) {
            elementAddress = m.group(1);
            bitIndex = Integer.parseInt(m.group(2));
            bitItem = true;
        } else {
            elementAddress = item.getAddress();
        }

        // Parse the indices from this element address
        List<Integer> indices = NjDriver.parseIndices(elementAddress);
        long rate = item.getSamplingRate();

        synchronized (arrays) {
            // First check to see if the array subscription already exists
            NjArraySubscription njArray = arrays.get(baseAddress, rate);

            if (njArray != null) {
                // Array item already subscribed. Add the element directly.
                var existingElement = njArray.getElements()
                    .stream().filter(element -> element.getIndices().equals(indices))
                    .findFirst();

                if (existingElement.isPresent()) {
                    if (bitItem) {
                        existingElement.get().addBitItem(new NjBitSubscription(elementAddress, item, bitIndex));
                    } else {
                        existingElement.get().addItem(item);
                    }
                } else {
                    if (bitItem) {
                        // A bit-only element starts with no plain client item. The bit
                        // subscription is attached to it right after it is built.
                        NjElementSubscription elementSub = new NjElementSubscription(
                            elementAddress,
                            createElementPath(tag, indices),
                            tag,
                            indices);
                        elementSub.addBitItem(new NjBitSubscription(elementAddress, item, bitIndex));
                        njArray.addElement(elementSub);
                    } else {
                        njArray.addElement(new NjElementSubscription(createElementPath(tag, indices), tag, item, indices));
                    }
                }
            } else {
                addOrCreateElement(baseAddress, item, indices, tag);
            }
        }
    }

    /**
     * The table key is the element address without its bit, so plain and bit subscriptions to the
     * same element at the same rate share one entry and one read.
     */
    private void addOrCreateElement(String baseAddress, SubscriptionItem item, List<Integer> indices, NjTag tag) {

        // Separate the element address from the bit address
        boolean bitItem = false;
        int bitIndex = 0;
        var m = NjDriver.BIT_PATTERN.matcher(item.getAddress());
        String elementAddress;

        if (m.matches()) {
            elementAddress = m.group(1);
            bitIndex = Integer.parseInt(m.group(2));
            bitItem = true;
        } else {
            elementAddress = item.getAddress();
        }

        synchronized (elements) {
            if (!elements.containsKey(baseAddress)) {
                elements.put(baseAddress, HashBasedTable.create());
            }

            long rate = item.getSamplingRate();
            var elementTable = elements.get(baseAddress);

            // For a bit item, elementAddress differs from the item's address. The lookup uses the
            // stripped element address, so it finds an entry created by either a plain or a bit
            // subscription.
            if (elementTable.contains(elementAddress, rate)) {
                var sub = elementTable.get(elementAddress, rate);
                assert sub != null;

                if (bitItem) {
                    sub.addBitItem(new NjBitSubscription(elementAddress, item, bitIndex));
                } else {
                    sub.addItem(item);
                }
            } else {
                if (bitItem) {
                    NjElementSubscription newElement = new NjElementSubscription(
                        elementAddress,
                        createElementPath(tag, indices),
                        tag, indices
                    );
                    newElement.addBitItem(new NjBitSubscription(elementAddress, item, bitIndex));
                    elementTable.put(elementAddress, rate, newElement);
                } else {
                    NjElementSubscription newElement = new NjElementSubscription(
                        createElementPath(tag, indices),
                        tag,
                        item,
                        indices
                    );
                    // For a non-bit item the item address equals elementAddress, so this key
                    // matches the lookup above.
                    elementTable.put(item.getAddress(), rate, newElement);
                }
            }
        }
    }

    private boolean isArray(NjTag njTag) {
        return njTag.getDimensions().isArray();
    }

    /**
     * Appends one MemberId logical segment per index to the tag's path. For example, indices [2,
     * 5] give the tag path followed by MemberId(2) and then MemberId(5).
     */
    private EPath.PaddedEPath createElementPath(NjTag baseTag, List<Integer> indices) {
        return baseTag.getTagPath().append(new EPath.PaddedEPath(indices.stream()
            .map(LogicalSegment.MemberId::new).collect(Collectors.toList())));
    }

    /**
     * Sorts each address the same way onItemsCreated does, then detaches the item from the
     * matching subscription. Subscriptions left with no items are dropped, so the next optimize
     * pass stops reading them.
     */
    public void onItemsDeleted(List<? extends SubscriptionItem> items) {

        Set<Long> ratesRemoved = Sets.newHashSet();

        executionQueue.submit(() -> {

            for (var item : items) {

                var tagOpt = driver.getTag(item.getAddress());
                long rate = item.getSamplingRate();

                if (tagOpt.isPresent()) {

                    if (isArray(tagOpt.get())) {

                        if (arrays.contains(item.getAddress(), rate)) {
                            handleArrayItemRemoved(item);
                            ratesRemoved.add(rate);
                        }
                    } else {
                        synchronized (scalars) {
                            var njItem = scalars.get(item.getAddress(), rate);
                            if (njItem != null) {
                                njItem.removeItem(item);
                                // An empty scalar subscription holds neither plain nor bit items.
                                // It is removed so that getItemsToSchedule no longer returns it.
                                if (njItem.isEmpty()) {
                                    scalars.remove(item.getAddress(), rate);
                                }
                                ratesRemoved.add(rate);
                            }
                        }
                    }

                } else {

                    var elementMatcher = NjDriver.BIT_PATTERN.matcher(item.getAddress());
                    // As in onItemsCreated, any bit suffix is stripped first, so a bit of an array
                    // element is handled as an element removal.
                    var matcher = NjDriver.ARRAY_BASE_PATTERN.matcher(
                        elementMatcher.matches() ? elementMatcher.group(1) : item.getAddress());

                    if (matcher.find()) {
                        // The address of an array element
                        String baseAddress = matcher.group(1);
                        var baseTag = driver.getTag(baseAddress);

                        if (baseTag.isPresent()) {
                            handleElementItemRemoved(item, baseTag.get());
                            ratesRemoved.add(rate);
                        }
                    } else {

                        var bitMatcher = NjDriver.BIT_PATTERN.matcher(item.getAddress());

                        if (bitMatcher.matches()) {
                            String hostAddress = bitMatcher.group(1);
                            var hostTag = driver.getTag(hostAddress);
                            if (hostTag.isPresent()) {
                                synchronized (scalars) {
                                    // Nothing is done when no scalar subscription exists at this
                                    // host and rate.
                                    Optional.ofNullable(scalars.get(hostAddress, rate))
                                        .ifPresent(njItem -> {
                                            int bitIndex = Integer.parseInt(bitMatcher.group(2));
                                            njItem.removeBitItem(new NjBitSubscription(hostAddress, item, bitIndex));
                                            if (njItem.isEmpty()) {
                                                scalars.remove(hostAddress, rate);
                                            }
                                            ratesRemoved.add(rate);
                                        });
                                }
                            }
                        }
                    }
                }
            }

            // One optimize pass covers the whole batch of deletions.
            eventuallyOptimize();
        });
    }

    /**
     * When the last direct client item leaves an array subscription, its remaining element
     * subscriptions go back into the elements table before the array is dropped. This way element
     * subscribers keep being read.
     */
    private void handleArrayItemRemoved(SubscriptionItem item) {
        synchronized (arrays) {
            // Array subscription was removed. Elements need to be added to the element subscription collection.
            long rate = item.getSamplingRate();
            var njItem = arrays.get(item.getAddress(), rate);
            if (njItem != null) {
                njItem.removeItem(item);
                if (njItem.isEmpty()) {
                    if (!njItem.getElements().isEmpty()) {
                        mapElements(njItem.getAddress(), njItem.getElements());
                        // The array's list is cleared after the copy, so an element is never held
                        // by both the table and the removed array.
                        njItem.getElements().clear();
                    }
                    arrays.remove(item.getAddress(), rate);
                }
            }
        }
    }

    /**
     * Each element is keyed by its own address and sampling interval. The only caller holds the
     * arrays lock, not the elements lock.
     */
    private void mapElements(String baseAddress, List<NjElementSubscription> elementList) {
        if (!elements.containsKey(baseAddress)) {
            elements.put(baseAddress, HashBasedTable.create());
        }
        elementList.forEach(element -> elements.get(baseAddress)
            .put(element.getAddress(), element.getSamplingInterval(), element));
    }

    /**
     * Splits off any bit suffix, then removes the client item from the element subscription
     * wherever it currently lives. An element left with no subscribers is discarded.
     */
    private void handleElementItemRemoved(SubscriptionItem item, NjTag tag) {
        long rate = item.getSamplingRate();
        // Separate the element address from the bit address if the item is a bit subscription
        boolean bitItem = false;
        int bitIndex = 0;
        var m = NjDriver.BIT_PATTERN.matcher(item.getAddress());
        String elementAddress;

        if (m.matches()) {
            elementAddress = m.group(1);
            bitIndex = Integer.parseInt(m.group(2));
            bitItem = true;
        } else {
            elementAddress = item.getAddress();
        }

        // An element lives either in the elements table or inside an array subscription at its
        // rate, never in both. The table is searched when it holds this element at this rate,
        // otherwise the array subscription is searched.
        if (elements.containsKey(tag.getAddress())
            && elements.get(tag.getAddress()).contains(elementAddress, rate)) {

            synchronized (elements) {

                var elementTable = elements.get(tag.getAddress());
                var njItem = elementTable.get(elementAddress, rate);

                if (njItem != null) {

                    if (bitItem) {
                        njItem.removeBitItem(new NjBitSubscription(elementAddress, item, bitIndex));
                    } else {
                        njItem.removeItem(item);
                    }

                    if (njItem.isEmpty()) {
                        elementTable.remove(elementAddress, rate);
                    }
                    // If the table becomes empty, remove the base array key
                    if (elementTable.isEmpty()) {
                        elements.remove(tag.getAddress());
                    }
                }
            }
        } else {
            // Get the element from the array subscription itself
            synchronized (arrays) {
                // Get the array it's attached to and remove the element that way
                NjArraySubscription arrayItem = arrays.get(tag.getAddress(), rate);

                if (arrayItem != null) {
                    // An element is matched by address and rate here, whereas
                    // handleElementItemAdded matches by indices.
                    var eItem = arrayItem.getElements().stream()
                        .filter(element -> element.getAddress().equals(elementAddress) && element.getSamplingInterval() == rate)
                        .findFirst();

                    if (eItem.isPresent()) {
                        NjElementSubscription element = eItem.get();

                        if (bitItem) {
                            element.removeBitItem(new NjBitSubscription(elementAddress, item, bitIndex));
                        } else {
                            element.removeItem(item);
                        }

                        if (element.isEmpty()) {
                            arrayItem.removeElement(element);
                        }
                    }

                    // This also drops an array subscription that only held elements, such as one
                    // built by the merger, once its last element is gone.
                    if (arrayItem.isEmpty()) {
                        arrays.remove(tag.getAddress(), rate);
                    }
                }
            }
        }
    }

    /**
     * Coalesces changes into one pass. If items arrive at 0 ms and 200 ms, the first call
     * schedules the pass and the second sees the flag set. A single pass then runs at about 500 ms
     * and reads the collections as they are at that moment.
     */
    private void eventuallyOptimize() {
        if (!optimizeScheduled) {
            optimizeScheduled = true;
            // The delayed task is sent through executionQueue, so the pass never runs during a
            // create or delete callback.
            scheduler.schedule(() -> executionQueue.submit(() -> {
                optimizeAndSchedule();
                optimizeScheduled = false;
            }), 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Rebuilds the whole schedule from scratch on every pass instead of patching it, so it always
     * reflects every tracked item at every rate.
     */
    private void optimizeAndSchedule() {

        // Cancel existing requests that are in the queue
        currentSchedule.forEach(r -> r.setCanceled(true));

        // Previous requests are flagged as canceled before being forgotten, so the request
        // executor can drop them on its next turn.
        currentSchedule.clear();

        List<NjSubscriptionItem> itemsToSchedule = getItemsToSchedule();

        logger.debugf("Optimizing and scheduling %s items.", itemsToSchedule.size());

        Set<SamplingGroup> samplingGroups = new HashSet<>();
        // Sampling intervals are in milliseconds. For example, three items at 1000 ms and two at
        // 500 ms make two groups and two optimizer calls.
        var byRate = itemsToSchedule.stream().collect(Collectors.groupingBy(NjSubscriptionItem::getSamplingInterval));
        byRate.forEach((rate, items) -> {
            // The optimizer takes nanoseconds: 1000 ms becomes 1,000,000,000 ns.
            long rateNanos = TimeUnit.NANOSECONDS.convert(rate, TimeUnit.MILLISECONDS);
            // The optimizer may call back into SubscriptionMerger during this call, which changes
            // the arrays and elements collections while the pass runs.
            var newSchedule = optimizer.optimize(items, rateNanos);
            currentSchedule.addAll(newSchedule);
            newSchedule.forEach(requestCycle::offer);
            // One diagnostics group per rate, holding the number of requests scheduled for it. The
            // full set from this pass is sent once at the end.
            samplingGroups.add(new SamplingGroup(rate, newSchedule.size()));
            logger.debugf("Scheduled %s requests @ %sms.", newSchedule.size(), rate);
        });

        driver.getDiagnosticsBus().send(new SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups));
    }

    /**
     * Copies each collection under its own lock into a new list. The optimizer then works on a
     * snapshot rather than the live tables.
     */
    private List<NjSubscriptionItem> getItemsToSchedule() {
        List<NjSubscriptionItem> itemsToSchedule;
        synchronized (scalars) {
            itemsToSchedule = Lists.newArrayList(scalars.values());
        }
        synchronized (arrays) {
            itemsToSchedule.addAll(arrays.values());
        }
        synchronized (elements) {
            elements.values().forEach(table -> itemsToSchedule.addAll(table.values()));
        }
        return itemsToSchedule;
    }

    /**
     * Queued behind any pending callbacks or pass, so the cancel and clear cannot interleave with
     * an optimize pass.
     */
    public void shutdown() {
        executionQueue.submit(() -> {
            // Stop sending messages
            currentSchedule.forEach(r -> r.setCanceled(true));
            currentSchedule.clear();
        });
    }

    /**
     * Handles merging separate subscriptions into array subscriptions and separating them when the array is removed.
     */
    private class SubscriptionMerger implements ItemMerger {

        /**
         * Called by the optimizer when it decides that element reads should become one whole-array
         * read. The elements leave the elements table and are attached to the array subscription
         * at their rate.
         */
        @Override
        public NjReadItem merge(NjTag tag, List<MergeableReadItem> items) {
            logger.debugf("Merging %s items into array at address %s", items.size(), tag.getAddress());

            // The subscriptions need to move from the elements table to this array subscription
            List<NjElementSubscription> njSubscriptions = removeElementSubscriptions(tag, items);

            // The sampling rate is taken from the first element subscription
            long rate = njSubscriptions.stream()
                .findFirst()
                .map(NjScalarSubscription::getSamplingInterval)
                .orElseThrow();

            var arrayItem = getOrCreateArray(tag.getAddress(), rate, tag);

            // Add the subscribed elements and reassemble the array subscription
            synchronized (arrays) {
                njSubscriptions.forEach(arrayItem::addElement);
                arrays.put(arrayItem.getAddress(), arrayItem.getSamplingInterval(), arrayItem);
            }

            return arrayItem;
        }

        /**
         * Splits the array into blocks of blockSize flattened elements and builds one block
         * subscription per block that holds subscribed elements. For example, with blockSize 100,
         * flattened indices 5, 150 and 199 give two blocks, starting at offsets 0 and 100.
         */
        @Override
        public MultipartItem mergePartial(NjTag tag, List<MergeableReadItem> items, int blockSize) {
            logger.debugf("Merging %s items into multi-part array at address %s, block size %s",
                items.size(), tag.getAddress(), blockSize);

            // The subscriptions need to move from the elements table to this array subscription
            List<NjElementSubscription> njSubscriptions = removeElementSubscriptions(tag, items);

            long rate = njSubscriptions.stream()
                .findFirst()
                .map(NjScalarSubscription::getSamplingInterval)
                .orElseThrow();

            List<NjReadItem> partials = Lists.newArrayList();

            // Create the partial read subscriptions
            // startingOffset is the start of the block that holds the group's elements, taken
            // from the flattened index of its first element.
            for (var group : groupElements(tag, njSubscriptions, blockSize)) {
                // Integer division and then multiplication round down to a block boundary. A
                // flattened index of 150 with blockSize 100 gives 150 / 100 * 100 = 100.
                int startingOffset = ArrayUtil.getFlattenedIndex(
                    tag.getDimensions().getElements(), group.get(0).getIndices()) / blockSize * blockSize;
                NjArrayBlockSubscription partial = new NjArrayBlockSubscription(tag, startingOffset, group);
                partials.add(partial);
            }

            NjArraySubscription arrayItem;

            // Add the partial array requests to the multi-part collection and return it
            synchronized (arrays) {
                // An existing array subscription at this address and rate is reused and cast to
                // the multi-part type; otherwise a new multi-part subscription is created and
                // stored.
                arrayItem = arrays.get(tag.getAddress(), rate);
                if (arrayItem == null) {
                    arrayItem = new NjMultipartArraySubscription(tag, blockSize);
                    arrays.put(tag.getAddress(), rate, arrayItem);
                }

                partials.stream()
                    .map(p -> (NjArrayBlockSubscription) p)
                    .forEach(((NjMultipartArraySubscription) arrayItem)::addPartial);
            }

            return (MultipartItem) arrayItem;
        }

        /**
         * Groups elements by block number, that is, flattened index divided by blockSize. The
         * group order is not defined, but every element in a group falls in the same block, so any
         * member gives the same block start.
         */
        private Collection<List<NjElementSubscription>> groupElements(
            NjTag tag,
            List<NjElementSubscription> njSubscriptions,
            int blockSize
        ) {
            return njSubscriptions.stream()
                .collect(Collectors.groupingBy(e ->
                    ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), e.getIndices()) / blockSize))
                .values();
        }

        /**
         * Each sub-item is cast to NjElementSubscription, and each one is removed from the
         * elements table at its own rate. This keeps it from also being scheduled as a single
         * read. The same objects are returned for the caller to attach to the array.
         */
        private List<NjElementSubscription> removeElementSubscriptions(NjTag tag, List<MergeableReadItem> items) {

            // Collect the element subscriptions held by the mergeable items
            List<NjElementSubscription> njSubscriptions = items.stream()
                .map(MergeableReadItem::getItems)
                .flatMap(Collection::stream)
                .map(item -> (NjElementSubscription) item)
                .collect(Collectors.toList());

            // If any elements of the array have single-tag subscriptions, remove them from the table.
            synchronized (elements) {
                if (elements.containsKey(tag.getAddress())) {
                    var elementTable = elements.get(tag.getAddress());

                    njSubscriptions.forEach(item -> {
                        long rate = item.getSamplingInterval();
                        if (elementTable.contains(item.getAddress(), rate)) {
                            elementTable.remove(item.getAddress(), rate);
                            // If the table becomes empty, remove the base array key
                            if (elementTable.isEmpty()) {
                                elements.remove(tag.getAddress());
                            }
                        }
                    });
                }
            }

            return njSubscriptions;
        }

        /**
         * The reverse of merge. The array subscription is removed at its rate, and each of its
         * element subscriptions goes back into the elements table under its address and interval.
         * The sub-items are then returned as separate read items.
         */
        @Override
        public List<NjReadItem> separate(SeparableReadItem item) {

            var subItems = item.getSubItems();
            var elementItems = subItems.stream()
                .map(i -> (NjElementSubscription) i)
                .toList();
            var arrayItem = (NjArraySubscription) item;

            logger.debugf("Separating array subscription at address %s", arrayItem.getAddress());

            // Removal happens under the arrays lock, before the elements lock is taken. The two
            // locks are never held together here.
            synchronized (arrays) {
                long rate = arrayItem.getSamplingInterval();
                if (arrays.contains(arrayItem.getAddress(), rate)) {
                    arrays.remove(arrayItem.getAddress(), rate);
                }
            }

            // Add the element subscriptions to the elements table
            synchronized (elements) {
                if (!elements.containsKey(arrayItem.getAddress())) {
                    elements.put(arrayItem.getAddress(), HashBasedTable.create());
                }
                var elementTable = elements.get(arrayItem.getAddress());
                elementItems.forEach(elementItem -> elementTable.put(
                    elementItem.getAddress(),
                    elementItem.getSamplingInterval(),
                    elementItem
                ));
            }

            // The sub-items are the same element objects now stored in the table, so the
            // optimizer's separate reads and any later removals act on one shared instance.
            return subItems;
        }
    }
}
