/*
 * Calls a method on an OPC UA server through a Milo client and returns the outcome to Python
 * scripts as a tuple. Argument definitions are read from the method node once per session and
 * method, then cached process-wide until invalidateArgumentCache clears them. Inputs are checked
 * against the declared count, coerced to each declared data type using the session's data type
 * tree, wrapped in Variants and sent as one CallMethodRequest. Outputs are converted back only
 * when the call status is good.
 */
package com.garvozo.ignition.gateway.opcua.scripting

import com.google.common.cache.CacheBuilder
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeAttributes
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeTree
import com.garvozo.ignition.gateway.opcua.util.coerce
import com.garvozo.ignition.gateway.opcua.util.getValue
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.nodes.UaMethodNode
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.Argument
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.python.core.Py
import org.python.core.PyTuple
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("opcua.gateway.scripting.CallMethod")
/**
 * The key pairs the session id with the method id, so a new session reads the arguments again; the
 * builder sets no size limit or expiry.
 */
private val argumentCache = CacheBuilder.newBuilder().build<Pair<NodeId, NodeId>, MethodArguments>()

suspend fun OpcUaClient.callMethod(objectId: NodeId, methodId: NodeId, inputs: List<Any>): PyTuple {
    logger.debug("objectId=$objectId, methodId=$methodId")

    val sessionId = session.await().sessionId
    val cacheKey = sessionId to methodId

    val cachedMethodArgs = argumentCache.getIfPresent(cacheKey)
    val methodArguments = cachedMethodArgs ?: readMethodArguments(methodId).also { argumentCache.put(cacheKey, it) }

    logger.debug("arguments: $methodArguments")

    val inputArguments = methodArguments.inputArguments

    // The count check runs before anything is sent: a method declaring 2 inputs called with 3
    // values throws "expected 2 inputs, got 3".
    if (inputs.size != inputArguments.size) {
        throw Exception("expected ${inputArguments.size} inputs, got ${inputs.size}")
    }

    logger.debug("raw inputs: $inputs")

    // zip pairs the i-th input with the i-th declared argument, so the caller's order must match
    // the method's argument order.
    val coercedInputs = inputs.zip(inputArguments)
        .map { (input, arg) -> coerceToArgumentType(input, arg) }
        .map { Variant(it) }

    logger.debug("coerced inputs: $coercedInputs")

    val request = CallMethodRequest(objectId, methodId, coercedInputs.toTypedArray())

    val result = call(request).await()

    // A non-good status yields an empty output list, but the status and input argument results are
    // still returned.
    val coercedOutputs = if (result.statusCode.isGood) {
        val outputArguments = methodArguments.outputArguments

        // A null output array counts as empty, so a method declaring outputs that returns none
        // fails the size check below.
        val outputs = result.outputArguments?.map { it.value } ?: emptyList()

        if (outputs.size != outputArguments.size) {
            throw Exception("expected ${outputArguments.size} outputs, got ${outputs.size}")
        }

        logger.debug("raw outputs: ${result.outputArguments.contentToString()}")

        outputs.zip(outputArguments)
            .map { (output, arg) -> coerceFromArgumentType(output, arg) }
    } else {
        emptyList()
    }

    logger.debug("coerced outputs: $coercedOutputs")

    val callResult = result.statusCode.toPyTuple()
    val inputArgumentResults = result.inputArgumentResults?.map { it.toPyTuple() } ?: emptyList()

    // The tuple is (status tuple, list of per-input status tuples, list of converted outputs).
    return PyTuple(
        *arrayOf(
            callResult,
            Py.java2py(inputArgumentResults),
            Py.java2py(coercedOutputs),
        )
    )
}

/**
 * Clears entries for every session, so the next call of any method rereads its arguments.
 */
fun invalidateArgumentCache() {
    argumentCache.invalidateAll()
}

private fun StatusCode.toPyTuple(): PyTuple {
    // An unknown code keeps its numeric value with an empty name and description.
    val (name, desc) = StatusCodes.lookup(value).orElse(arrayOf("", ""))
    return PyTuple(Py.java2py(value), Py.java2py(name), Py.java2py(desc))
}

internal suspend fun OpcUaClient.readMethodArguments(methodId: NodeId): MethodArguments {
    // The cast throws if the node at methodId is not a method node.
    val methodNode = addressSpace.getNodeAsync(methodId).await() as UaMethodNode

    val inputArguments = readArguments { methodNode.readInputArgumentsAsync() }
    val outputArguments = readArguments { methodNode.readOutputArgumentsAsync() }

    return MethodArguments(inputArguments, outputArguments)
}

internal suspend fun readArguments(f: () -> CompletableFuture<out Array<Argument>>): Array<Argument> {
    return try {
        f().await()
    } catch (e: Exception) {
        // Exceptions carrying no status code are treated as BAD and so are rethrown.
        val statusCode = UaException.extractStatusCode(e).orElse(StatusCode.BAD)

        // A method without this argument property has no arguments of that kind.
        if (statusCode.value == 2151546880L) {
            emptyArray()
        } else {
            throw e
        }
    }
}

internal suspend fun OpcUaClient.coerceToArgumentType(value: Any?, to: Argument): Any? {
    val sess = session.await()
    // The session must hold a DataTypeTree under this attribute key, otherwise the cast throws.
    val dataTypeTree = sess.getAttribute("ClientManager.DataTypeTree") as DataTypeTree

    // A null input stays null and is sent as an empty Variant, with no coercion.
    return value?.coerce(
        serializationContext,
        DataTypeAttributes(to.dataType, to.valueRank, to.arrayDimensions),
        dataTypeTree
    )
}

private fun OpcUaClient.coerceFromArgumentType(value: Any?, from: Argument): Any? {
    return serializationContext.getValue(value)
}
