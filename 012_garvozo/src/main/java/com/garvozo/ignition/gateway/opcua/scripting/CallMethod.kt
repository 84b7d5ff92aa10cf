/*
 * Calls an OPC UA method on behalf of a Jython script and returns the result as a Python tuple.
 * callMethod gets the method's declared input and output arguments, either from a module-level
 * cache keyed by session and method or by reading them from the server. It coerces each script
 * input to its declared type, sends one call request, and decodes the outputs.
 * invalidateArgumentCache empties that shared cache.
 */
package com.garvozo.ignition.gateway.opcua.scripting

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeAttributes
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import com.garvozo.ignition.gateway.opcua.util.ktx.Variant.toRawValueUnsafe
import com.garvozo.ignition.gateway.opcua.util.ktx.Variant.toVariantUnsafe
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.Argument
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.python.core.Py
import org.python.core.PyTuple
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("opcua.gateway.scripting.CallMethod")

// Method arguments keyed by (session id, method id).
private val argumentCache: Cache<Pair<NodeId, NodeId>, MethodArguments> = CacheBuilder.newBuilder().build()

/**
 * Returns (status tuple, list of per-input status tuples, list of outputs), where each status
 * tuple is (code, name, description).
 */
internal suspend fun callMethod(
    connection: OpcUaConnection,
    objectId: NodeId,
    methodId: NodeId,
    inputs: List<Any?>
): PyTuple {
    logger.debug("objectId={}, methodId={}", objectId, methodId)
    val client = connection.managedClient.get()

    // The session id is part of the cache key, so a new session reads the arguments again instead
    // of reusing entries cached for an earlier session.
    val session = client.sessionAsync.await()
    val sessionId = session.sessionId
    val cacheKey = sessionId to methodId

    // On a cache miss the arguments are browsed and read from the server, then stored under the
    // key.
    val arguments = argumentCache.getIfPresent(cacheKey)
        ?: client.readMethodArguments(methodId).also { argumentCache.put(cacheKey, it) }
    logger.debug("arguments: {}", arguments)

    val inputArguments = arguments.inputArguments

    // A count mismatch throws before any request is sent. For example, a method that declares 2
    // inputs, called with 3, fails with "expected 2 inputs, got 3".
    if (inputs.size != inputArguments.size) {
        throw Exception("expected ${inputArguments.size} inputs, got ${inputs.size}")
    } else {
        logger.debug("raw inputs: {}", inputs)
    }

    // Inputs are paired with declared arguments by position; the sizes are already known to be
    // equal here.
    val coercedInputs: List<Variant> = inputs.zip(inputArguments) { input, argument ->
        coerceToArgumentType(client, client.dataTypeTree, input, argument)
    }
    logger.debug("coerced inputs: {}", coercedInputs)

    val callMethodRequest = CallMethodRequest(
        objectId,
        methodId,
        coercedInputs.toTypedArray()
    )

    // Only one request is sent, so the first result is its result.
    val callResult = client.callAsync(listOf(callMethodRequest)).await().results!![0]
    logger.debug("raw outputs: ${callResult.outputArguments?.contentToString()}")

    // Outputs are decoded only for a good status; otherwise the list is empty. A count mismatch
    // throws after the method has already run on the server.
    val coercedOutputs: List<Any?> =
        if (callResult.statusCode.isGood) {
            val outputArguments = arguments.outputArguments

            (callResult.outputArguments?.map {
                it.toRawValueUnsafe(client.dynamicEncodingContext)
            } ?: emptyList()).also { outputs ->
                if (outputs.size != outputArguments.size) {
                    throw Exception("expected ${outputArguments.size} outputs, got ${outputs.size}")
                }
            }
        } else {
            emptyList()
        }
    logger.debug("coerced outputs: {}", coercedOutputs)

    return PyTuple(
        callResult.statusCode.toPyTuple(),
        Py.java2py(callResult.inputArgumentResults?.map(StatusCode::toPyTuple) ?: emptyList<PyTuple>()),
        Py.java2py(coercedOutputs)
    )
}

/**
 * Clears the cached entries for every session and method.
 */
fun invalidateArgumentCache() {
    argumentCache.invalidateAll()
}

private fun StatusCode.toPyTuple(): PyTuple {
    // A code that the lookup does not know gets an empty name and description.
    val nameAndDesc = StatusCodes.lookup(value).orElse(arrayOf("", ""))

    return PyTuple(
        Py.java2py(value),
        Py.java2py(nameAndDesc[0]),
        Py.java2py(nameAndDesc[1])
    )
}

/**
 * Picks the first InputArguments and OutputArguments references by browse name. A missing
 * reference falls back to NodeId.NULL_VALUE. Both are read in one request, so index 0 holds the
 * inputs and index 1 the outputs. A value that is not an ExtensionObject array gives an empty
 * list, and entries that do not decode to Argument are dropped.
 */
private suspend fun OpcUaClient.readMethodArguments(methodId: NodeId): MethodArguments {
    val references = addressSpace.browseAsync(methodId).await()

    val iaNodeId = references.filter { it.browseName.name == "InputArguments" }
        .firstNotNullOfOrNull { it.nodeId.toNodeId(namespaceTable).getOrNull() } ?: NodeId.NULL_VALUE

    val oaNodeId = references.filter { it.browseName.name == "OutputArguments" }
        .firstNotNullOfOrNull { it.nodeId.toNodeId(namespaceTable).getOrNull() } ?: NodeId.NULL_VALUE

    val arguments = readValuesAsync(0.0, TimestampsToReturn.Neither, listOf(iaNodeId, oaNodeId))
        .await().map { it.value.value as? Array<ExtensionObject> }

    val inputArguments = arguments[0]?.mapNotNull {
        it.decode(staticEncodingContext) as? Argument
    } ?: emptyList()

    val outputArguments = arguments[1]?.mapNotNull {
        it.decode(staticEncodingContext) as? Argument
    } ?: emptyList()

    return MethodArguments(inputArguments.toTypedArray(), outputArguments.toTypedArray())
}

/**
 * Converts the value using the argument's data type, value rank and array dimensions.
 */
private fun coerceToArgumentType(
    client: OpcUaClient,
    dataTypeTree: DataTypeTree,
    value: Any?,
    argument: Argument
): Variant {
    val dataTypeAttributes = DataTypeAttributes(
        argument.dataType,
        argument.valueRank,
        argument.arrayDimensions
    )

    return value.toVariantUnsafe(
        client.dynamicEncodingContext,
        dataTypeAttributes,
        dataTypeTree
    )
}
