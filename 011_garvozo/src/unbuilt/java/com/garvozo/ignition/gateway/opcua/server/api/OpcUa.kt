/*
 * Holds process-wide OPC UA resources. These are a coroutine context dispatched on OpcUaExecutor
 * that logs uncaught coroutine failures, the Milo stack's shared Netty event loop, and the shared
 * executor, scheduled executor and wheel timer objects.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import io.netty.channel.nio.NioEventLoopGroup
import io.netty.util.HashedWheelTimer
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmField
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.asCoroutineDispatcher
import org.eclipse.milo.opcua.stack.core.Stack
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object OpcUa {

    internal val logger: Logger = LoggerFactory.getLogger(OpcUa::class.java)

    /**
     * Adding the handler element to the dispatcher means a coroutine launched here without its own
     * CoroutineExceptionHandler has an uncaught failure logged by this handler rather than by the
     * default one.
     */
    @JvmField
    val SHARED_COROUTINE_CONTEXT: CoroutineContext = OpcUaExecutor.asCoroutineDispatcher() +
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                logger.error("uncaught Exception on OpcUa CoroutineContext context=$context", exception)
            }
        }

    @JvmField
    val SHARED_EVENT_LOOP: NioEventLoopGroup = Stack.sharedEventLoop()
    @JvmField
    val SHARED_EXECUTOR: ExecutorService = OpcUaExecutor
    @JvmField
    val SHARED_SCHEDULED_EXECUTOR: ScheduledExecutorService = OpcUaScheduledExecutor
    @JvmField
    val SHARED_WHEEL_TIMER: HashedWheelTimer = OpcUaWheelTimer
}
