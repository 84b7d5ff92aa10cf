/*
 * Runs a DNP3 master over TCP against one configured outstation and exposes it as a gateway
 * device. Construction builds the channel and a single association, passing in three fan-out
 * objects, so address spaces and other components can subscribe later to read data, task events
 * and connection state without touching the channel. Startup and shutdown are delegated to a
 * LifecycleManager that holds the address spaces, internal listeners, the request executor and
 * channel control. The latest connection state is cached in an atomic reference and is updated
 * only while the device's own state listener is registered. A redundancy listener is attached
 * during construction and detached by a shutdown task.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.drivers.dnp3.v2.opcua.DynamicAddressSpace
import com.garvozo.ignition.drivers.dnp3.v2.opcua.EventAddressSpace
import com.garvozo.ignition.drivers.dnp3.v2.opcua.diagnostics.GenericDiagnosticsAddressSpace
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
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
import io.stepfunc.dnp3.PhysDecodeLevel
import io.stepfunc.dnp3.ReadHandler
import io.stepfunc.dnp3.ReadType
import io.stepfunc.dnp3.ResponseHeader
import io.stepfunc.dnp3.TaskError
import io.stepfunc.dnp3.TaskType
import io.stepfunc.dnp3.UtcTimestamp

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.joou.UByte
import org.joou.Unsigned
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Every Kotlin initializer below runs in declaration order. The address spaces are built with
 * `this` before the init block assigns masterChannel and associationId, so their constructors must
 * not read either of those.
 */
class Dnp3Device(
    internal val context: DeviceContext,
    override val name: String,
    internal val settings: Dnp3DeviceSettings
) : AddressSpaceComposite(context.server), Device {

    /**
     * Adds the device name as fixed context to every message this logger writes.
     */
    internal val logger: Logger = LoggerFactory.getLogger(javaClass).toFixedContextLogger("device-name" to name)

    internal val masterChannel: MasterChannel
    internal val associationId: AssociationId

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    /**
     * Stays DISABLED until the channel reports a change while DeviceClientStateListener is
     * registered. After shutdown it keeps the last reported value.
     */
    private val clientStateRef = AtomicReference(ClientState.DISABLED)

    /**
     * The delegating objects must exist before the init block, because the channel and association
     * take them as callbacks. They are created once and never replaced, so later subscribers just
     * add themselves to them.
     */
    private val delegatingAssociationInformation = DelegatingAssociationInformation()
    private val delegatingReadHandler = DelegatingReadHandler()
    private val delegatingClientStateListener = DelegatingClientStateListener()

    internal val requestExecutor = RequestExecutor(coroutineScope, 1)

    override val typeId: String
        get() = Dnp3DeviceType.typeId

    private val eventAddressSpace = EventAddressSpace(this)
    private val dynamicAddressSpace = DynamicAddressSpace(this)
    private val genericDiagnosticsAddressSpace = GenericDiagnosticsAddressSpace(this)

    /**
     * Turns the cached state into display text. The `when` has no else branch, so it has to cover
     * every ClientState constant.
     */
    override val status: String
        get() = when (clientState) {
            ClientState.CONNECTED -> "Connected"
            ClientState.DISABLED -> "Disabled"
            ClientState.CONNECTING -> "Connecting"
            ClientState.WAIT_AFTER_FAILED_CONNECT -> "WaitAfterFailedConnect"
            ClientState.WAIT_AFTER_DISCONNECT -> "WaitAfterDisconnect"
            ClientState.SHUTDOWN -> "Shutdown"
        }

    /**
     * Reads the cached value without querying the channel.
     */
    internal val clientState: ClientState
        get() = clientStateRef.get()

    private val lifecycleManager = LifecycleManager()
    private val redundancyStateListener: RedundancyStateListener

    init {
        // The endpoint is formatted as "host:port", so hostname "rtu" and port 20000 give
        // "rtu:20000". State changes reach delegatingClientStateListener, which fans them out.
        masterChannel = MasterChannel.createTcpChannel(
            Dnp3ModuleHook.RUNTIME,
            LinkErrorMode.CLOSE,
            MasterChannelConfig(settings.sourceAddress.toJoou()),
            EndpointList("%s:%s".format(settings.hostname, settings.port)),
            ConnectStrategy(),
            delegatingClientStateListener
        )

        // Each flag raises only its own layer. With both flags off, the library's default
        // DecodeLevel is applied unchanged.
        val decodeLevel = DecodeLevel().apply {
            if (settings.appLayerDebugLogging) {
                withApplication(AppDecodeLevel.OBJECT_VALUES)
            }

            if (settings.physLayerDebugLogging) {
                withPhysical(PhysDecodeLevel.DATA)
            }
        }

        // The decode level is set on the channel before the association is added.
        masterChannel.setDecodeLevel(decodeLevel)

        // The unsolicited event classes are the only class selection taken from settings. The
        // other three arguments are fixed.
        associationId = masterChannel.addAssociation(
            settings.destinationAddress.toJoou(),
            AssociationConfig(
                EventClasses.all(),
                settings.unsolicitedEventClasses,
                Classes.all(),
                EventClasses.none()
            ).apply {
                // Enables LAN automatic time sync, which gets its time from
                // Dnp3AssociationHandler. The response and keep-alive timeouts come from settings.
                withAutoTimeSync(AutoTimeSync.LAN)
                withResponseTimeout(settings.responseTimeout)
                withKeepAliveTimeout(settings.keepAliveTimeout)
            },
            delegatingReadHandler,
            Dnp3AssociationHandler,
            delegatingAssociationInformation
        )

        // The activity level is read once, at construction. The same value goes to both the
        // redundancy filter and MasterChannelLifecycle2.
        val activityLevel = context.gatewayContext.redundancyManager.currentState.activityLevel

        redundancyStateListener = MasterChannelRedundancyFilter(
            activityLevel,
            this@Dnp3Device
        )

        // Registration happens here, not in startup(), so the listener is attached from
        // construction until the shutdown task below removes it.
        context.gatewayContext.redundancyManager.addRedundancyStateListener(redundancyStateListener)

        lifecycleManager.addShutdownTask {
            context.gatewayContext.redundancyManager.removeRedundancyStateListener(redundancyStateListener)
        }

        // The address spaces are registered with the manager ahead of the internal listeners, the
        // request executor and channel control.
        lifecycleManager.addLifecycle(eventAddressSpace)
        lifecycleManager.addLifecycle(dynamicAddressSpace)
        lifecycleManager.addLifecycle(genericDiagnosticsAddressSpace)
        // DebugAssociationInformation and DeviceClientStateListener subscribe to the fan-out
        // objects in their own startup() and unsubscribe in their shutdown().
        lifecycleManager.addLifecycle(DebugAssociationInformation())
        lifecycleManager.addLifecycle(DeviceClientStateListener())
        lifecycleManager.addLifecycle(RequestExecutorLifecycle(this@Dnp3Device))
        lifecycleManager.addLifecycle(MasterChannelLifecycle2(activityLevel, this@Dnp3Device))
        lifecycleManager.addLifecycle(Dnp3DeviceClosure6(this@Dnp3Device))
    }

    override fun startup() = lifecycleManager.startup()

    override fun shutdown() = lifecycleManager.shutdown()

    /**
     * Forwards each library callback to every registered handler in the order they were added.
     * Iteration runs over a copy-on-write snapshot, so adding or removing a handler during a
     * callback is allowed and takes effect from the next callback. Adding the same handler twice
     * means it is called twice, and one remove drops only one of those entries.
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

        // Every delegate is given the same values list instance, so a delegate that changes the
        // list affects the delegates that run after it.
        override fun handleBinaryInput(info: HeaderInfo, values: MutableList<BinaryInput>) {
            delegates.forEach {
                it.handleBinaryInput(info, values)
            }
        }

        override fun handleDoubleBitBinaryInput(info: HeaderInfo, values: MutableList<DoubleBitBinaryInput>) {
            delegates.forEach {
                it.handleDoubleBitBinaryInput(info, values)
            }
        }

        override fun handleBinaryOutputStatus(info: HeaderInfo, values: MutableList<BinaryOutputStatus>) {
            delegates.forEach {
                it.handleBinaryOutputStatus(info, values)
            }
        }

        override fun handleCounter(info: HeaderInfo, values: MutableList<Counter>) {
            delegates.forEach {
                it.handleCounter(info, values)
            }
        }

        override fun handleFrozenCounter(info: HeaderInfo, values: MutableList<FrozenCounter>) {
            delegates.forEach {
                it.handleFrozenCounter(info, values)
            }
        }

        override fun handleAnalogInput(info: HeaderInfo, values: MutableList<AnalogInput>) {
            delegates.forEach {
                it.handleAnalogInput(info, values)
            }
        }

        override fun handleFrozenAnalogInput(info: HeaderInfo, values: MutableList<FrozenAnalogInput>) {
            delegates.forEach {
                it.handleFrozenAnalogInput(info, values)
            }
        }

        override fun handleAnalogOutputStatus(info: HeaderInfo, values: MutableList<AnalogOutputStatus>) {
            delegates.forEach {
                it.handleAnalogOutputStatus(info, values)
            }
        }

        override fun handleOctetString(info: HeaderInfo, values: MutableList<OctetString>) {
            delegates.forEach {
                it.handleOctetString(info, values)
            }
        }
    }

    /**
     * Fans task and unsolicited-response events out to registered delegates, with the same
     * snapshot and duplicate rules as DelegatingReadHandler.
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
     * Fans connection-state changes out to registered listeners. It is the only listener given to
     * the channel, so both the device's cache and external subscribers receive changes through it.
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
     * Keeps clientStateRef current. It is registered through the lifecycle, so the cache only
     * changes between startup() and shutdown().
     */
    private inner class DeviceClientStateListener : ClientStateListener, Lifecycle {

        override fun startup() {
            delegatingClientStateListener.addDelegate(this)
        }

        override fun shutdown() {
            delegatingClientStateListener.removeDelegate(this)
        }

        /**
         * The old value is read for the log message before it is overwritten. This listener is the
         * only code that calls set on clientStateRef.
         */
        override fun onChange(state: ClientState) {
            if (logger.isDebugEnabled) {
                logger.debug("ClientState changed: ${clientStateRef.get()} -> $state")
            }

            clientStateRef.set(state)
        }
    }

    /**
     * Logs every task start, success, failure and unsolicited response at debug level while the
     * device is started.
     */
    private inner class DebugAssociationInformation : AssociationInformation, Lifecycle {

        override fun startup() {
            addAssociationInformation(this)
        }

        override fun shutdown() {
            removeAssociationInformation(this)
        }

        override fun taskStart(taskType: TaskType, functionCode: FunctionCode, seq: UByte) {
            logger.debug(
                "AssociationInformation::taskStart: taskType=$taskType functionCode=$functionCode seq=$seq"
            )
        }

        override fun taskSuccess(taskType: TaskType, functionCode: FunctionCode, seq: UByte) {
            logger.debug(
                "AssociationInformation::taskSuccess: taskType=$taskType functionCode=$functionCode seq=$seq"
            )
        }

        override fun taskFail(taskType: TaskType, error: TaskError) {
            logger.debug(
                "AssociationInformation::taskFail: taskType=$taskType error=$error"
            )
        }

        override fun unsolicitedResponse(isDuplicate: Boolean, seq: UByte) {
            logger.debug(
                "AssociationInformation::unsolicitedResponse: isDuplicate=$isDuplicate seq=$seq"
            )
        }
    }

    /**
     * Supplies the time used for automatic time sync: the system clock in epoch milliseconds,
     * always marked valid.
     */
    private object Dnp3AssociationHandler : AssociationHandler {
        override fun getCurrentTime(): UtcTimestamp = UtcTimestamp.valid(Unsigned.ulong(System.currentTimeMillis()))
    }

    /**
     * Lets components such as the address spaces observe association task events. Each add should
     * be paired with a matching remove, because delegates stay registered until they are removed.
     */
    internal fun addAssociationInformation(associationInformation: AssociationInformation) {
        delegatingAssociationInformation.addDelegate(associationInformation)
    }

    internal fun removeAssociationInformation(associationInformation: AssociationInformation) {
        delegatingAssociationInformation.removeDelegate(associationInformation)
    }

    /**
     * Registered handlers receive every read response the association processes, including
     * integrity, event and unsolicited responses, until they are removed.
     */
    internal fun addReadHandler(readHandler: ReadHandler) {
        delegatingReadHandler.addDelegate(readHandler)
    }

    internal fun removeReadHandler(readHandler: ReadHandler) {
        delegatingReadHandler.removeDelegate(readHandler)
    }

    /**
     * External listeners are called in addition to DeviceClientStateListener. They get every
     * change reported by the channel, even while the device itself is not started.
     */
    internal fun addClientStateListener(listener: ClientStateListener) {
        delegatingClientStateListener.addDelegate(listener)
    }

    internal fun removeClientStateListener(listener: ClientStateListener) {
        delegatingClientStateListener.removeDelegate(listener)
    }
}
