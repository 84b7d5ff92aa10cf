package com.garvozo.ignition.designer.ext

import com.jidesoft.swing.JideToggleButton
import java.awt.event.ActionListener
import javax.swing.AbstractButton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

fun <T : AbstractButton> T.onClick(action: () -> Unit): T = apply {
    addActionListener { action() }
}

fun <T : AbstractButton> T.onClick(action: ActionListener): T = apply {
    addActionListener(action)
}

/**
 * A flow that fires when this button is clicked.
 *
 * @see onClick
 */
val AbstractButton.onClick: Flow<Unit>
    get() = callbackFlow {
        val listener = ActionListener {
            // trySendBlocking blocks the Swing event thread if the buffer is full, rather than
            // dropping clicks.
            trySendBlocking(Unit)
        }
        addActionListener(listener)
        // The listener stays attached until the collector cancels; each collection registers its
        // own listener.
        awaitClose {
            removeActionListener(listener)
        }
    }

/**
 * A flow that emits the state of the button when it's toggled.
 * Optionally provide [distinct] = false if you want this flow to emit on every change.
 *
 * @see onClick
 */
fun JideToggleButton.onChange(distinct: Boolean = true): Flow<Boolean> {
    val flow = callbackFlow {
        val listener = ActionListener {
            // isSelected is read when the action fires, so the emitted value is the state after
            // the toggle.
            trySendBlocking(isSelected)
        }
        addActionListener(listener)
        awaitClose {
            removeActionListener(listener)
        }
    }
    return if (distinct) {
        // With distinct, repeated identical states are emitted only once in a row.
        flow.distinctUntilChanged()
    } else {
        flow
    }
}
