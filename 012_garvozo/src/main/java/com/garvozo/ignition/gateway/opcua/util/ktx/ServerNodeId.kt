package com.garvozo.ignition.gateway.opcua.util.ktx

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import java.util.Optional
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

internal object ServerNodeId {
    /**
     * Converts the node id string of this server node id into a [NodeId].
     *
     * Strings starting with "nsu=" are resolved against the client's namespace table,
     * reading the table from the server if the local one cannot resolve them. Other
     * strings are parsed (and cached), falling back to the legacy "ns=N:" form and
     * then to a string identifier in namespace 1.
     *
     * @return the resolved NodeId, or empty if there is none.
     */
    suspend fun com.garvozo.ignition.common.opc.ServerNodeId.toNodeId(client: OpcUaClient): Optional<NodeId> {
        val nodeId = this.nodeId() ?: return Optional.empty()

        val key = nodeId

        if (key.isEmpty()) return Optional.empty()

        if (key.startsWith("nsu=")) {
            // A string that fails to parse becomes the null ExpandedNodeId rather than throwing,
            // so the lookup below decides the result.
            val expanded = runCatching { ExpandedNodeId.parse(key) }.getOrDefault(ExpandedNodeId.NULL_VALUE)

            return try {
                // The local namespace table is tried first so the server is read only when the
                // namespace URI is not yet known there.
                Optional.of(expanded.toNodeIdOrThrow(client.namespaceTable))
            } catch (e: Exception) {
                // fall back to the namespace table read from the server
                val namespaceTable = client.readNamespaceTableAsync().await()
                // If the URI is also missing from the server's table the result is empty, not an
                // exception.
                Optional.ofNullable(expanded.toNodeId(namespaceTable).orElse(null))
            }
        } else {
            return runCatching {
                // Failed parses are cached too, as empty Optionals, so repeated bad strings skip
                // parsing until they expire.
                var result = NODE_ID_CACHE.get(key) { NodeId.parseSafe(key) }

                // Only strings of the form "ns=N:..." get the legacy retry; replacing the first
                // ':' gives "ns=N;...", e.g. "ns=2:s=Foo" becomes "ns=2;s=Foo".
                if (!result.isPresent && LEGACY_PREFIX.matcher(key).matches()) {
                    val newKey = key.replaceFirst(":".toRegex(), ";")
                    result = NODE_ID_CACHE.get(newKey) { NodeId.parseSafe(newKey) }
                }

                if (!result.isPresent) {
                    // Last resort: the whole string becomes a string identifier in namespace 1,
                    // e.g. "Foo" becomes "ns=1;s=Foo".
                    val newKey = "ns=1;s=$key"
                    result = NODE_ID_CACHE.get(newKey) { NodeId.parseSafe(newKey) }
                }

                result
            }.getOrElse {
                Optional.empty()
            }
        }
    }

    /**
     * The digit group may be empty, so "ns=:x" also matches.
     */
    private val LEGACY_PREFIX = Pattern.compile("ns=(\\d*):.*")
    /**
     * Entries live at most 30 seconds after last access, and at most 8192 are kept.
     */
    private val NODE_ID_CACHE: Cache<String, Optional<NodeId>> =
        CacheBuilder
            .newBuilder()
            .maximumSize(8 * 1024)
            .expireAfterAccess(30, TimeUnit.SECONDS)
            .build<String, Optional<NodeId>>()
}
