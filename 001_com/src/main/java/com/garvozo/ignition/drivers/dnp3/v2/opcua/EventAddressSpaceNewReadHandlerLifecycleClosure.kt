/*
 * Mirrors DNP3 point data that arrives through the outstation read callbacks into an OPC UA
 * address space, with one variable node for each point. Each handle method locks the owner's
 * pointLock for writing, creates the node for a point type and index on first sight, and then
 * overwrites its value with the converted measurement. startup registers this object as the
 * device's read handler and as a license-trial listener, and shutdown removes both registrations,
 * so the two are meant to be called as a pair. While the trial is expired, incoming data is
 * dropped and every existing node holds one bad status. A reset then triggers a fresh read to fill
 * the nodes again.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3LicenseManager
import com.garvozo.ignition.drivers.dnp3.v2.PointType
import com.garvozo.ignition.drivers.dnp3.v2.ReadHandlerAdapterWithLogging
import com.garvozo.ignition.drivers.dnp3.v2.opcua.EventAddressSpace.AnalogOutputNode
import com.garvozo.ignition.drivers.dnp3.v2.opcua.EventAddressSpace.BinaryOutputNode
import com.garvozo.ignition.drivers.dnp3.v2.opcua.EventAddressSpace.PointAddress
import com.garvozo.ignition.drivers.dnp3.v2.toKt

import io.stepfunc.dnp3.AnalogInput
import io.stepfunc.dnp3.AnalogOutputStatus
import io.stepfunc.dnp3.BinaryInput
import io.stepfunc.dnp3.BinaryOutputStatus
import io.stepfunc.dnp3.Counter
import io.stepfunc.dnp3.DoubleBitBinaryInput
import io.stepfunc.dnp3.FrozenAnalogInput
import io.stepfunc.dnp3.FrozenCounter
import io.stepfunc.dnp3.HeaderInfo
import io.stepfunc.dnp3.OctetString
import io.stepfunc.dnp3.Request
import io.stepfunc.dnp3.Variation

import kotlin.concurrent.write

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.Logger

// The node factories and the trial-reset read callback refer to this class by this name.
internal typealias ReadHandlerLifecycle = EventAddressSpaceNewReadHandlerLifecycleClosure

/**
 * Holds no point state of its own: the node map, the lock, the device and the points folder all
 * belong to owner, and every method reaches them through it.
 */
internal class EventAddressSpaceNewReadHandlerLifecycleClosure(private val owner: EventAddressSpace) :
    ReadHandlerAdapterWithLogging(),
    Lifecycle,
    Dnp3LicenseManager.TrialStateListener {
    /**
     * Delegates to the owner's logger, so the adapter's own logging and the trace lines below go
     * to the same place as the rest of the address space.
     */
    override val logger: Logger
        get() = owner.logger

    /**
     * Adds the read handler first and then the trial listener; from this point the device may call
     * the handle methods below on its own threads.
     */
    override fun startup() {
        with(owner) {
            device.addReadHandler(this@EventAddressSpaceNewReadHandlerLifecycleClosure)
            Dnp3LicenseManager.listeners.add(this@EventAddressSpaceNewReadHandlerLifecycleClosure)
        }
    }

    /**
     * Undoes both registrations from startup, in the same order, so that no further batches or
     * trial events reach this object.
     */
    override fun shutdown() {
        with(owner) {
            device.removeReadHandler(this@EventAddressSpaceNewReadHandlerLifecycleClosure)
            Dnp3LicenseManager.listeners.remove(this@EventAddressSpaceNewReadHandlerLifecycleClosure)
        }
    }

    /**
     * Takes the same write lock as the handle methods, so a batch already in progress finishes
     * before the statuses are overwritten, and no batch can mix fresh values with bad ones.
     */
    override fun onTrialExpired() {
        owner.pointLock
            .write {
                // every known point reports this bad status while the trial is expired
                val dataValue = DataValue(StatusCode(2165178368L))
                // Only the value of each node changes; the map entries and node identities stay in
                // place, so onTrialReset can fill the same nodes again later. A single DataValue
                // instance is shared by all nodes.
                owner.nodes.values.forEach { node ->
                    node.value = dataValue
                }
            }
    }

    /**
     * Expired nodes keep the bad status until new data arrives, so this asks the master channel
     * for a class read with all four flags set. The handle methods then write fresh values as the
     * response comes in. The lock is not taken here, because the read completes asynchronously.
     */
    override fun onTrialReset() {
        // The completion callback is created before the request is sent; the whenComplete lambda
        // only forwards both the result and any exception to it.
        val onReadComplete = IntegrityPollFailureHandler(this)
        owner.device.masterChannel
            .read(owner.device.associationId, Request.classRequest(true, true, true, true))
            .whenComplete { result, ex ->
                onReadComplete(result, ex)
            }
    }

    /**
     * super runs first, so the adapter's handling still sees every batch, even while the trial is
     * expired. For example, a batch with indexes 3 and 7 creates BinaryInput3 and BinaryInput7 on
     * first arrival. Later batches reuse those nodes and only replace their values.
     */
    override fun handleBinaryInput(info: HeaderInfo, values: List<BinaryInput>) {
        super.handleBinaryInput(info, values)
        // Checked once per batch and outside the lock; a batch that passes this check is still
        // written even if the trial expires while it waits for the lock.
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.BINARY_INPUT, value.index.toKt())
                        // A factory is built for every value, even when the node already exists.
                        // The factory captures the header of the current batch, so whatever it
                        // builds is fixed by the first header that reports this point; later
                        // batches with another variation reuse that node unchanged.
                        val createNode = EventAddressSpaceNewReadHandlerLifecycleHandleBinaryInputNodeClosure1x1x1x1(
                            this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                            address,
                            info
                        )
                        // computeIfAbsent runs the factory only when no node exists for this exact
                        // type and index pair, so a repeated index creates a single node.
                        val node = nodes
                            .computeIfAbsent(address) { a -> createNode(a) }
                        // The conversion is chosen by the header's variation, not by the variation
                        // the node was created with.
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Same flow as handleBinaryInput, keyed by the DOUBLE_BIT_BINARY_INPUT type, so index 3 here
     * and binary input 3 are separate nodes.
     */
    override fun handleDoubleBitBinaryInput(info: HeaderInfo, values: List<DoubleBitBinaryInput>) {
        super.handleDoubleBitBinaryInput(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.DOUBLE_BIT_BINARY_INPUT, value.index.toKt())
                        val createNode =
                            EventAddressSpaceNewReadHandlerLifecycleHandleDoubleBitBinaryInputNodeClosure1x1x1x1(
                                this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                                address,
                                info
                            )
                        val node = nodes
                            .computeIfAbsent(address) { a ->
                                createNode(a)
                            }
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Output status values are stored under the BINARY_OUTPUT address type; that address is the
     * one whose node is built as a writable BinaryOutputNode.
     */
    override fun handleBinaryOutputStatus(info: HeaderInfo, values: List<BinaryOutputStatus>) {
        super.handleBinaryOutputStatus(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.BINARY_OUTPUT, value.index.toKt())
                        val createNode =
                            EventAddressSpaceNewReadHandlerLifecycleHandleBinaryOutputStatusNodeClosure1x1x1x1(
                                this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                                address,
                                info
                            )
                        val node = nodes
                            .computeIfAbsent(address) { a -> createNode(a) }
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Same create-then-write flow for counters; the write lock is held for the whole batch, not
     * per value.
     */
    override fun handleCounter(info: HeaderInfo, values: List<Counter>) {
        super.handleCounter(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.COUNTER, value.index.toKt())
                        val createNode = EventAddressSpaceNewReadHandlerLifecycleHandleCounterNodeClosure1x1x1x1(
                            this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                            address,
                            info
                        )
                        val node = nodes.computeIfAbsent(address) { a -> createNode(a) }
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Frozen counters get their own FROZEN_COUNTER addresses, apart from live counters with the
     * same index.
     */
    override fun handleFrozenCounter(info: HeaderInfo, values: List<FrozenCounter>) {
        super.handleFrozenCounter(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.FROZEN_COUNTER, value.index.toKt())
                        val createNode =
                            EventAddressSpaceNewReadHandlerLifecycleHandleFrozenCounterNodeClosure1x1x1x1(
                                this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                                address,
                                info
                            )
                        val node = nodes
                            .computeIfAbsent(address) { a -> createNode(a) }
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Analog input batches follow the same flow; the header's variation is what addAnalogInputNode
     * uses to choose a data type when the node is first built.
     */
    override fun handleAnalogInput(info: HeaderInfo, values: List<AnalogInput>) {
        super.handleAnalogInput(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.ANALOG_INPUT, value.index.toKt())
                        val createNode = EventAddressSpaceNewReadHandlerLifecycleHandleAnalogInputNodeClosure1x1x1x1(
                            this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                            address,
                            info
                        )
                        val node = nodes
                            .computeIfAbsent(address) { a ->
                                createNode(a)
                            }
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Frozen analog inputs are keyed by FROZEN_ANALOG_INPUT, so they never share a node with live
     * analog inputs of the same index.
     */
    override fun handleFrozenAnalogInput(info: HeaderInfo, values: List<FrozenAnalogInput>) {
        super.handleFrozenAnalogInput(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.FROZEN_ANALOG_INPUT, value.index.toKt())
                        val createNode =
                            EventAddressSpaceNewReadHandlerLifecycleHandleFrozenAnalogInputNodeClosure1x1x1x1(
                                this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                                address,
                                info
                            )
                        val node =
                            nodes.computeIfAbsent(address) { a -> createNode(a) }
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Output status values map to the ANALOG_OUTPUT address, the same address as the writable
     * AnalogOutputNode.
     */
    override fun handleAnalogOutputStatus(info: HeaderInfo, values: List<AnalogOutputStatus>) {
        super.handleAnalogOutputStatus(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.ANALOG_OUTPUT, value.index.toKt())
                        val createNode =
                            EventAddressSpaceNewReadHandlerLifecycleHandleAnalogOutputStatusNodeClosure1x1x1x1(
                                this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                                address,
                                info
                            )
                        val node = nodes
                            .computeIfAbsent(address) { a -> createNode(a) }
                        node.value = Dnp3toOpcUa.toDataValue(value, info.variation)
                    }
                }
        }
    }

    /**
     * Unlike the other handlers, this one uses OctetStringNodeFactory, and its conversion ignores
     * the header variation.
     */
    override fun handleOctetString(info: HeaderInfo, values: List<OctetString>) {
        super.handleOctetString(info, values)
        if (Dnp3LicenseManager.trialExpired) return
        with(owner) {
            pointLock
                .write {
                    values.forEach { value ->
                        val address = PointAddress(PointType.OCTET_STRING, value.index.toKt())
                        val createNode = OctetStringNodeFactory(
                            this@EventAddressSpaceNewReadHandlerLifecycleClosure,
                            address,
                            info
                        )
                        val node = nodes
                            .computeIfAbsent(address) { a -> createNode(a) }
                        // The octetStringsAreStrings flag is read on every batch, while the node's
                        // data type was fixed when the node was built. If the setting changes
                        // after creation, the value and the declared type can differ.
                        node.value = Dnp3toOpcUa.toDataValue(value, device.config.advanced.octetStringsAreStrings)
                    }
                }
        }
    }

    /** Add a BinaryInput node to address space. */
    internal fun addBinaryInputNode(index: UShort, variation: Variation): UaVariableNode {
        // variation is used only for this trace line; binary input nodes always get the Boolean
        // type.
        logger.trace("addBinaryInputNode: index={}, variation={}", index, variation)
        // Index 5 gives the name BinaryInput5, used as node id, browse name and display name. The
        // type prefix keeps indexes of different point types apart. buildAndAdd registers the node
        // with the node manager of owner.nodeContext.
        val node = UaVariableNode
            .build(owner.nodeContext) { b ->
                b.setNodeId(owner.device.context.nodeId("BinaryInput$index"))
                b.setBrowseName(owner.device.context.qualifiedName("BinaryInput$index"))
                b.setDisplayName(LocalizedText.english("BinaryInput$index"))
                b.setDataType(NodeIds.Boolean)
                b.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setMinimumSamplingInterval(0.0)
                b.buildAndAdd()
            }
        // The inverse HasComponent reference points from this node to the points folder, which
        // places the node under that folder when browsing. Every factory method adds the same
        // reference.
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                owner.pointsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        return node
    }

    /** Add a DoubleBitBinaryInput node to address space. */
    internal fun addDoubleBitBinaryInputNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        // As with binary inputs, variation only reaches the log here.
        logger.trace("addDoubleBitBinaryInputNode: index={}, variation={}", index, variation)
        // Double-bit states are exposed as Int32 rather than Boolean, because such a point holds
        // more than two states.
        val node = UaVariableNode
            .build(owner.nodeContext) { b ->
                b.setNodeId(owner.device.context.nodeId("DoubleBitBinaryInput$index"))
                b.setBrowseName(owner.device.context.qualifiedName("DoubleBitBinaryInput$index"))
                b.setDisplayName(LocalizedText.english("DoubleBitBinaryInput$index"))
                b.setDataType(NodeIds.Int32)
                b.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setMinimumSamplingInterval(0.0)
                b.buildAndAdd()
            }
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                owner.pointsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        return node
    }

    /** Add a BinaryOutputStatus node to address space. */
    internal fun addBinaryOutputStatusNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        // The trace text names the node kind, not the method.
        logger.trace("addBinaryOutputNode: index={}, variation={}", index, variation)
        // This node is built by direct construction rather than by the builder. It keeps
        // VariationIndex(variation, index), so the node retains the point's variation and index
        // along with its value. Its access is READ_WRITE, unlike the input nodes.
        val node = with(owner) {
            BinaryOutputNode(
                nodeContext,
                device.context.nodeId("BinaryOutput$index"),
                device.context.qualifiedName("BinaryOutput$index"),
                LocalizedText.english("BinaryOutput$index"),
                VariationIndex(variation, index)
            ).apply {
                dataType = NodeIds.Boolean
                accessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
                userAccessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
                minimumSamplingInterval = 0.0
                addReference(
                    Reference(
                        this.nodeId,
                        NodeIds.HasComponent,
                        pointsFolder.nodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
                // Because the builder's buildAndAdd is not used here, the node reaches the node
                // manager only through this explicit call, made after its attributes and folder
                // reference are set.
                nodeManager.addNode(this)
            }
        }

        return node
    }

    /** Add an AnalogInput node to address space. */
    internal fun addAnalogInputNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        logger.trace("addAnalogInputNode: index={}, variation={}", index, variation)
        // The variation picks the declared type. For example, GROUP30_VAR5 gives Float and
        // GROUP32_VAR2 gives Int16. Any variation not listed falls back to the abstract Number
        // type.
        val dataType = when (variation) {
            Variation.GROUP30_VAR1 -> NodeIds.Int32
            Variation.GROUP30_VAR2 -> NodeIds.Int16
            Variation.GROUP30_VAR3 -> NodeIds.Int32
            Variation.GROUP30_VAR4 -> NodeIds.Int16
            Variation.GROUP30_VAR5 -> NodeIds.Float
            Variation.GROUP30_VAR6 -> NodeIds.Double
            Variation.GROUP32_VAR1 -> NodeIds.Int32
            Variation.GROUP32_VAR2 -> NodeIds.Int16
            Variation.GROUP32_VAR3 -> NodeIds.Int32
            Variation.GROUP32_VAR4 -> NodeIds.Int16
            Variation.GROUP32_VAR5 -> NodeIds.Float
            Variation.GROUP32_VAR6 -> NodeIds.Double
            Variation.GROUP32_VAR7 -> NodeIds.Float // note 32-bit float
            Variation.GROUP32_VAR8 -> NodeIds.Double
            else -> NodeIds.Number
        }
        // The node is read-only, and the data type fixed here stays for the node's lifetime,
        // whatever variations later batches carry.
        val node = UaVariableNode
            .build(owner.nodeContext) { b ->
                b.setNodeId(owner.device.context.nodeId("AnalogInput$index"))
                b.setBrowseName(owner.device.context.qualifiedName("AnalogInput$index"))
                b.setDisplayName(LocalizedText.english("AnalogInput$index"))
                b.setDataType(dataType)
                b.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setMinimumSamplingInterval(0.0)
                b.buildAndAdd()
            }
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                owner.pointsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        return node
    }

    /** Add an FrozenAnalogInput node to address space. */
    internal fun addFrozenAnalogInputNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        logger.trace("addFrozenAnalogInputNode: index={}, variation={}", index, variation)
        // Group 31 has eight entries and maps VAR5 and VAR6 to integers, while group 33 uses VAR5
        // to VAR8 for floating point. For example, GROUP31_VAR7 gives Float and GROUP33_VAR4 gives
        // Int16. Unlisted variations fall back to Number.
        val dataType = when (variation) {
            Variation.GROUP31_VAR1 -> NodeIds.Int32
            Variation.GROUP31_VAR2 -> NodeIds.Int16
            Variation.GROUP31_VAR3 -> NodeIds.Int32
            Variation.GROUP31_VAR4 -> NodeIds.Int16
            Variation.GROUP31_VAR5 -> NodeIds.Int32
            Variation.GROUP31_VAR6 -> NodeIds.Int16
            Variation.GROUP31_VAR7 -> NodeIds.Float
            Variation.GROUP31_VAR8 -> NodeIds.Double
            Variation.GROUP33_VAR1 -> NodeIds.Int32
            Variation.GROUP33_VAR2 -> NodeIds.Int16
            Variation.GROUP33_VAR3 -> NodeIds.Int32
            Variation.GROUP33_VAR4 -> NodeIds.Int16
            Variation.GROUP33_VAR5 -> NodeIds.Float
            Variation.GROUP33_VAR6 -> NodeIds.Double
            Variation.GROUP33_VAR7 -> NodeIds.Float // note 32-bit float
            Variation.GROUP33_VAR8 -> NodeIds.Double
            else -> NodeIds.Number
        }
        // Named FrozenAnalogInput plus the index, so it never collides with the AnalogInput node
        // of the same index.
        val node = UaVariableNode
            .build(owner.nodeContext) { b ->
                b.setNodeId(owner.device.context.nodeId("FrozenAnalogInput$index"))
                b.setBrowseName(owner.device.context.qualifiedName("FrozenAnalogInput$index"))
                b.setDisplayName(LocalizedText.english("FrozenAnalogInput$index"))
                b.setDataType(dataType)
                b.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setMinimumSamplingInterval(0.0)
                b.buildAndAdd()
            }
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                owner.pointsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        return node
    }

    /** Add a Counter node to address space. */
    internal fun addCounterNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        logger.trace("addCounterNode: index={}, variation={}", index, variation)
        // Counters map to unsigned types. Unlike the analog mappings, an unlisted variation falls
        // back to UInt32 rather than to Number; for example, GROUP20_VAR6 gives UInt16.
        val dataType = when (variation) {
            Variation.GROUP20_VAR1 -> NodeIds.UInt32
            Variation.GROUP20_VAR2 -> NodeIds.UInt16
            Variation.GROUP20_VAR5 -> NodeIds.UInt32
            Variation.GROUP20_VAR6 -> NodeIds.UInt16
            Variation.GROUP22_VAR1 -> NodeIds.UInt32
            Variation.GROUP22_VAR2 -> NodeIds.UInt16
            Variation.GROUP22_VAR5 -> NodeIds.UInt32
            Variation.GROUP22_VAR6 -> NodeIds.UInt16
            else -> NodeIds.UInt32
        }
        // Built read-only under the Counter prefix, with the same folder reference as the other
        // points.
        val node = UaVariableNode
            .build(owner.nodeContext) { b ->
                b.setNodeId(owner.device.context.nodeId("Counter$index"))
                b.setBrowseName(owner.device.context.qualifiedName("Counter$index"))
                b.setDisplayName(LocalizedText.english("Counter$index"))
                b.setDataType(dataType)
                b.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setMinimumSamplingInterval(0.0)
                b.buildAndAdd()
            }
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                owner.pointsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        return node
    }

    /** Add a FrozenCounter node to address space. */
    internal fun addFrozenCounterNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        logger.trace("addFrozenCounterNode: index={}, variation={}", index, variation)
        // Uses the same pattern as counters for groups 21 and 23, and also falls back to UInt32
        // for any other variation.
        val dataType = when (variation) {
            Variation.GROUP21_VAR1 -> NodeIds.UInt32
            Variation.GROUP21_VAR2 -> NodeIds.UInt16
            Variation.GROUP21_VAR5 -> NodeIds.UInt32
            Variation.GROUP21_VAR6 -> NodeIds.UInt16
            Variation.GROUP23_VAR1 -> NodeIds.UInt32
            Variation.GROUP23_VAR2 -> NodeIds.UInt16
            Variation.GROUP23_VAR5 -> NodeIds.UInt32
            Variation.GROUP23_VAR6 -> NodeIds.UInt16
            else -> NodeIds.UInt32
        }
        // Named FrozenCounter plus the index, separate from the Counter node of the same index.
        val node = UaVariableNode
            .build(owner.nodeContext) { b ->
                b.setNodeId(owner.device.context.nodeId("FrozenCounter$index"))
                b.setBrowseName(owner.device.context.qualifiedName("FrozenCounter$index"))
                b.setDisplayName(LocalizedText.english("FrozenCounter$index"))
                b.setDataType(dataType)
                b.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setMinimumSamplingInterval(0.0)
                b.buildAndAdd()
            }
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                owner.pointsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        return node
    }

    /** Add an AnalogOutputStatus node to address space. */
    internal fun addAnalogOutputNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        logger.trace("addAnalogOutputNode: index={}, variation={}", index, variation)
        // Group 40 only has four entries, while group 42 has eight. For example, GROUP40_VAR3
        // gives Float and GROUP42_VAR3 gives Int32. Anything else falls back to Number.
        val dataType = when (variation) {
            Variation.GROUP40_VAR1 -> NodeIds.Int32
            Variation.GROUP40_VAR2 -> NodeIds.Int16
            Variation.GROUP40_VAR3 -> NodeIds.Float
            Variation.GROUP40_VAR4 -> NodeIds.Double
            Variation.GROUP42_VAR1 -> NodeIds.Int32
            Variation.GROUP42_VAR2 -> NodeIds.Int16
            Variation.GROUP42_VAR3 -> NodeIds.Int32
            Variation.GROUP42_VAR4 -> NodeIds.Int16
            Variation.GROUP42_VAR5 -> NodeIds.Float
            Variation.GROUP42_VAR6 -> NodeIds.Double
            Variation.GROUP42_VAR7 -> NodeIds.Float
            Variation.GROUP42_VAR8 -> NodeIds.Double
            else -> NodeIds.Number
        }
        // Like the binary output, this node is constructed directly, carries
        // VariationIndex(variation, index), and is writable. Inside apply, this.dataType is needed
        // to set the property rather than reassign the local dataType.
        val node = with(owner) {
            AnalogOutputNode(
                nodeContext,
                device.context.nodeId("AnalogOutput$index"),
                device.context.qualifiedName("AnalogOutput$index"),
                LocalizedText.english("AnalogOutput$index"),
                VariationIndex(variation, index)
            )
                .apply {
                    this.dataType = dataType
                    accessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
                    userAccessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
                    minimumSamplingInterval = 0.0
                    addReference(
                        Reference(
                            this.nodeId,
                            NodeIds.HasComponent,
                            pointsFolder.nodeId.expanded(),
                            Reference.Direction.INVERSE
                        )
                    )
                    // This is the only registration for this node, because the builder's
                    // buildAndAdd is not used for output nodes.
                    nodeManager.addNode(this)
                }
        }
        return node
    }

    /** Add an OctetString node to address space. */
    internal fun addOctetStringNode(
        index: UShort,
        variation: Variation
    ): UaVariableNode {
        logger.trace("addOctetStringNode: index={}, variation={}", index, variation)
        // The octet string node is read-only, and its variation reaches only the trace line above.
        val node = UaVariableNode
            .build(owner.nodeContext) { b ->
                b.setNodeId(owner.device.context.nodeId("OctetString$index"))
                b.setBrowseName(owner.device.context.qualifiedName("OctetString$index"))
                b.setDisplayName(LocalizedText.english("OctetString$index"))
                // The configuration flag is read once, at creation time: true gives String and
                // false gives ByteString. The flag should match the conversion used in
                // handleOctetString.
                b.setDataType(
                    if (owner.device.config.advanced.octetStringsAreStrings) {
                        NodeIds.String
                    } else {
                        NodeIds.ByteString
                    }
                )
                b.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                b.setMinimumSamplingInterval(0.0)
                b.buildAndAdd()
            }
        node.addReference(
            Reference(
                node.nodeId,
                NodeIds.HasComponent,
                owner.pointsFolder.nodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )
        return node
    }
}
