/*
 * Bridges DNP3 read data into an OPC UA address space, creating one variable node per reported
 * point on first sight and updating its value on every later report. startup registers the object
 * as a read handler on the owner's device and as a trial-state listener; shutdown undoes both
 * registrations. Each handle* callback locks the owner's shared pointLock, looks up or creates the
 * node for a point-type and index key in the owner's nodes map, then stores the converted value.
 * The add*Node methods build the nodes under the owner's points folder. Trial expiry marks every
 * known node BAD, and a trial reset requests all event classes again.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3LicenseManager
import com.garvozo.ignition.drivers.dnp3.v2.PointType
import com.garvozo.ignition.drivers.dnp3.v2.ReadHandlerAdapterWithLogging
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
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * Wires up [EventAddressSpace] to the DNP3 device and adds [UaVariableNode]s when DNP3 data are received.
 */
class EventAddressSpaceNewReadHandlerLifecycleClosure internal constructor(private val owner: EventAddressSpace) :
    ReadHandlerAdapterWithLogging(),
    Lifecycle,
    Dnp3LicenseManager.TrialStateListener {

    /**
     * Delegates to the owner, so trace output from this class is written under the owner's logger.
     */
    override val logger get() = owner.logger

    /**
     * Must run before any data arrives: until the handler is added, device reads create no nodes
     * here.
     */
    override fun startup() {
        owner.device.addReadHandler(this)
        Dnp3LicenseManager.listeners += this
    }

    /**
     * Mirrors startup; after this, no further reads or trial events reach this object.
     */
    override fun shutdown() {
        owner.device.removeReadHandler(this)
        Dnp3LicenseManager.listeners -= this
    }

    // ReadHandler updates

    override fun handleBinaryInput(info: HeaderInfo, values: List<BinaryInput>) {
        // The parent runs first and unconditionally, so its handling still happens when the trial
        // has expired and the batch is discarded below.
        super.handleBinaryInput(info, values)
        // While the trial is expired, incoming values are dropped, so nodes keep the BAD status
        // that onTrialExpired wrote until onTrialReset brings fresh data.
        if (!Dnp3LicenseManager.trialExpired) {
            // The whole batch runs under the owner's write lock, the same lock onTrialExpired
            // takes, so a BAD sweep cannot interleave with node creation or value writes.
            owner.pointLock.write {
                values.forEach {
                    // The key pairs the point type with the index, so BinaryInput index 3 and
                    // Counter index 3 map to separate nodes.
                    val address = EventAddressSpace.PointAddress(PointType.BINARY_INPUT, it.index.toKt())
                    // the node is created the first time this point is reported
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleBinaryInputNodeClosure1x1x1x1(this, address, info)
                    )
                    // The header's variation is passed to the converter, so the value's encoding
                    // follows the variation of this particular response.
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Same flow as handleBinaryInput, keyed under DOUBLE_BIT_BINARY_INPUT.
     */
    override fun handleDoubleBitBinaryInput(info: HeaderInfo, values: List<DoubleBitBinaryInput>) {
        super.handleDoubleBitBinaryInput(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    // Double-bit points use their own point type, so they never collide with
                    // single-bit inputs at the same index.
                    val address = EventAddressSpace.PointAddress(PointType.DOUBLE_BIT_BINARY_INPUT, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleDoubleBitBinaryInputNodeClosure1x1x1x1(this, address, info)
                    )
                    // The stored value comes from the converter, while the node itself is created
                    // once with an Int32 data type.
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Binary output status reports feed the writable BinaryOutput nodes built by
     * addBinaryOutputStatusNode.
     */
    override fun handleBinaryOutputStatus(info: HeaderInfo, values: List<BinaryOutputStatus>) {
        super.handleBinaryOutputStatus(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    // The point type is BINARY_OUTPUT, so status reports and the node clients
                    // write to share one key per index.
                    val address = EventAddressSpace.PointAddress(PointType.BINARY_OUTPUT, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleBinaryOutputStatusNodeClosure1x1x1x1(this, address, info)
                    )
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Same flow as handleBinaryInput for running counters.
     */
    override fun handleCounter(info: HeaderInfo, values: List<Counter>) {
        super.handleCounter(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    val address = EventAddressSpace.PointAddress(PointType.COUNTER, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleCounterNodeClosure1x1x1x1(this, address, info)
                    )
                    // A node created from a 16-bit variation keeps UInt16 as its data type even if
                    // later reports carry another variation, because the data type is set only at
                    // creation.
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Frozen counters get their own point type, so Counter5 and FrozenCounter5 are separate nodes.
     */
    override fun handleFrozenCounter(info: HeaderInfo, values: List<FrozenCounter>) {
        super.handleFrozenCounter(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    val address = EventAddressSpace.PointAddress(PointType.FROZEN_COUNTER, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleFrozenCounterNodeClosure1x1x1x1(this, address, info)
                    )
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Same flow as handleBinaryInput for analog inputs.
     */
    override fun handleAnalogInput(info: HeaderInfo, values: List<AnalogInput>) {
        super.handleAnalogInput(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    val address = EventAddressSpace.PointAddress(PointType.ANALOG_INPUT, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleAnalogInputNodeClosure1x1x1x1(this, address, info)
                    )
                    // The converter receives this report's variation, which may differ from the
                    // one that set the node's data type when it was created.
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Frozen analog inputs are keyed separately from live analog inputs with the same index.
     */
    override fun handleFrozenAnalogInput(info: HeaderInfo, values: List<FrozenAnalogInput>) {
        super.handleFrozenAnalogInput(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    val address = EventAddressSpace.PointAddress(PointType.FROZEN_ANALOG_INPUT, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleFrozenAnalogInputNodeClosure1x1x1x1(this, address, info)
                    )
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Analog output status reports feed the writable AnalogOutput nodes built by
     * addAnalogOutputNode.
     */
    override fun handleAnalogOutputStatus(info: HeaderInfo, values: List<AnalogOutputStatus>) {
        super.handleAnalogOutputStatus(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    val address = EventAddressSpace.PointAddress(PointType.ANALOG_OUTPUT, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleAnalogOutputStatusNodeClosure1x1x1x1(this, address, info)
                    )
                    node.value = Dnp3toOpcUa.toDataValue(it, info.variation)
                }
            }
        }
    }

    /**
     * Same flow as the other handlers, but the value is converted without a variation.
     */
    override fun handleOctetString(info: HeaderInfo, values: List<OctetString>) {
        super.handleOctetString(info, values)
        if (!Dnp3LicenseManager.trialExpired) {
            owner.pointLock.write {
                values.forEach {
                    val address = EventAddressSpace.PointAddress(PointType.OCTET_STRING, it.index.toKt())
                    val node = owner.nodes.computeIfAbsent(
                        address,
                        EventAddressSpaceNewReadHandlerLifecycleHandleOctetStringNodeClosure1x1x1x1(this, address, info)
                    )
                    // Octet strings are converted from the point alone; the header info is still
                    // handed to the node-creation object.
                    node.value = Dnp3toOpcUa.toDataValue(it)
                }
            }
        }
    }

    // Dnp3LicenseManager.TrialStateListener

    override fun onTrialExpired() {
        // Takes the same write lock as the handlers, so no batch is half-applied while values are
        // being invalidated.
        owner.pointLock.write {
            // Only nodes already in the map are marked BAD; no new nodes appear while expired,
            // because the handlers skip their work.
            owner.nodes.values.forEach { node -> node.value = DataValue(StatusCode.BAD) }
        }
    }

    /**
     * Asks for class 0, 1, 2 and 3 data in one request, so points get fresh values rather than
     * waiting for the next change after the BAD sweep.
     */
    override fun onTrialReset() {
        // The read is asynchronous; its outcome, success or failure, is handed to the completion
        // object together with this handler.
        owner.device.masterChannel
            .read(owner.device.associationId, Request.classRequest(true, true, true, true))
            .whenComplete(EventAddressSpaceNewReadHandlerLifecycleOnTrialResetClosure1x1(this))
    }

    // Create Nodes dynamically

    internal fun addBinaryInputNode(index: UShort, variation: Variation): UaVariableNode {
        // Like every add*Node method here, this returns the new node so it can be stored in the
        // owner's map.
        logger.trace("addBinaryInputNode: index=$index, variation=$variation")
        // buildAndAdd both constructs the node and registers it with the node manager of the given
        // context, so no separate addNode call is needed.
        val node = UaVariableNode.build(owner.nodeContext) { builder ->
            builder.setNodeId(owner.device.context.nodeId("BinaryInput$index"))
            builder.setBrowseName(owner.device.context.qualifiedName("BinaryInput$index"))
            builder.setDisplayName(LocalizedText.english("BinaryInput$index"))
            builder.setDataType(Identifiers.Boolean)
            builder.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            // Zero tells clients the server sets no lower bound on how fast this value can be
            // sampled.
            builder.setMinimumSamplingInterval(0.0)
            builder.buildAndAdd()
        }
        // The HasComponent relation to the points folder is recorded from the node's side as an
        // inverse reference, placing the node beneath that folder.
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        return node
    }

    /**
     * Builds a writable node class instead of a plain variable node, so client writes can be
     * routed back to the device.
     */
    internal fun addBinaryOutputStatusNode(index: UShort, variation: Variation): UaVariableNode {
        // The trace text says addBinaryOutputNode, which is the string to search for in logs.
        logger.trace("addBinaryOutputNode: index=$index, variation=$variation")
        // The node is given the variation and index together, so the node class knows which output
        // point it stands for.
        val node = EventAddressSpace.BinaryOutputNode(
            owner.nodeContext,
            owner.device.context.nodeId("BinaryOutput$index"),
            owner.device.context.qualifiedName("BinaryOutput$index"),
            LocalizedText.english("BinaryOutput$index"),
            VariationIndex(variation, index)
        ).apply {
            // dataType here is the node's own property, because no local variable shadows it
            // inside this apply block.
            dataType = Identifiers.Boolean
            // Unlike the input nodes, clients are allowed to both read and write this node.
            accessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
            userAccessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
            minimumSamplingInterval = 0.0
        }
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )
        // Direct construction does not register the node, so it must be added to the node manager
        // explicitly or clients could not find it.
        owner.nodeManager.addNode(node)
        return node
    }

    internal fun addDoubleBitBinaryInputNode(index: UShort, variation: Variation): UaVariableNode {
        logger.trace("addDoubleBitBinaryInputNode: index=$index, variation=$variation")
        val node = UaVariableNode.build(owner.nodeContext) { builder ->
            builder.setNodeId(owner.device.context.nodeId("DoubleBitBinaryInput$index"))
            builder.setBrowseName(owner.device.context.qualifiedName("DoubleBitBinaryInput$index"))
            builder.setDisplayName(LocalizedText.english("DoubleBitBinaryInput$index"))
            // A double-bit state is published as a 32-bit integer rather than a Boolean.
            builder.setDataType(Identifiers.Int32)
            builder.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setMinimumSamplingInterval(0.0)
            builder.buildAndAdd()
        }
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        return node
    }

    internal fun addCounterNode(index: UShort, variation: Variation): UaVariableNode {
        logger.trace("addCounterNode: index=$index, variation=$variation")
        // The data type is chosen once from the creating variation: GROUP20_VAR2 gives UInt16,
        // GROUP22_VAR5 gives UInt32, and any variation not listed falls back to UInt32.
        val dataType = when (variation) {
            Variation.GROUP20_VAR1, Variation.GROUP20_VAR5 -> Identifiers.UInt32
            Variation.GROUP20_VAR2, Variation.GROUP20_VAR6 -> Identifiers.UInt16
            Variation.GROUP22_VAR1, Variation.GROUP22_VAR5 -> Identifiers.UInt32
            Variation.GROUP22_VAR2, Variation.GROUP22_VAR6 -> Identifiers.UInt16
            else -> Identifiers.UInt32
        }
        val node = UaVariableNode.build(owner.nodeContext) { builder ->
            builder.setNodeId(owner.device.context.nodeId("Counter$index"))
            builder.setBrowseName(owner.device.context.qualifiedName("Counter$index"))
            builder.setDisplayName(LocalizedText.english("Counter$index"))
            // The data type chosen above is applied here and is not changed again anywhere in this
            // class.
            builder.setDataType(dataType)
            builder.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setMinimumSamplingInterval(0.0)
            builder.buildAndAdd()
        }
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        return node
    }

    internal fun addFrozenCounterNode(index: UShort, variation: Variation): UaVariableNode {
        logger.trace("addFrozenCounterNode: index=$index, variation=$variation")
        // Same mapping as addCounterNode for groups 21 and 23: GROUP21_VAR6 gives UInt16, anything
        // unlisted UInt32.
        val dataType = when (variation) {
            Variation.GROUP21_VAR1, Variation.GROUP21_VAR5 -> Identifiers.UInt32
            Variation.GROUP21_VAR2, Variation.GROUP21_VAR6 -> Identifiers.UInt16
            Variation.GROUP23_VAR1, Variation.GROUP23_VAR5 -> Identifiers.UInt32
            Variation.GROUP23_VAR2, Variation.GROUP23_VAR6 -> Identifiers.UInt16
            else -> Identifiers.UInt32
        }
        val node = UaVariableNode.build(owner.nodeContext) { builder ->
            builder.setNodeId(owner.device.context.nodeId("FrozenCounter$index"))
            builder.setBrowseName(owner.device.context.qualifiedName("FrozenCounter$index"))
            builder.setDisplayName(LocalizedText.english("FrozenCounter$index"))
            builder.setDataType(dataType)
            builder.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setMinimumSamplingInterval(0.0)
            builder.buildAndAdd()
        }
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        return node
    }

    internal fun addAnalogInputNode(index: UShort, variation: Variation): UaVariableNode {
        logger.trace("addAnalogInputNode: index=$index, variation=$variation")
        // GROUP32_VAR7 gives Float and GROUP30_VAR4 gives Int16; any variation not listed falls
        // back to the generic Number type instead of a fixed width.
        val dataType = when (variation) {
            Variation.GROUP30_VAR1, Variation.GROUP30_VAR3 -> Identifiers.Int32
            Variation.GROUP30_VAR2, Variation.GROUP30_VAR4 -> Identifiers.Int16
            Variation.GROUP30_VAR5 -> Identifiers.Float
            Variation.GROUP30_VAR6 -> Identifiers.Double
            Variation.GROUP32_VAR1, Variation.GROUP32_VAR3 -> Identifiers.Int32
            Variation.GROUP32_VAR2, Variation.GROUP32_VAR4 -> Identifiers.Int16
            Variation.GROUP32_VAR5, Variation.GROUP32_VAR7 -> Identifiers.Float
            Variation.GROUP32_VAR6, Variation.GROUP32_VAR8 -> Identifiers.Double
            else -> Identifiers.Number
        }
        // The node is built read-only, so values reach it only through handleAnalogInput.
        val node = UaVariableNode.build(owner.nodeContext) { builder ->
            builder.setNodeId(owner.device.context.nodeId("AnalogInput$index"))
            builder.setBrowseName(owner.device.context.qualifiedName("AnalogInput$index"))
            builder.setDisplayName(LocalizedText.english("AnalogInput$index"))
            builder.setDataType(dataType)
            builder.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setMinimumSamplingInterval(0.0)
            builder.buildAndAdd()
        }
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        return node
    }

    internal fun addFrozenAnalogInputNode(index: UShort, variation: Variation): UaVariableNode {
        logger.trace("addFrozenAnalogInputNode: index=$index, variation=$variation")
        // Variations 5 and 6 of group 31 are listed separately but map to the same widths as 1 and
        // 2; GROUP31_VAR7 gives Float and GROUP33_VAR8 gives Double.
        val dataType = when (variation) {
            Variation.GROUP31_VAR1, Variation.GROUP31_VAR3 -> Identifiers.Int32
            Variation.GROUP31_VAR2, Variation.GROUP31_VAR4 -> Identifiers.Int16
            Variation.GROUP31_VAR5 -> Identifiers.Int32
            Variation.GROUP31_VAR6 -> Identifiers.Int16
            Variation.GROUP31_VAR7 -> Identifiers.Float
            Variation.GROUP31_VAR8 -> Identifiers.Double
            Variation.GROUP33_VAR1, Variation.GROUP33_VAR3 -> Identifiers.Int32
            Variation.GROUP33_VAR2, Variation.GROUP33_VAR4 -> Identifiers.Int16
            Variation.GROUP33_VAR5, Variation.GROUP33_VAR7 -> Identifiers.Float
            Variation.GROUP33_VAR6, Variation.GROUP33_VAR8 -> Identifiers.Double
            else -> Identifiers.Number
        }
        val node = UaVariableNode.build(owner.nodeContext) { builder ->
            builder.setNodeId(owner.device.context.nodeId("FrozenAnalogInput$index"))
            builder.setBrowseName(owner.device.context.qualifiedName("FrozenAnalogInput$index"))
            builder.setDisplayName(LocalizedText.english("FrozenAnalogInput$index"))
            builder.setDataType(dataType)
            builder.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setMinimumSamplingInterval(0.0)
            builder.buildAndAdd()
        }
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        return node
    }

    internal fun addAnalogOutputNode(index: UShort, variation: Variation): UaVariableNode {
        logger.trace("addAnalogOutputNode: index=$index, variation=$variation")
        // Group 40 is mapped one variation per type, group 42 in pairs: GROUP40_VAR3 gives Float
        // and GROUP42_VAR6 gives Double; unlisted variations give Number.
        val dataType = when (variation) {
            Variation.GROUP40_VAR1 -> Identifiers.Int32
            Variation.GROUP40_VAR2 -> Identifiers.Int16
            Variation.GROUP40_VAR3 -> Identifiers.Float
            Variation.GROUP40_VAR4 -> Identifiers.Double
            Variation.GROUP42_VAR1, Variation.GROUP42_VAR3 -> Identifiers.Int32
            Variation.GROUP42_VAR2, Variation.GROUP42_VAR4 -> Identifiers.Int16
            Variation.GROUP42_VAR5, Variation.GROUP42_VAR7 -> Identifiers.Float
            Variation.GROUP42_VAR6, Variation.GROUP42_VAR8 -> Identifiers.Double
            else -> Identifiers.Number
        }
        // As with binary outputs, a writable node class is constructed directly and carries the
        // variation and index of its point.
        val node = EventAddressSpace.AnalogOutputNode(
            owner.nodeContext,
            owner.device.context.nodeId("AnalogOutput$index"),
            owner.device.context.qualifiedName("AnalogOutput$index"),
            LocalizedText.english("AnalogOutput$index"),
            VariationIndex(variation, index)
        ).apply {
            // The `this.` qualifier is required because the local val dataType shadows the
            // property inside apply; without it the line would try to reassign the local and fail
            // to compile.
            this.dataType = dataType
            accessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
            userAccessLevel = AccessLevel.toValue(AccessLevel.READ_WRITE)
            minimumSamplingInterval = 0.0
        }
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        // Must stay after the reference is added and before returning, otherwise the node would
        // exist without being registered with the node manager.
        owner.nodeManager.addNode(node)
        return node
    }

    internal fun addOctetStringNode(index: UShort, variation: Variation): UaVariableNode {
        logger.trace("addOctetStringNode: index=$index, variation=$variation")
        val node = UaVariableNode.build(owner.nodeContext) { builder ->
            builder.setNodeId(owner.device.context.nodeId("OctetString$index"))
            builder.setBrowseName(owner.device.context.qualifiedName("OctetString$index"))
            builder.setDisplayName(LocalizedText.english("OctetString$index"))
            // Octet strings are published as ByteString regardless of variation, and the node is
            // read-only.
            builder.setDataType(Identifiers.ByteString)
            builder.setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
            builder.setMinimumSamplingInterval(0.0)
            builder.buildAndAdd()
        }
        // Same folder placement as every other point node, via an inverse HasComponent reference.
        node.addReference(
            Reference(
                node.nodeId, Identifiers.HasComponent, owner.pointsFolder.nodeId.expanded(), Reference.Direction.INVERSE
            )
        )

        return node
    }
}
