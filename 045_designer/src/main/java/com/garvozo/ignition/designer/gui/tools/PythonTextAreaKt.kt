/*
 * Walks a component tree lazily, each parent before its children, and keeps a thread-local flag
 * true while a block runs. The flag ends false even when nested.
 */
@file:JvmName("PythonTextAreaKt")

package com.garvozo.ignition.designer.gui.tools

import java.awt.Component
import java.awt.Container
import kotlin.sequences.Sequence

internal fun Component.traverseChildren(): Sequence<Component> = sequence {
    if (this@traverseChildren is Container) {
        // The child array is copied under the tree lock, so the lock is not held while yielding.
        val children = synchronized(treeLock) {
            components.copyOf()
        }

        for (child in children) {
            yield(child)
            yieldAll(
                child.traverseChildren(),
            )
        }
    }
}

fun <T> ThreadLocal<Boolean>.whileSet(block: () -> T): T {
    return try {
        set(true)
        block()
    } finally {
        set(false)
    }
}
