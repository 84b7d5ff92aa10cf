package com.garvozo.ignition.gateway.opcua.server.api

import org.eclipse.milo.opcua.sdk.server.api.Namespace

/**
 * Abstraction of a supported Namespace type.
 */
abstract class NamespaceType(typeId: String, nameKey: String, descriptionKey: String) {

    /**
     * Each call is expected to produce a namespace bound to the given context.
     */
    abstract fun createNamespace(context: NamespaceContext): Namespace

}
