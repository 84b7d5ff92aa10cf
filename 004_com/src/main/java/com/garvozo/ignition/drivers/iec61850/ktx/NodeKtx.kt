package com.garvozo.ignition.drivers.iec61850.ktx

import com.weldarex.iec61850.Node
import com.weldarex.iec61850.i61850RootNode

import kotlinx.coroutines.delay

/**
 * The root node gets a fixed address instead of a dotted full name.
 */
fun Node.getAddress(): String {
    return if (this is i61850RootNode) {
        "i61850RootNode"
    } else {
        GetFullName(true, '.')
    }
}

// The same address as a property; its getter is renamed on the JVM so it does not clash with getAddress().
@get:JvmName("address")
val Node.address: String
    get() = getAddress()

fun Node.traverse(visitor: (Node) -> Unit) {
    traverseWithDepth { n: Node, _: Int -> visitor(n) }
}

fun Node.traverseWithDepth(visitor: (Node, Int) -> Unit) {
    visitNode(this, visitor, 0)
}

/**
 * Polls every 100 ms and never times out if the model is not built.
 */
suspend fun i61850RootNode.awaitModelReady() {
    while (!this.IsModelCompletlyBuilt()) {
        delay(100)
    }
}

/**
 * Recursive pre-order walk; depth starts at 0 for the start node, and very deep trees can exhaust
 * the stack.
 */
private fun visitNode(n: Node, v: (n: Node, d: Int) -> Unit, d: Int) {
    v(n, d)
    n.GetChildren().forEach { visitNode(it, v, d + 1) }
}
