/*
 * Connects one DNP3 outstation over TCP and presents it as an OPC UA device. Construction builds a
 * master channel and a single association, passing the library fixed delegating objects for read
 * data, task information and client state. Any number of listeners can then be added to or removed
 * from those objects, and each callback is passed on to all of them. The script-facing suspend
 * calls send operate, freeze, poll and time-sync requests through the same channel and association
 * id and return the outcome as a Result. Every part that must start or stop is registered with one
 * LifecycleManager in the init block, which startup() and shutdown() drive.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.drivers.dnp3.v2.opcua.DynamicAddressSpace
import com.garvozo.ignition.drivers.dnp3.v2.opcua.EventAddressSpace
import com.garvozo.ignition.drivers.dnp3.v2.opcua.diagnostics.GenericDiagnosticsAddressSpace
import com.garvozo.ignition.drivers.dnp3.v2.scripting.analogOperate
import com.garvozo.ignition.drivers.dnp3.v2.scripting.binaryOperate
import com.garvozo.ignition.drivers.dnp3.v2.scripting.demandPoll
import com.garvozo.ignition.drivers.dnp3.v2.scripting.freeze
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener

import io.stepfunc.dnp3.AnalogInput
import io.stepfunc.dnp3.AnalogOutputStatus
import io.stepfunc.dnp3.AppDecodeLevel
import io.stepfunc.dnp3.AssociationConfig
import io.stepfunc.dnp3.AssociationHandler
import io.stepfunc.dnp3.AssociationId
import io.stepfunc.dnp3.AssociationInformation
import io.stepfunc.dnp3.AutoTimeSync
import io.stepfunc.dnp3.BinaryInput
import io.stepfunc.dnp3.BinaryOutputStatus
import io.stepfunc.dnp3.Classes
import io.stepfunc.dnp3.ClientState
import io.stepfunc.dnp3.ClientStateListener
import io.stepfunc.dnp3.CommandMode
import io.stepfunc.dnp3.ConnectStrategy
import io.stepfunc.dnp3.Counter
import io.stepfunc.dnp3.DecodeLevel
import io.stepfunc.dnp3.DoubleBitBinaryInput
import io.stepfunc.dnp3.EndpointList
import io.stepfunc.dnp3.EventClasses
import io.stepfunc.dnp3.FrozenAnalogInput
import io.stepfunc.dnp3.FrozenCounter
import io.stepfunc.dnp3.FunctionCode
import io.stepfunc.dnp3.HeaderInfo
import io.stepfunc.dnp3.LinkErrorMode
import io.stepfunc.dnp3.MasterChannel
import io.stepfunc.dnp3.MasterChannelConfig
import io.stepfunc.dnp3.OctetString
import io.stepfunc.dnp3.OpType
import io.stepfunc.dnp3.PhysDecodeLevel
import io.stepfunc.dnp3.ReadHandler
import io.stepfunc.dnp3.ReadType
import io.stepfunc.dnp3.ResponseHeader
import io.stepfunc.dnp3.TaskError
import io.stepfunc.dnp3.TaskType
import io.stepfunc.dnp3.TimeSyncMode
import io.stepfunc.dnp3.TripCloseCode
import io.stepfunc.dnp3.UtcTimestamp
import io.stepfunc.dnp3.Variation

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.await

import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.joou.UByte
import org.joou.Unsigned
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Property initializers and the init block run in textual order. The delegating handlers must
 * therefore stay declared above masterChannel and associationId, which receive them, and the init
 * block must come last because it uses every field above it.
 */
class Dnp3Device internal constructor(
    internal val context: DeviceContext,
    internal val profileConfig: DeviceProfileConfig,
    internal val config: Dnp3DeviceConfig,
) : AddressSpaceComposite(context.server), Device {

    internal val logger: Logger = LoggerFactory.getLogger(javaClass)
        .toFixedContextLogger("device-name" to context.name)

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the others in the scope, so
     * one failed request leaves the executor's other work running.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    /**
     * This object only exists at construction; its start and stop are added as lifecycle tasks in
     * the init block.
     */
    internal val requestExecutor = RequestExecutor(coroutineScope, 1)

    /**
     * This field starts as DISABLED and is written only by DeviceClientStateListener. Until that
     * listener is started and receives its first change, getStatus reports "Disabled".
     */
    private val clientStateRef = AtomicReference(ClientState.DISABLED)
    /**
     * These three objects are passed to the library once, below. Code that wants channel callbacks
     * later registers with them, not with the channel.
     */
    private val delegatingAssociationInformation = DelegatingAssociationInformation()
    private val delegatingReadHandler = DelegatingReadHandler()
    private val delegatingClientStateListener = DelegatingClientStateListener()

    /**
     * The address spaces take this device before it is fully built. They are started later through
     * the lifecycle manager, in the order they are added in init.
     */
    private val eventAddressSpace: EventAddressSpace = EventAddressSpace(this)
    private val dynamicAddressSpace: DynamicAddressSpace = DynamicAddressSpace(this)

    private val genericDiagnosticsAddressSpace = GenericDiagnosticsAddressSpace(this)

    private val lifecycleManager: LifecycleManager = LifecycleManager()

    /**
     * The channel is created during construction, with the endpoint given as "hostname:port". Its
     * state changes go to the delegating listener, and from there to whatever listeners are
     * registered.
     */
    internal val masterChannel: MasterChannel = MasterChannel.createTcpChannel(
        Dnp3ModuleHook.RUNTIME,
        LinkErrorMode.CLOSE,
        MasterChannelConfig(config.connectivity.sourceAddress.toJoou()),
        EndpointList("${config.connectivity.hostname}:${config.connectivity.port}"),
        ConnectStrategy(),
        delegatingClientStateListener,
    )

    /**
     * The decode level is set on the channel before the association is added. The resulting id is
     * then used by every operate, freeze and time-sync call below.
     */
    internal val associationId: AssociationId = run {
        val decodeLevel = DecodeLevel()

        // Each debug flag only raises one layer's decode level. A layer whose flag is off keeps
        // the default from DecodeLevel().
        if (config.advanced.appLayerDebugLogging) {
            decodeLevel.withApplication(AppDecodeLevel.OBJECT_VALUES)
        }
        if (config.advanced.physLayerDebugLogging) {
            decodeLevel.withPhysical(PhysDecodeLevel.DATA)
        }
        masterChannel.setDecodeLevel(decodeLevel)

        // In the dnp3 library the arguments are, in order: the classes whose unsolicited reporting
        // is disabled at startup (all event classes), the classes then enabled (from config), the
        // startup integrity poll classes (all), and the classes scanned when events are signalled
        // (none).
        AssociationConfig(
            EventClasses.all(),
            config.dataAcquisition.unsolicitedEventClasses,
            Classes.all(),
            EventClasses.none()
        ).apply {
            // With autoTimeSync off, NONE is set explicitly, so the outstation is only
            // synchronized through synchronizeTimeResult.
            if (config.advanced.autoTimeSync) {
                withAutoTimeSync(AutoTimeSync.LAN)
            } else {
                withAutoTimeSync(AutoTimeSync.NONE)
            }
            withResponseTimeout(config.connectivity.responseTimeout)
            withKeepAliveTimeout(config.connectivity.keepAliveTimeout)
        }.let {
            masterChannel.addAssociation(
                config.connectivity.destinationAddress.toJoou(),
                it,
                delegatingReadHandler,
                Dnp3AssociationHandler,
                delegatingAssociationInformation
            )
        }
    }

    /**
     * Supplies the association's clock for time synchronization: the gateway's wall-clock
     * milliseconds, always marked valid.
     */
    private object Dnp3AssociationHandler : AssociationHandler {
        override fun getCurrentTime(): UtcTimestamp = UtcTimestamp.valid(
            Unsigned.ulong(System.currentTimeMillis())
        )
    }

    internal val clientState: ClientState
        get() = clientStateRef.get()

    /**
     * The when has no else branch and covers every ClientState value, so the compiler rejects it
     * if the enum gains a value.
     */
    override fun getStatus(): String = when (clientState) {
        ClientState.CONNECTED -> "Connected"
        ClientState.DISABLED -> "Disabled"
        ClientState.CONNECTING -> "Connecting"
        ClientState.WAIT_AFTER_FAILED_CONNECT -> "WaitAfterFailedConnect"
        ClientState.WAIT_AFTER_DISCONNECT -> "WaitAfterDisconnect"
        ClientState.SHUTDOWN -> "Shutdown"
    }

    /**
     * Start and stop go entirely through the lifecycle manager, which runs the tasks and
     * lifecycles registered in init.
     */
    override fun startup() {
        lifecycleManager.startup()
    }

    override fun shutdown() {
        lifecycleManager.shutdown()
    }

    /**
     * The calls behind the system.dnp script functions. Each sends one request to the outstation and
     * returns its outcome as a Result; an index or count out of range throws before anything is
     * sent.
     */
    internal suspend fun demandPollResult(classes: Classes) = demandPoll(this, classes)

    /**
     * Before the request, toPointIndex rejects indexes outside 0..65535. For example, index 70000
     * throws IllegalArgumentException and nothing is sent.
     */
    internal suspend fun directOperateAnalogResult(variation: Variation, index: Int, value: Number) =
        analogOperate(masterChannel, associationId, variation, index.toPointIndex(), value, CommandMode.DIRECT_OPERATE)

    internal suspend fun selectOperateAnalogResult(variation: Variation, index: Int, value: Number) =
        analogOperate(masterChannel, associationId, variation, index.toPointIndex(), value, CommandMode.SELECT_BEFORE_OPERATE)

    internal suspend fun directOperateBinaryResult(
        index: Int, tcc: TripCloseCode, opType: OpType, count: Int, onTime: Int, offTime: Int,
    ) = binaryOperateResult(index, tcc, opType, count, onTime, offTime, CommandMode.DIRECT_OPERATE)

    internal suspend fun selectOperateBinaryResult(
        index: Int, tcc: TripCloseCode, opType: OpType, count: Int, onTime: Int, offTime: Int,
    ) = binaryOperateResult(index, tcc, opType, count, onTime, offTime, CommandMode.SELECT_BEFORE_OPERATE)

    /**
     * Shared by the direct and select-before-operate binary calls, which differ only in mode.
     */
    private suspend fun binaryOperateResult(
        index: Int, tcc: TripCloseCode, opType: OpType, count: Int, onTime: Int, offTime: Int, mode: CommandMode,
    ): Result<io.stepfunc.dnp3.Nothing> {
        // The check keeps count within a UByte. Without it, count 256 would wrap to 0 and count -1
        // to 255 on toUByte().
        require(count in 0..0xFF) { "count: $count" }
        // Without this check, toUInt() would turn -1 into 4294967295, a huge pulse time instead of
        // an error.
        require(onTime >= 0 && offTime >= 0) { "onTime: $onTime, offTime: $offTime" }
        return binaryOperate(
            masterChannel, associationId, index.toPointIndex(), tcc, opType,
            count.toUByte(), onTime.toUInt(), offTime.toUInt(), mode,
        )
    }

    // Analog freezes act on the analog inputs (group 30), counter freezes on the counters (group 20).
    internal suspend fun freezeAnalogsResult(indexes: List<Int>) =
        freeze(masterChannel, associationId, FunctionCode.IMMEDIATE_FREEZE, Variation.GROUP30_VAR0, indexes)

    /**
     * Same call as the immediate freeze, except the absolute and interval times are passed on as a
     * pair.
     */
    internal suspend fun freezeAtTimeAnalogsResult(absoluteTime: Long, intervalTime: Long, indexes: List<Int>) =
        freeze(masterChannel, associationId, FunctionCode.FREEZE_AT_TIME, Variation.GROUP30_VAR0, indexes, absoluteTime to intervalTime)

    internal suspend fun freezeClearAnalogsResult(indexes: List<Int>) =
        freeze(masterChannel, associationId, FunctionCode.FREEZE_CLEAR, Variation.GROUP30_VAR0, indexes)

    /**
     * Uses the same function codes as the analog variants above; only the object group changes.
     */
    internal suspend fun freezeCountersResult(indexes: List<Int>) =
        freeze(masterChannel, associationId, FunctionCode.IMMEDIATE_FREEZE, Variation.GROUP20_VAR0, indexes)

    internal suspend fun freezeAtTimeCountersResult(absoluteTime: Long, intervalTime: Long, indexes: List<Int>) =
        freeze(masterChannel, associationId, FunctionCode.FREEZE_AT_TIME, Variation.GROUP20_VAR0, indexes, absoluteTime to intervalTime)

    internal suspend fun freezeClearCountersResult(indexes: List<Int>) =
        freeze(masterChannel, associationId, FunctionCode.FREEZE_CLEAR, Variation.GROUP20_VAR0, indexes)

    /**
     * Uses the LAN procedure, like the automatic time sync, with the time of this gateway.
     */
    internal suspend fun synchronizeTimeResult() =
        runCatching { masterChannel.synchronizeTime(associationId, TimeSyncMode.LAN).await() }

    /**
     * The range 0..0xFFFF matches what a UShort holds, so toUShort() never wraps here. For
     * example, 65535 passes and 65536 throws.
     */
    private fun Int.toPointIndex(): UShort {
        require(this in 0..0xFFFF) { "index: $this" }
        return toUShort()
    }

    /**
     * A registered object receives callbacks for this association until it is removed. Removal
     * matches by equals, and CopyOnWriteArrayList removes only the first occurrence, so an object
     * added twice gets each callback twice and must be removed twice.
     */
    internal fun addAssociationInformation(associationInformation: AssociationInformation) {
        delegatingAssociationInformation.addDelegate(associationInformation)
    }

    internal fun removeAssociationInformation(associationInformation: AssociationInformation) {
        delegatingAssociationInformation.removeDelegate(associationInformation)
    }

    internal fun addReadHandler(readHandler: ReadHandler) {
        delegatingReadHandler.addDelegate(readHandler)
    }

    internal fun removeReadHandler(readHandler: ReadHandler) {
        delegatingReadHandler.removeDelegate(readHandler)
    }

    /**
     * Registering here is how other code learns of connection changes. DeviceClientStateListener
     * uses the same path to keep clientState current.
     */
    internal fun addClientStateListener(listener: ClientStateListener) {
        delegatingClientStateListener.addDelegate(listener)
    }

    internal fun removeClientStateListener(listener: ClientStateListener) {
        delegatingClientStateListener.removeDelegate(listener)
    }

    /**
     * Each delegating class keeps its delegates in a CopyOnWriteArrayList, so forEach walks a
     * snapshot. An add or remove made during a callback takes effect from the next callback on,
     * not in the one being dispatched.
     */
    private class DelegatingAssociationInformation : AssociationInformation {
        private val delegates = CopyOnWriteArrayList<AssociationInformation>()

        fun addDelegate(delegate: AssociationInformation) {
            delegates.add(delegate)
        }

        fun removeDelegate(delegate: AssociationInformation) {
            delegates.remove(delegate)
        }

        override fun taskStart(taskType: TaskType, functionCode: FunctionCode, seq: UByte) {
            delegates.forEach {
                it.taskStart(taskType, functionCode, seq)
            }
        }

        override fun taskSuccess(taskType: TaskType, functionCode: FunctionCode, seq: UByte) {
            delegates.forEach {
                it.taskSuccess(taskType, functionCode, seq)
            }
        }

        override fun taskFail(taskType: TaskType, error: TaskError) {
            delegates.forEach {
                it.taskFail(taskType, error)
            }
        }

        override fun unsolicitedResponse(isDuplicate: Boolean, seq: UByte) {
            delegates.forEach {
                it.unsolicitedResponse(isDuplicate, seq)
            }
        }

    }

    /**
     * As an inner class it uses the device logger. It is registered as a delegate only between
     * lifecycle startup and shutdown, and it prints at debug level only.
     */
    private inner class DebugAssociationInformation : AssociationInformation, Lifecycle {
        override fun startup() {
            addAssociationInformation(this)
        }

        override fun shutdown() {
            removeAssociationInformation(this)
        }

        override fun taskStart(
            taskType: TaskType,
            functionCode: FunctionCode,
            seq: UByte
        ) {
            logger.debug("AssociationInformation::taskStart: taskType=$taskType functionCode=$functionCode seq=$seq")
        }

        override fun taskSuccess(taskType: TaskType, functionCode: FunctionCode,seq: UByte) {
            logger.debug("AssociationInformation::taskSuccess: taskType=$taskType functionCode=$functionCode seq=$seq")
        }
        override fun taskFail(taskType: TaskType, error: TaskError) {
            logger.debug("AssociationInformation::taskFail: taskType=$taskType error=$error")
        }
        override fun unsolicitedResponse(isDuplicate: Boolean, seq: UByte) {
            logger.debug("AssociationInformation::unsolicitedResponse: isDuplicate=$isDuplicate seq=$seq")
        }
    }


    /**
     * This listener mirrors each library state change into clientStateRef, the value behind
     * clientState and getStatus.
     */
    private inner class DeviceClientStateListener : ClientStateListener, Lifecycle {

        override fun startup() {
            delegatingClientStateListener.addDelegate(this)
        }

        override fun shutdown() {
            delegatingClientStateListener.removeDelegate(this)
        }

        override fun onChange(state: ClientState) {
            // The old value is read before the set below, so the message shows the transition. The
            // guard avoids building the string when debug logging is off.
            if (logger.isDebugEnabled) {
                logger.debug("ClientState changed: ${clientStateRef.get()} -> $state")
            }

            clientStateRef.set(state)
        }
    }

    /**
     * Forwards each state change, in registration order, to the listeners present when the change
     * arrives.
     */
    private class DelegatingClientStateListener : ClientStateListener {
        private val delegates = CopyOnWriteArrayList<ClientStateListener>()

        fun addDelegate(listener: ClientStateListener) {
            delegates.add(listener)
        }

        fun removeDelegate(listener: ClientStateListener) {
            delegates.remove(listener)
        }

        override fun onChange(state: ClientState) {
            delegates.forEach {
                it.onChange(state)
            }
        }
    }

    /**
     * Every data callback and both fragment bounds go to each handler in order. A handler
     * therefore sees beginFragment, then that fragment's values, then endFragment, as the library
     * calls them.
     */
    private class DelegatingReadHandler : ReadHandler {
        private val delegates = CopyOnWriteArrayList<ReadHandler>()

        fun addDelegate(handler: ReadHandler) {
            delegates.add(handler)
        }

        fun removeDelegate(handler: ReadHandler) {
            delegates.remove(handler)
        }

        override fun beginFragment(readType: ReadType, header: ResponseHeader) {
            delegates.forEach {
                it.beginFragment(readType, header)
            }
        }

        override fun endFragment(readType: ReadType, header: ResponseHeader) {
            delegates.forEach {
                it.endFragment(readType, header)
            }
        }

        override fun handleBinaryInput(
            info: HeaderInfo,
            values: List<BinaryInput>
        ) {
            delegates.forEach {
                it.handleBinaryInput(info, values)
            }
        }

        override fun handleDoubleBitBinaryInput(
            info: HeaderInfo,
            values: List<DoubleBitBinaryInput>
        ) {
            delegates.forEach {
                it.handleDoubleBitBinaryInput(info, values)
            }
        }

        override fun handleBinaryOutputStatus(
            info: HeaderInfo,
            values: List<BinaryOutputStatus>
        ) {
            delegates.forEach {
                it.handleBinaryOutputStatus(info, values)
            }
        }

        override fun handleCounter(info: HeaderInfo, values: List<Counter>) {
            delegates.forEach {
                it.handleCounter(info, values)
            }
        }

        override fun handleFrozenCounter(
            info: HeaderInfo,
            values: List<FrozenCounter>
        ) {
            delegates.forEach {
                it.handleFrozenCounter(info, values)
            }
        }

        override fun handleAnalogInput(
            info: HeaderInfo,
            values: List<AnalogInput>
        ) {
            delegates.forEach {
                it.handleAnalogInput(info, values)
            }
        }

        override fun handleFrozenAnalogInput(
            info: HeaderInfo,
            values: List<FrozenAnalogInput>
        ) {
            delegates.forEach {
                it.handleFrozenAnalogInput(info, values)
            }
        }

        override fun handleAnalogOutputStatus(
            info: HeaderInfo,
            values: List<AnalogOutputStatus>
        ) {
            delegates.forEach {
                it.handleAnalogOutputStatus(info, values)
            }
        }

        override fun handleOctetString(
            info: HeaderInfo,
            values: List<OctetString>
        ) {
            delegates.forEach {
                it.handleOctetString(info, values)
            }
        }

    }

    /**
     * This field is assigned in the init block because it needs the activity level read there.
     */
    private val redundancyStateListener: RedundancyStateListener

    init {
        // This reads the redundancy manager's current state once, at construction.
        val activityLevel: ActivityLevel =
            context.gatewayContext.redundancyManager.currentState.activityLevel

        // Captures the activity level read once at construction; the same snapshot is handed to
        // MasterChannelLifecycle below, so both start from one consistent redundancy state.
        redundancyStateListener = MasterChannelRedundancyFilter(activityLevel, this)
        // The listener is added during construction, not at startup. The shutdown task registered
        // next is what removes it.
        context.gatewayContext.redundancyManager.addRedundancyStateListener(redundancyStateListener)
        lifecycleManager.addShutdownTask {
            context.gatewayContext.redundancyManager.removeRedundancyStateListener(redundancyStateListener)
        }

        with(lifecycleManager) {
            // The request executor is the first startup task added, ahead of the address spaces
            // and listeners added after it.
            addStartupTask { requestExecutor.startupBlocking() }
            addLifecycle(eventAddressSpace)
            addLifecycle(dynamicAddressSpace)
            addLifecycle(genericDiagnosticsAddressSpace)

            // Each of these two helpers adds itself as a delegate in its own startup, so callbacks
            // reach it only while the device is running.
            addLifecycle(DebugAssociationInformation())
            addLifecycle(DeviceClientStateListener())

            // The executor's shutdown is added here, between the listeners and the master channel
            // lifecycle. Its position among the shutdown steps follows from where it is added.
            addShutdownTask { requestExecutor.shutdownBlocking() }
            // The master channel lifecycle and the instance registration are added last, after
            // every address space and listener above them.
            addLifecycle(MasterChannelLifecycle(activityLevel, this@Dnp3Device))
            addLifecycle(DeviceInstanceRegistration(this@Dnp3Device))
        }
    }
}
