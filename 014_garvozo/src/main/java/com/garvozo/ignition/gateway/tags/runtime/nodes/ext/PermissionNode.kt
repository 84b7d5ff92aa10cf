/*
 * Computes a per-caller canRead or canWrite boolean for one tag from that tag's permission
 * properties, and from its ReadOnly property for canWrite. A single system-context listener
 * subscribes to those properties and folds each change into a shared PermissionState. That state
 * is handed to one inner node per distinct security context, and each node publishes its own
 * result through the NodeValueDistributor. The live subscription runs only while the
 * SubscriptionMonitor reports a subscription and the node is leased, and every lifecycle change
 * happens under the lock on the listeners map. One-off reads skip the live state and query the
 * properties directly with a 30 second timeout.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext

import com.garvozo.ignition.common.SubIndex
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.common.util.annotations.GuardedBy
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.NodeSubscriptionDelegate
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.NodeValueDistributor
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.SubscriptionMonitor
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The subscribe, unsubscribe and read functions are passed in, so the companion factories decide
 * how the permission properties are reached while this class only combines their values.
 */
class PermissionNode(
    private val tagSubscribe: (TagPath, TagChangeListener) -> CompletableFuture<Void>,
    private val tagUnsubscribe: (TagPath, TagChangeListener) -> CompletableFuture<Void>,
    private val tagRead: (List<TagPath>, SecurityContext) -> CompletableFuture<List<QualifiedValue>>,
    private val prop: Property<Boolean>,
    private val tagPath: TagPath,
    private val subscriptionMonitor: SubscriptionMonitor
) : Node,
    NodeSubscriptionDelegate {

    /**
     * Only CAN_READ selects the read permissions property; any other prop, CAN_WRITE included,
     * falls through to the write permissions property.
     */
    private val permissionProp = if (CAN_READ == prop) {
        WellKnownTagProps.ReadPermissions
    } else {
        WellKnownTagProps.WritePermissions
    }
    /**
     * These paths address properties of the target tag rather than its value, so the listener sees
     * permission and ReadOnly changes.
     */
    private val permissionPath = PropertyAlteredTagPath(tagPath, permissionProp)
    private val readOnlyPath = PropertyAlteredTagPath(tagPath, WellKnownTagProps.ReadOnly)

    /**
     * Maps each listener to the security context it was registered under. The map is also the
     * monitor that guards nodes, started and the inner nodes' lists.
     */
    @GuardedBy("listeners")
    private val listeners = mutableMapOf<TagChangeListener, SecurityContext>()

    /**
     * One inner node per distinct security context, shared by every listener whose context is
     * equal as a map key.
     */
    @GuardedBy("listeners")
    private val nodes = mutableMapOf<SecurityContext, InnerPermissionNode>()

    @GuardedBy("listeners")
    private var started = false
    /**
     * Stays null until onSubscriptionTargetSet supplies a distributor, and is cleared when the
     * subscription is set to null; publishing is skipped while it is null.
     */
    private var valueDistributor: NodeValueDistributor? = null

    /**
     * Written only inside the synchronized setLeased, and read in checkLifecycle under the same
     * lock.
     */
    private var leased = false
    private val permissionsListener = InnerTagChangeListener()

    private val log = LoggerEx.newBuilder().build("tags.execution.nodes.ext.${if (CAN_READ == prop) "canRead" else "canWrite"}")

    override fun setSubscription(subscription: NodeSubscription?) {
        synchronized(listeners) {
            subscriptionMonitor.setSubscription(subscription)

            checkLifecycle()

            if (subscription == null) {
                valueDistributor = null
            }
            // Makes the synchronized block yield Unit so the override returns nothing.
            Unit
        }
    }

    override fun setLeased(leased: Boolean) = synchronized(listeners) {
        this.leased = leased
        log.tracef("Set leased = %s", leased)
        checkLifecycle()
    }

    /**
     * Both conditions must hold to run. For example, leased true without a subscription keeps the
     * node stopped, and losing either one later shuts it down; the started flag makes repeated
     * calls harmless.
     */
    private fun checkLifecycle() {
        val shouldBeStarted = subscriptionMonitor.subscribed() && leased
        if (!started && shouldBeStarted) {
            startup()
        } else if (started && !shouldBeStarted) {
            shutdown()
        }
    }

    /**
     * The permission subscription is requested before the inner nodes start, and each inner node
     * immediately publishes its last value or INITIAL_VALUE.
     */
    private fun startup() {
        log.debugf("Startup.")
        started = true
        permissionsListener.startup()

        nodes.values.forEach { it.startup() }
    }

    /**
     * Inner nodes keep their lastValue after shutdown, while the listener's shared state is reset
     * to empty.
     */
    private fun shutdown() {
        log.debugf("Shutdown.")
        started = false
        permissionsListener.shutdown()
        nodes.values.forEach { it.shutdown() }
    }

    override fun onSubscriptionTargetSet(
        distributor: NodeValueDistributor?,
        initialListeners: List<TagChangeListener>
    ) {
        // addListener takes the lock for each listener, but this assignment happens outside it.
        valueDistributor = distributor
        initialListeners.forEach(::addListener)
    }

    /**
     * Re-adding an existing listener replaces its context entry, and equal contexts reuse one
     * inner node.
     */
    override fun addListener(listener: TagChangeListener) = synchronized(listeners) {
        val oldSecurityContext = listeners.put(listener, listener.securityContext)

        val node = nodes.computeIfAbsent(listener.securityContext) {
            InnerPermissionNode(it)
        }

        node.onAddedListener(listener)
        // On a new node that is not yet started, update only records lastValue without publishing;
        // startup then sends that computed value instead of INITIAL_VALUE.
        node.update(permissionsListener.state)
        if (started && !node.started()) {
            node.startup()
        }

        // A listener re-added under a different security context leaves its old inner node; an old
        // node left empty is shut down and dropped.
        if (oldSecurityContext != null && oldSecurityContext != listener.securityContext) {
            nodes[oldSecurityContext]?.let { oldNode ->
                oldNode.removeListener(listener)
                if (oldNode.isEmpty()) {
                    if (started && oldNode.started()) {
                        oldNode.shutdown()
                    }
                    nodes.remove(oldSecurityContext)
                }
            }
        }
        Unit
    }

    /**
     * Unknown listeners are ignored. The map entry is kept while the inner list still holds
     * another copy of the same listener, because the list removes one occurrence at a time.
     */
    override fun removeListener(listener: TagChangeListener) = synchronized(listeners) {
        listeners[listener]?.let { oldSecurityContext ->
            val node = nodes[oldSecurityContext]
            if (node == null) {
                listeners.remove(listener)
            } else {
                node.removeListener(listener)
                if (!node.contains(listener)) {
                    listeners.remove(listener)
                }
                if (node.isEmpty()) {
                    if (started && node.started()) {
                        node.shutdown()
                    }
                    nodes.remove(oldSecurityContext)
                }
            }
        }
        Unit
    }

    override fun read(
        cf: CompletableFuture<QualifiedValue>,
        security: SecurityContext?,
        subIndex: Optional<SubIndex>?
    ) {
        // The logged path names the canRead or canWrite property of the tag.
        log.debug("[${PropertyAlteredTagPath(tagPath, prop)}] Read requested")

        if (prop == CAN_READ) {
            readCanRead(cf, security)
        } else if (prop == CAN_WRITE) {
            readCanWrite(cf, security)
        }
    }

    private fun readCanRead(cf: CompletableFuture<QualifiedValue>, securityContext: SecurityContext?) {
        // A missing caller context is evaluated as the empty context. It is not system, so the
        // result needs loaded permissions.
        val sc = securityContext ?: SecurityContext.emptyContext()
        val list = listOf(permissionPath)
        readPaths(cf, list, sc) { state ->
            if (state.canProcessRead) {
                getQv(state.canRead)
            } else {
                QualifiedValue.BAD.derive("Unable to read permissions")
            }
        }
    }

    private fun readCanWrite(cf: CompletableFuture<QualifiedValue>, securityContext: SecurityContext?) {
        val sc = securityContext ?: SecurityContext.emptyContext()
        // canWrite needs ReadOnly as well as the permissions, so both properties are read in one
        // call.
        val list = listOf(permissionPath, readOnlyPath)
        readPaths(cf, list, sc) { state ->
            if (state.canProcessWrite) {
                getQv(state.canWrite)
            } else {
                QualifiedValue.BAD.derive("Unable to read permissions")
            }
        }
    }

    private fun readPaths(
        cf: CompletableFuture<QualifiedValue>,
        paths: List<TagPath>,
        sc: SecurityContext,
        onComplete: (PermissionState) -> QualifiedValue
    ) {
        // The properties are fetched under the system context so they can be read whatever the
        // caller's rights; the caller's context sc is used only to evaluate the result.
        val context = SecurityContext.systemContext()
        tagRead.invoke(paths, context).orTimeout(30, TimeUnit.SECONDS).whenComplete { read, ex ->
            if (ex == null) {
                // Each returned value updates the state: a PermissionsConfig sets permissions, a
                // Boolean sets readOnly, and any other value leaves the state unchanged.
                val state = read.fold(PermissionState(sc)) { accum, value ->
                    accum.update(value)
                }
                cf.complete(onComplete(state))
            } else {
                // A failure, including the 30 second timeout, completes the future with an
                // Error_Exception quality that carries the exception message.
                cf.complete(BasicQualifiedValue(null, QualityCode.Error_Exception.derive(ex.message)))
            }
        }
    }

    /**
     * One listener serves both subscribed paths. Its state uses the empty context, and each inner
     * node substitutes its own context before evaluating.
     */
    private inner class InnerTagChangeListener : TagChangeListener {
        var state = PermissionState(SecurityContext.emptyContext())
            private set

        override fun tagChanged(e: TagChangeEvent) {
            log.tracef("[$tagPath] Change received: $e")

            val qv = e.value
            // A null value is dropped, so already known permissions or ReadOnly are not cleared by
            // it.
            if (qv.value == null) {
                return
            }

            synchronized(listeners) {
                state = state.update(qv)
                // A copy of the node list is iterated; add and remove hold the same lock, so the map
                // does not change while this runs.
                nodes.values.toList().forEach { it.update(state) }
            }
        }

        override fun getSecurityContext(): SecurityContext = SecurityContext.systemContext()

        fun startup() = subscribe(tagSubscribe, "Subscribed")

        fun shutdown() {
            subscribe(tagUnsubscribe, "Unsubscribed")
            state = PermissionState(SecurityContext.emptyContext())
        }

        /**
         * Handles both subscribing and unsubscribing. The returned futures are not awaited, so the
         * log line follows the request rather than its completion.
         */
        private fun subscribe(
            subFunc: (TagPath, TagChangeListener) -> CompletableFuture<Void>,
            message: String
        ) {
            val paths = mutableListOf<TagPath>()

            subFunc(permissionPath, this)
            paths.add(permissionPath)

            if (CAN_WRITE == prop) {
                subFunc(readOnlyPath, this)
                paths.add(readOnlyPath)
            }

            log.debugf("$message to '%s'", paths)
        }
    }

    /**
     * Immutable: update returns a copy, so a state handed to the inner nodes cannot change under
     * them.
     */
    private data class PermissionState(
        val securityContext: SecurityContext,
        val permissions: PermissionsConfig? = null,
        val readOnly: Boolean? = null
    ) {
        /**
         * For example, a non-system context before any PermissionsConfig arrives gives false, so a
         * read returns BAD and inner nodes publish nothing.
         */
        val canProcessRead = securityContext.isSystem || permissions != null
        /**
         * ReadOnly must be known first; if it is true that alone decides, since canWrite is then
         * false for every context.
         */
        val canProcessWrite = readOnly != null && (readOnly || securityContext.isSystem || permissions != null)

        val canRead: Boolean get() = processPermission(securityContext)
        /**
         * With readOnly true the answer is false even for the system context.
         */
        val canWrite: Boolean get() = if (readOnly == true) false else processPermission(securityContext)

        /**
         * The system context is granted without checking permissions; any other context is refused
         * while permissions are null.
         */
        private fun processPermission(sc: SecurityContext): Boolean {
            var bit = false
            if (sc.isSystem) {
                bit = true
            } else if (permissions != null) {
                bit = permissions.isAuthorized(sc.securityLevels)
            }
            return bit
        }

        fun update(qv: QualifiedValue): PermissionState {
            val value = qv.value
            return if (value is PermissionsConfig) {
                copy(permissions = value)
            } else if (value is Boolean) {
                copy(readOnly = value)
            } else this
        }
    }

    /**
     * Values that are already QualifiedValue pass through; anything else, here a Boolean, is
     * wrapped.
     */
    private fun getQv(value: Any?): QualifiedValue {
        return if (value is QualifiedValue) {
            value
        } else {
            BasicQualifiedValue(value)
        }
    }

    /**
     * Holds the listeners for one security context and the last value computed for them. Its list
     * shadows the outer map's name, and every caller shown runs under the outer map's lock.
     */
    private inner class InnerPermissionNode(
        private val securityContext: SecurityContext
    ) {
        /**
         * Used only to tell contexts apart in trace logging.
         */
        private val securityHash = securityContext.hashCode()

        @GuardedBy("listeners")
        private val listeners = mutableListOf<TagChangeListener>()
        /**
         * Null means nothing has been computed yet, which marks the first published event as
         * initial.
         */
        private var lastValue: QualifiedValue? = null

        @Volatile
        private var nodeStarted = false

        fun update(state: PermissionState) {
            // Substituting this node's context lets one shared state yield a separate answer for
            // each context.
            val localState = state.copy(securityContext = securityContext)
            if (prop == CAN_WRITE && localState.canProcessWrite) {
                publishValue(getQv(localState.canWrite))
            } else if (prop == CAN_READ && localState.canProcessRead) {
                publishValue(getQv(localState.canRead))
            }
        }

        private fun publishValue(qv: QualifiedValue) {
            // An equal value is not republished, so permission changes that leave this context's
            // outcome the same send nothing. lastValue is recorded even while stopped.
            if (!qv.equals(lastValue, false)) {
                publish(qv, listeners.toList(), lastValue == null)
                lastValue = qv
            }
        }

        private fun publish(qv: QualifiedValue, listeners: List<TagChangeListener>, initial: Boolean) {
            // Nothing is sent while stopped or without a distributor; the value is still kept for
            // the next startup.
            if (nodeStarted) {
                valueDistributor?.let { valueDistributor ->
                    val event = TagChangeEvent(PropertyAlteredTagPath(tagPath, prop), qv, initial)
                    log.tracef("[$tagPath - $securityHash] Distributing: $event")
                    valueDistributor.distribute(event, listeners, false)
                }
            }
        }

        fun isEmpty() = listeners.isEmpty()
        fun started() = nodeStarted

        fun startup() {
            nodeStarted = true
            // Every current listener gets the current value, or INITIAL_VALUE if none is known
            // yet, as an initial event.
            publish(lastValue ?: QualifiedValue.INITIAL_VALUE, listeners.toList(), true)
        }

        fun shutdown() {
            nodeStarted = false
        }

        fun onAddedListener(listener: TagChangeListener) {
            listeners.add(listener)
            if (nodeStarted) {
                // A listener that joins a running node receives the current value as an initial
                // event addressed only to itself.
                publish(lastValue ?: QualifiedValue.INITIAL_VALUE, listOf(listener), true)
            }
        }

        fun removeListener(listener: TagChangeListener) {
            listeners.remove(listener)
        }

        fun contains(listener: TagChangeListener) = listeners.contains(listener)
    }

    companion object {

        /**
         * Both properties are typed with the primitive boolean class.
         */
        @JvmField
        val CAN_READ: Property<Boolean> = BasicProperty("canRead", Boolean::class.javaPrimitiveType)

        @JvmField
        val CAN_WRITE: Property<Boolean> = BasicProperty("canWrite", Boolean::class.javaPrimitiveType)

        /**
         * Wires the read-permission subscribe, unsubscribe and read functions to a CAN_READ node.
         */
        @JvmStatic
        fun createRead(
            tagManager: GatewayTagManager,
            tagPath: TagPath,
            subscriptionMonitor: SubscriptionMonitor
        ): PermissionNode {
            return PermissionNode(
                ReadPermissionTagSubscribe(tagManager),
                ReadPermissionTagUnsubscribe(tagManager),
                ReadPermissionTagRead(tagManager),
                CAN_READ,
                tagPath,
                subscriptionMonitor
            )
        }

        /**
         * Same wiring as createRead, but with the write-permission functions and CAN_WRITE, which
         * also brings in the ReadOnly property.
         */
        @JvmStatic
        fun createWrite(
            tagManager: GatewayTagManager,
            tagPath: TagPath,
            subscriptionMonitor: SubscriptionMonitor
        ): PermissionNode {
            return PermissionNode(
                WritePermissionTagSubscribe(tagManager),
                WritePermissionTagUnsubscribe(tagManager),
                WritePermissionTagRead(tagManager),
                CAN_WRITE,
                tagPath,
                subscriptionMonitor
            )
        }
    }
}
