/*
 * Serves OPC UA reads, writes and monitored items for nodes whose identifier carries a literal
 * device address string, and offers no browsable tree. Reads and writes are first split into Value
 * and non-Value attributes. Non-Value attributes are answered or rejected locally from the parsed
 * address. Value items are checked, grouped by ItemsToAglBatcher, packed into bundles by
 * AbsolutePduPacker, and offered to the device's RequestExecutor wrapped in TimedAdhocRequest.
 * Monitored Value items go to AbsoluteSubscriptionModel and all others to Milo's
 * SubscriptionModel, while startup and shutdown run through one LifecycleManager filled in the
 * constructor.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.DeviceType;
import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.drivers.siemens.SiemensLicenseManager;
import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.address.Area;
import com.garvozo.ignition.drivers.siemens.address.ArrayAddress;
import com.garvozo.ignition.drivers.siemens.address.ScalarAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddressParser;
import com.garvozo.ignition.drivers.siemens.address.SiemensDataType;
import com.garvozo.ignition.drivers.siemens.aglink.AbsolutePduPacker;
import com.garvozo.ignition.drivers.siemens.aglink.ItemsToAglBatcher;
import com.garvozo.ignition.drivers.siemens.aglink.RequestGroup;
import com.garvozo.ignition.drivers.siemens.opcua.subscription.AbsoluteSubscriptionModel;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteReadRequest;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteWriteRequest;
import com.garvozo.ignition.drivers.siemens.requests.ReadWriteDirection;
import com.garvozo.ignition.drivers.siemens.requests.RequestExecutor;
import com.garvozo.ignition.drivers.siemens.requests.TimedAdhocRequest;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.NumericRange;
import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment;
import org.eclipse.milo.opcua.sdk.server.Lifecycle;
import org.eclipse.milo.opcua.sdk.server.LifecycleManager;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.FutureUtils;

/**
 * Address space for absolute S7 addressing, where each node is identified by a literal address string.
 *
 * <p>There's no symbol lookup: each address string is parsed directly into an area, data type,
 * and offset.
 *
 * <p>Key responsibilities:
 * <ul>
 *   <li>Browse: Returns empty (absolute addressing doesn't support browsing)</li>
 *   <li>Read: Parses addresses, batches requests into S7 PDUs, handles non-Value attributes locally</li>
 *   <li>Write: Converts indexed array writes to element writes when possible, batches for efficiency</li>
 *   <li>Subscriptions: Delegates Value monitoring to {@link AbsoluteSubscriptionModel}</li>
 * </ul>
 *
 * @see ItemsToAglBatcher for batching individual items into S7 requests
 */
public class AbsoluteAddressSpace implements AddressSpaceFragment, Lifecycle {

	private final LoggerEx logger;
	/**
	 * Holds every startup and shutdown step registered in the constructor; the public startup and
	 * shutdown only delegate to it.
	 */
	private final LifecycleManager lifecycleManager = new LifecycleManager();
	/**
	 * Milo sampling model for monitored items on non-Value attributes; it is built with this
	 * fragment, so its sampling goes through read below.
	 */
	private final SubscriptionModel subscriptionModel;
	/**
	 * Handles monitored items on the Value attribute, which need device requests rather than local
	 * answers.
	 */
	private final AbsoluteSubscriptionModel absoluteSubscriptionModel;
	private final SiemensDevice device;
	/**
	 * The client, executors and diagnostics bus below are all taken from the device, so requests
	 * built here share the device's connection and queue.
	 */
	private final SiemensS7Client client;
	private final ExecutorService blockingExecutor;
	private final RequestExecutor requestExecutor;
	private final SamplingDiagnosticsBus samplingDiagnosticsBus;
	private final String deviceName;

	/**
	 * Creates an absolute address space for the given device.
	 *
	 * <p>Sets up the subscription models and schedules subscription rescheduling
	 * when the PDU size changes.
	 *
	 * @param device the device containing the S7 connection
	 * @param deviceName display name for logging
	 */
	public AbsoluteAddressSpace(SiemensDevice device, String deviceName) {
		this.device = device;
		this.deviceName = deviceName;
		this.client = device.getClient();
		this.blockingExecutor = device.getBlockingExecutor();
		this.requestExecutor = device.getRequestExecutor();
		this.samplingDiagnosticsBus = device.getSamplingDiagnosticsBus();
		// The MDC entry tags each log line from this class with the device name.
		this.logger = LoggerEx.newBuilder()
			.mdcContext("device-name", deviceName)
			.build("drivers.SiemensSymbolic.%s".formatted(this.getClass().getSimpleName()));

		this.subscriptionModel = new SubscriptionModel(device.getDeviceContext().getServer(), this);
		this.absoluteSubscriptionModel = new AbsoluteSubscriptionModel(device);

		// A change in the client's maximum PDU size reschedules Value subscriptions on the shared
		// executor, not on the thread that reports the change.
		client.setOnMaxPduChanged(() -> {
			OpcUa.SHARED_EXECUTOR.execute(absoluteSubscriptionModel::rescheduleForPduChange);
		});

		// On shutdown the data items are captured before the model is shut down, and each then
		// gets the fixed quality status code below.
		lifecycleManager.addLifecycle(new Lifecycle() {
			@Override
			public void startup() {
				subscriptionModel.startup();
			}

			@Override
			public void shutdown() {
				List<DataItem> items = subscriptionModel.getDataItems();
				subscriptionModel.shutdown();
				items.forEach(item -> item.setQuality(new StatusCode(1083179008L)));
			}
		});

		// The PDU callback is replaced with a no-op before the Value model shuts down, so a late
		// PDU change can't reschedule a stopped model.
		lifecycleManager.addShutdownTask(() -> {
			client.setOnMaxPduChanged(() -> {
			});
			absoluteSubscriptionModel.shutdown();
		});

		// Ties this fragment's registration with the device to the lifecycle: register on startup,
		// unregister on shutdown.
		lifecycleManager.addLifecycle(new Lifecycle() {
			@Override
			public void startup() {
				device.register(AbsoluteAddressSpace.this);
			}

			@Override
			public void shutdown() {
				device.unregister(AbsoluteAddressSpace.this);
			}
		});

		// Data items that already exist on the device context's subscription model and pass this
		// fragment's filter are replayed through onDataItemsCreated, so items created before
		// startup are also sampled.
		lifecycleManager.addStartupTask(() -> {
			List<DataItem> items = device.getDeviceContext().getSubscriptionModel()
				.getDataItems(device.getDeviceContext().getName()).stream()
				.filter(item -> getFilter()
					.filterOnCreateDataItem(device.getDeviceContext().getServer(), item.getReadValueId()))
				.toList();
			onDataItemsCreated(items);
		});
	}

	@Override
	public void startup() {
		lifecycleManager.startup();
	}

	@Override
	public void shutdown() {
		lifecycleManager.shutdown();
	}

	@Override
	public AddressSpaceFilter getFilter() {
		// A node belongs to this fragment only when its NodeId parses to a NodeDeviceAddress and
		// that address string parses; a null result or an empty Optional rejects it.
		return SimpleAddressSpaceFilter.create(nodeId -> {
			NodeDeviceAddress nda = XniKt.parseNda(nodeId);
			return nda != null && SiemensAddressParser.parse(nda.getAddress()).isPresent();
		});
	}

	@Override
	public List<AddressSpace.ReferenceResult> browse(AddressSpace.BrowseContext browseContext,
	                                                 ViewDescription viewDescription, List<NodeId> list) {
		// Absolute addressing has no browsable structure - all nodes are determined by their literal address strings
		return List.of();
	}

	@Override
	public AddressSpace.ReferenceResult.ReferenceList gather(AddressSpace.BrowseContext browseContext,
	                                                         ViewDescription viewDescription, NodeId nodeId) {
		// No children to gather in absolute addressing
		return AddressSpace.ReferenceResult.of(List.of());
	}

	/**
	 * Each ReadValueId becomes a SiemensReadItem with its own future. Value items go to device
	 * requests and non-Value items are filled in directly. The calling thread then blocks on
	 * FutureUtils.sequence, which keeps input order, so the returned list lines up with
	 * readValueIds.
	 */
	@SuppressWarnings("DuplicatedCode")
	@Override
	public List<DataValue> read(AddressSpace.ReadContext readContext,
	                            Double maxAge,
	                            TimestampsToReturn timestampsToReturn,
	                            List<ReadValueId> readValueIds) {
		List<SiemensReadItem> readItems = readValueIds.stream()
			.map(SiemensReadItem::from).toList();
		ReadValueItemsSplit split = splitReadItems(readItems);

		// When the license manager reports the trial as expired, no device request is made and
		// every Value item fails with the fixed code below.
		if (!SiemensLicenseManager.getInstance().isTrialExpired()) {
			processReadValueItems(split.valueItems);
		} else {
			split.valueItems.forEach(item -> item.setError(2165178368L));
		}

		// Process non-value items immediately
		processNonValueItems(split.nonValueItems);

		// Wait for all items to complete and build results
		CompletableFuture<List<SiemensReadItem.ReadResult>> resultsFuture = FutureUtils.sequence(
			readItems.stream().map(SiemensReadItem::getFuture)
		);

		try {
			List<SiemensReadItem.ReadResult> results = resultsFuture.get();
			// One timestamp, taken after all items complete, is used as both source and server
			// time for every success; applyTimestamps then drops whichever ones timestampsToReturn
			// excludes.
			DateTime timestamp = DateTime.now();
			return results.stream()
				.map(r -> {
					if (r instanceof SiemensReadItem.ReadResult.Success success) {
						return DataValue.newValue()
							.setValue(success.value())
							.setStatus(StatusCode.GOOD)
							.setSourceTime(timestamp)
							.setServerTime(timestamp)
							.applyTimestamps(AttributeId.Value, timestampsToReturn)
							.build();
					} else {
						// Any result that is not a Success is treated as a Failure and reported
						// with its own status and no value.
						SiemensReadItem.ReadResult.Failure failure = (SiemensReadItem.ReadResult.Failure) r;
						return new DataValue(failure.error());
					}
				})
				.toList();
		} catch (ExecutionException e) {
			// A failure of the combined future fails the whole call: every entry gets the same
			// status, taken from a UaException in the cause if present, else Bad_InternalError.
			logger.error("read: error reading values", e);
			StatusCode status = UaException.extractStatusCode(e).orElse(new StatusCode(StatusCodes.Bad_InternalError));
			return Collections.nCopies(readValueIds.size(), new DataValue(status));
		} catch (InterruptedException e) {
			logger.error("read: error reading values", e);
			// Restores the interrupt flag cleared by the interrupted get so callers up the stack
			// can still see it.
			Thread.currentThread().interrupt();
			StatusCode status = UaException.extractStatusCode(e).orElse(new StatusCode(StatusCodes.Bad_InternalError));
			return Collections.nCopies(readValueIds.size(), new DataValue(status));
		}
	}

	/**
	 * Unknown attribute ids map to null and so land in nonValueItems, where processNonValueItems
	 * gives them Bad_AttributeIdInvalid.
	 */
	private ReadValueItemsSplit splitReadItems(List<SiemensReadItem> readItems) {
		List<SiemensReadItem> valueItems = new ArrayList<>();
		List<SiemensReadItem> nonValueItems = new ArrayList<>();

		for (SiemensReadItem item : readItems) {
			if (AttributeId.Value == AttributeId.from(item.getReadValueId().getAttributeId()).orElse(null)) {
				valueItems.add(item);
			} else {
				nonValueItems.add(item);
			}
		}

		return new ReadValueItemsSplit(valueItems, nonValueItems);
	}

	private void processNonValueItems(List<SiemensReadItem> nonValueItems) {
		for (SiemensReadItem item : nonValueItems) {
			Optional<AttributeId> attributeId = AttributeId.from(item.getReadValueId().getAttributeId());
			attributeId.ifPresentOrElse(
				id -> setNonValueAttribute(item),
				() -> item.setError(StatusCodes.Bad_AttributeIdInvalid)
			);
		}
	}

	/**
	 * Answers metadata attributes from the address string alone, with no device access. Value
	 * never arrives here from processNonValueItems, because splitReadItems routes it to the value
	 * list. Every node reports itself as a read-write Variable, and BrowseName and DisplayName
	 * both reuse the raw address string.
	 */
	private static void setNonValueAttribute(SiemensReadItem item) {
		Optional<AttributeId> attributeId = AttributeId.from(item.getReadValueId().getAttributeId());
		attributeId.ifPresentOrElse(
			id -> {
				switch (id) {
					case NodeId -> item.setValue(Variant.ofNodeId(item.getReadValueId().getNodeId()));
					case NodeClass -> item.setValue(Variant.ofEnum(NodeClass.Variable));
					case BrowseName -> item.setValue(Variant.ofQualifiedName(
						new QualifiedName(1, item.getAddress())
					));
					case DisplayName -> item.setValue(Variant.ofLocalizedText(
						new LocalizedText(item.getAddress())
					));
					case Description -> item.setValue(Variant.NULL_VALUE);
					case WriteMask, UserWriteMask -> item.setValue(Variant.ofUInt32(Unsigned.uint(0)));
					case DataType -> {
						// The DataType NodeId is in namespace 0 and uses the OPC UA type id of the
						// parsed data type; an unparsable address gives a null Variant instead of
						// an error.
						Optional<SiemensAddress> address = SiemensAddressParser.parse(item.getAddress());
						address.ifPresentOrElse(
							siemensAddress -> item.setValue(Variant.ofNodeId(
								new NodeId(0, siemensAddress.getDataType().getOpcUaDataType().getTypeId())
							)),
							() -> item.setValue(Variant.NULL_VALUE)
						);
					}
					// Scalar addresses report -1 and array addresses report their number of
					// dimensions, for example 1 for a one-dimensional array.
					case ValueRank -> {
						Optional<SiemensAddress> address = SiemensAddressParser.parse(item.getAddress());
						if (address.isEmpty()) {
							item.setValue(Variant.NULL_VALUE);
						} else if (address.get() instanceof ArrayAddress array) {
							item.setValue(Variant.ofInt32(array.getNumberOfDimensions()));
						} else {
							item.setValue(Variant.ofInt32(-1));
						}
					}
					case ArrayDimensions -> {
						Optional<SiemensAddress> address = SiemensAddressParser.parse(item.getAddress());
						if (address.isEmpty() || !(address.get() instanceof ArrayAddress array)) {
							item.setValue(Variant.NULL_VALUE);
						} else {
							item.setValue(Variant.ofInt32Array(array.getDimensions()));
						}
					}
					case AccessLevel, UserAccessLevel ->
						item.setValue(Variant.ofByte(AccessLevel.toValue(AccessLevel.READ_WRITE)));
					// Reported as a fixed Int32 for every node, whatever the address.
					case MinimumSamplingInterval -> item.setValue(Variant.ofInt32(100));
					case Historizing -> item.setValue(Variant.ofBoolean(false));
					case DataTypeDefinition -> item.setValue(Variant.ofNodeId(NodeIds.BaseDataVariableType));
					case Value -> item.setError(StatusCodes.Bad_InternalError);
					default -> item.setError(StatusCodes.Bad_AttributeIdInvalid);
				}
			},
			() -> item.setError(StatusCodes.Bad_AttributeIdInvalid)
		);
	}

	/**
	 * Items whose address didn't parse, and timer or counter items on S7-1200 and S7-1500 device
	 * types, get Bad_NodeIdInvalid and are left out of the requests.
	 */
	private void processReadValueItems(List<SiemensReadItem> valueItems) {
		// Filter out timer/counter items on newer device types
		ArrayList<SiemensReadItem> validItems = new ArrayList<>();

		for (SiemensReadItem item : valueItems) {
			SiemensAddress address = item.getSiemensAddress();

			if (address == null) {
				item.setError(StatusCodes.Bad_NodeIdInvalid);
				continue;
			}

			// The device type is read from the current config for each item rather than once per
			// call.
			DeviceType deviceType = device.getSiemensDeviceConfig().deviceSettings().deviceType();
			Area.SiemensArea area = address.getArea().getSiemensArea();
			if ((deviceType == DeviceType.S7_1200 || deviceType == DeviceType.S7_1500)
				&& (area == Area.SiemensArea.TIMERS || area == Area.SiemensArea.COUNTERS)) {
				logger.debugf("read: error reading '%s' cannot read from area %s on device type %s",
					item.getAddress(), area, deviceType);
				item.setError(StatusCodes.Bad_NodeIdInvalid);
				continue;
			}
			validItems.add(item);
		}

		// Valid items are grouped by the batcher, then the groups are packed into bundles under
		// the client's absolute batch config; each bundle becomes one AbsoluteReadRequest queued
		// on the request executor.
		List<RequestGroup<SiemensReadItem>> groups =
			ItemsToAglBatcher.batch(validItems, false, client.absoluteBatchConfig(), ReadWriteDirection.READ);
		List<List<RequestGroup<SiemensReadItem>>> bundles =
			AbsolutePduPacker.pack(groups, ReadWriteDirection.READ, client.absoluteBatchConfig());

		bundles.stream()
			.map(bundle -> new AbsoluteReadRequest(client, blockingExecutor, bundle, false, deviceName))
			.map(req -> new TimedAdhocRequest(req, samplingDiagnosticsBus))
			.forEach(requestExecutor::offer);
	}

	/**
	 * Value items are sent only when the list is non-empty and the trial has not expired;
	 * non-Value attributes are never writable. Statuses are read back from every item in input
	 * order through SiemensWriteItem.getStatusCodes.
	 */
	@Override
	public List<StatusCode> write(AddressSpace.WriteContext writeContext, List<WriteValue> writeValues) {
		List<SiemensWriteItem> writeItems = writeValues.stream()
			.map(SiemensWriteItem::from).toList();

		WriteValueItemsSplit split = splitWriteItems(writeItems);

		if (!split.valueItems().isEmpty()) {
			if (SiemensLicenseManager.getInstance().isTrialExpired()) {
				// Expired trial: each Value item gets the same fixed code used by read, and
				// nothing is sent.
				split.valueItems().forEach(item -> item.setStatus(2165178368L));
			} else {
				List<RequestGroup<SiemensWriteItem>> bufferedItems = writeValuesToBuffers(split.valueItems);
				writeBufferedItems(bufferedItems);
			}
		}

		// Non-Value attributes are not writable
		split.nonValueItems.forEach(item -> {
			if (AttributeId.from(item.getWriteValue().getAttributeId()).isEmpty()) {
				item.setStatus(StatusCodes.Bad_AttributeIdInvalid);
			} else {
				item.setStatus(StatusCodes.Bad_NotWritable);
			}
		});

		return SiemensWriteItem.getStatusCodes(writeItems, logger);
	}

	/**
	 * Mirrors the read path: the processed groups are packed for the WRITE direction and each
	 * bundle is queued as one AbsoluteWriteRequest.
	 */
	private void writeBufferedItems(List<RequestGroup<SiemensWriteItem>> groups) {
		List<List<RequestGroup<SiemensWriteItem>>> bundles =
			AbsolutePduPacker.pack(groups, ReadWriteDirection.WRITE, client.absoluteBatchConfig());

		bundles.stream()
			.map(bundle -> new AbsoluteWriteRequest(client, blockingExecutor, bundle, deviceName))
			.map(req -> new TimedAdhocRequest(req, samplingDiagnosticsBus))
			.forEach(requestExecutor::offer);
	}

	/**
	 * Rejected items get a status and are left out of validItems. Accepted items are added after
	 * convertIndexedArrayToScalar runs, so the batcher sees the converted address.
	 */
	private List<RequestGroup<SiemensWriteItem>> writeValuesToBuffers(List<SiemensWriteItem> valueItems) {
		// Filter out timer/counter items on newer device types and convert indexed array writes to scalar writes
		ArrayList<SiemensWriteItem> validItems = new ArrayList<>();

		// The same address and area checks as processReadValueItems apply here, with the same
		// Bad_NodeIdInvalid status.
		for (SiemensWriteItem item : valueItems) {
			SiemensAddress address = item.getSiemensAddress();

			if (address == null) {
				item.setStatus(StatusCodes.Bad_NodeIdInvalid);
				continue;
			}

			DeviceType deviceType = device.getSiemensDeviceConfig().deviceSettings().deviceType();
			Area.SiemensArea area = address.getArea().getSiemensArea();
			if ((deviceType == DeviceType.S7_1200 || deviceType == DeviceType.S7_1500)
				&& (area == Area.SiemensArea.TIMERS || area == Area.SiemensArea.COUNTERS)) {
				logger.debugf("write: error writing '%s' cannot write to area %s on device type %s",
					item.getAddress(), area, deviceType);
				item.setStatus(StatusCodes.Bad_NodeIdInvalid);
				continue;
			}

			// Conversion must run before the batcher sees the item, because it can replace the
			// item's address with a scalar one.
			convertIndexedArrayToScalar(item);

			// An array address that still carries an index range was rejected by the conversion
			String indexRange = item.getWriteValue().getIndexRange();
			if (item.getSiemensAddress() instanceof ArrayAddress && indexRange != null && !indexRange.isBlank()) {
				continue;
			}

			validItems.add(item);
		}

		// The second argument is true exactly when the optimizeWrites setting is off.
		List<RequestGroup<SiemensWriteItem>> groups =
			ItemsToAglBatcher.batch(validItems,
				!device.getSiemensDeviceConfig().advanced().optimizeWrites(), client.absoluteBatchConfig(), ReadWriteDirection.WRITE);

		// Every group is processed before it is returned for packing.
		for (RequestGroup<SiemensWriteItem> group : groups) {
			group.process(logger);
		}

		return groups;
	}

	/**
	 * Items without an index range, and non-array addresses, are returned untouched; a scalar
	 * address with an index range therefore goes on as a plain write. On rejection the address
	 * stays an ArrayAddress, which is what writeValuesToBuffers checks to drop the item.
	 */
	private void convertIndexedArrayToScalar(SiemensWriteItem item) {
		// Handle indexed array write - either convert to scalar or set error
		String range = item.getWriteValue().getIndexRange();
		if (range == null || range.isBlank()) {
			return;
		}

		// Only array-typed addresses are converted
		if (item.getSiemensAddress() instanceof ArrayAddress array) {
			try {
				// Indexed write - check if it's a valid single element
				NumericRange numericRange = NumericRange.parse(range);
				NumericRange.Bounds[] bounds = numericRange.getBounds();

				// Valid indexed write: must be a single element in a single dimension
				if (bounds.length == 1 && bounds[0].getHigh() == bounds[0].getLow()) {
					// Convert to scalar write by modifying the item's address

					SiemensDataType dataType = array.getDataType();
					// Example: a data block array of a 4-byte type at offset 10 with range "3"
					// gives 3 * 4 + 10 = 22; a timer array based at 5 with range "2" gives 2 + 5 =
					// 7, since timers and counters are numbered, not byte-addressed.
					final int scalarOffset =
						switch (array.getArea().getSiemensArea()) {
							case TIMERS, COUNTERS -> bounds[0].getHigh() + array.getOffset(); // index directly
							case DATA_BLOCKS, INPUTS, OUTPUTS, FLAGS ->
								bounds[0].getHigh() * dataType.getByteCount() + array.getOffset(); // index * element size + base offset
						};
					ScalarAddress determinedAddress = new ScalarAddress(
						array.getArea(), dataType, scalarOffset);
					// The index range stays on the WriteValue, but the address is now a
					// ScalarAddress, so the caller's array check passes.
					item.setSiemensAddress(determinedAddress);
				} else {
					// Invalid indexed write - a range of elements or more than one dimension
					item.setStatus(StatusCodes.Bad_IndexRangeInvalid);
				}
			} catch (Exception e) {
				// Cannot parse indexed write on array
				item.setStatus(StatusCodes.Bad_IndexRangeInvalid);
			}
		}
	}

	/**
	 * Same split rule as splitReadItems, so unknown attribute ids fall into nonValueItems.
	 */
	private WriteValueItemsSplit splitWriteItems(List<SiemensWriteItem> writeItems) {
		List<SiemensWriteItem> valueItems = new ArrayList<>();
		List<SiemensWriteItem> nonValueItems = new ArrayList<>();

		for (SiemensWriteItem item : writeItems) {
			if (AttributeId.Value == AttributeId.from(item.getWriteValue().getAttributeId()).orElse(null)) {
				valueItems.add(item);
			} else {
				nonValueItems.add(item);
			}
		}

		return new WriteValueItemsSplit(valueItems, nonValueItems);
	}

	/**
	 * partitioningBy always yields both the true and false keys, so each model gets a list,
	 * possibly empty, and never null.
	 */
	@Override
	public void onDataItemsCreated(List<DataItem> dataItems) {
		Map<Boolean, List<DataItem>> partition = dataItems.stream()
			.collect(Collectors.partitioningBy(this::isValueAttribute));

		absoluteSubscriptionModel.onDataItemsCreated(partition.get(true));
		subscriptionModel.onDataItemsCreated(partition.get(false));
	}

	/**
	 * Same partition as onDataItemsCreated, so a changed item reaches the same model that received
	 * it when created.
	 */
	@Override
	public void onDataItemsModified(List<DataItem> dataItems) {
		Map<Boolean, List<DataItem>> partition = dataItems.stream()
			.collect(Collectors.partitioningBy(this::isValueAttribute));

		absoluteSubscriptionModel.onDataItemsModified(partition.get(true));
		subscriptionModel.onDataItemsModified(partition.get(false));
	}

	/**
	 * Same partition again, so a deleted item is removed from the model that sampled it.
	 */
	@Override
	public void onDataItemsDeleted(List<DataItem> dataItems) {
		Map<Boolean, List<DataItem>> partition = dataItems.stream()
			.collect(Collectors.partitioningBy(this::isValueAttribute));

		absoluteSubscriptionModel.onDataItemsDeleted(partition.get(true));
		subscriptionModel.onDataItemsDeleted(partition.get(false));
	}

	/**
	 * Monitored items are partitioned by their ReadValueId with the same Value test as data items.
	 */
	@Override
	public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
		Map<Boolean, List<MonitoredItem>> partition = monitoredItems.stream()
			.collect(Collectors.partitioningBy(mi -> isValueAttribute(mi.getReadValueId())));

		absoluteSubscriptionModel.onMonitoringModeChanged(partition.get(true));
		subscriptionModel.onMonitoringModeChanged(partition.get(false));
	}

	private boolean isValueAttribute(DataItem dataItem) {
		return isValueAttribute(dataItem.getReadValueId());
	}

	/**
	 * An unknown attribute id maps to null and so counts as not Value.
	 */
	private boolean isValueAttribute(ReadValueId rvid) {
		return AttributeId.from(rvid.getAttributeId()).orElse(null) == AttributeId.Value;
	}

	/**
	 * Pairs the two lists that splitReadItems builds, in the same order as the input.
	 */
	private record ReadValueItemsSplit(List<SiemensReadItem> valueItems, List<SiemensReadItem> nonValueItems) {
	}

	/**
	 * Pairs the two lists that splitWriteItems builds, in the same order as the input.
	 */
	private record WriteValueItemsSplit(List<SiemensWriteItem> valueItems, List<SiemensWriteItem> nonValueItems) {
	}
}
