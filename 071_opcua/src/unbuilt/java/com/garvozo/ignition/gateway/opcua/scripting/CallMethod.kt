/*
 * Calls an OPC UA method on behalf of a script and returns the outcome as a Python tuple. It first
 * gets the method's declared input and output arguments, caching them per session and method. It
 * then checks the input count, converts each input to its declared type and sends the call. On a
 * good status it converts the outputs back. The cache is module-wide state that only
 * invalidateArgumentCache clears.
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
 * The key includes the session id, so a new session reads the arguments again. No size or expiry
 * limit is set, so entries stay until they are invalidated.
 */
private val argumentCache = CacheBuilder.newBuilder().build<Pair<NodeId, NodeId>, MethodArguments>()

suspend fun callMethod(client: OpcUaClient, objectId: NodeId, methodId: NodeId, inputs: List<Any?>): PyTuple {
    logger.debug("objectId=$objectId, methodId=$methodId")

    val sessionId = client.session.await().sessionId

    val cacheKey = sessionId to methodId

    // On a miss, the arguments are read from the server and cached before they are used.
    val arguments =
        argumentCache.getIfPresent(cacheKey)
            ?: readMethodArguments(client, methodId).also { argumentCache.put(cacheKey, it) }

    logger.debug("arguments: $arguments")

    // For example, calling a method that declares two inputs with three values throws here, before
    // any request is sent.
    if (inputs.size != arguments.inputArguments.size) {
        throw Exception("expected ${arguments.inputArguments.size} inputs, got ${inputs.size}")
    }
    logger.debug("raw inputs: $inputs")
    // zip pairs each input with its declared Argument by position. The counts match at this point,
    // so no value is dropped.
    val coercedInputs: List<Variant> = inputs.zip(arguments.inputArguments) { input, arg ->
        Variant(coerceToArgumentType(client, input, arg))
    }
    logger.debug("coerced inputs: $coercedInputs")

    val request = CallMethodRequest(objectId, methodId, coercedInputs.toTypedArray())

    val result = client.call(request).await()

    // A bad call status gives an empty output list rather than an exception, so callers must check
    // the status element.
    val coercedOutputs = if (result.statusCode.isGood) {
        // Null outputArguments counts as empty, so a method that declares one output but returns
        // none throws below.
        val outputs = result.outputArguments?.map { it.value } ?: listOf()
        if (outputs.size != arguments.outputArguments.size) {
            throw Exception("expected ${arguments.outputArguments.size} outputs, got ${outputs.size}")
        }
        logger.debug("raw outputs: ${result.outputArguments.contentToString()}")
        outputs.zip(arguments.outputArguments) { output, arg ->
            coerceFromArgumentType(client, output, arg)
        }
    } else listOf()
    logger.debug("coerced outputs: $coercedOutputs")

    // The tuple is (status tuple, list of per-input status tuples, list of converted outputs).
    return PyTuple(
        result.statusCode.toPyTuple(),
        Py.java2py(result.inputArgumentResults?.map { it.toPyTuple() } ?: listOf()),
        Py.java2py(coercedOutputs)
    )
}

fun invalidateArgumentCache() = argumentCache.invalidateAll()

private fun StatusCode.toPyTuple(): PyTuple {
    // A code that lookup can't find still gives a three-element tuple, with placeholder name and
    // description.
    val (name, desc) = StatusCodes.lookup(value).orElse(arrayOf("", ""))

    return PyTuple(
        Py.java2py(value),
        Py.java2py(name),
        Py.java2py(desc)
    )
}

private suspend fun readMethodArguments(client: OpcUaClient, methodId: NodeId): MethodArguments {
    val addressSpace = client.addressSpace
    // The cast throws if the node isn't a UaMethodNode.
    val methodNode = addressSpace.getNodeAsync(methodId).await() as UaMethodNode

    val inputArguments = readArguments {
        methodNode.readInputArgumentsAsync()
    }
    val outputArguments = readArguments {
        methodNode.readOutputArgumentsAsync()
    }

    return MethodArguments(inputArguments, outputArguments)
}

private suspend fun readArguments(f: () -> CompletableFuture<Array<Argument>>): Array<Argument> {
    return try {
        f().await()
    } catch (e: Exception) {
        // A failure that carries no status code is treated as BAD and rethrown.
        val status = UaException.extractStatusCode(e).orElse(StatusCode.BAD)
        // this one status yields an empty argument list, any other failure is rethrown
        if (status.value == 0x803E0000L) {
            arrayOf()
        } else {
            throw e
        }
    }
}

private suspend fun coerceToArgumentType(client: OpcUaClient, value: Any?, to: Argument): Any? {
    val session = client.session.await()
    // The session must hold a DataTypeTree under this attribute, or the cast throws.
    val dataTypeTree = session.getAttribute("ClientManager.DataTypeTree") as DataTypeTree

    // A null input isn't coerced and becomes an empty Variant.
    return value?.coerce(
        client.dynamicSerializationContext,
        DataTypeAttributes(to.dataType, to.valueRank, to.arrayDimensions),
        dataTypeTree
    )
}

private fun coerceFromArgumentType(client: OpcUaClient, value: Any?, from: Argument): Any? {
    // The conversion uses only the serialization context and the value itself.
    return getValue(client.dynamicSerializationContext, value)
}
