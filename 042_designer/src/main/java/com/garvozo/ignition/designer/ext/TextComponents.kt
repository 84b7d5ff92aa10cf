package com.garvozo.ignition.designer.ext

import com.garvozo.ignition.client.util.gui.PlaceholderTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * A flow of this component's text, emitted on every change of its document. With [emitInitial]
 * the text at the time of collection comes first. The document listener stays attached until the
 * collector cancels.
 */
fun JTextComponent.onTextChange(emitInitial: Boolean = true): Flow<String> = callbackFlow {
    if (emitInitial) {
        // Sent before the listener is attached, so it is always the first value when requested.
        trySendBlocking(text)
    }
    val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) {
            // trySendBlocking waits for room in the channel instead of dropping a value, which
            // blocks the thread that changed the document while the collector lags.
            trySendBlocking(text)
        }

        override fun removeUpdate(e: DocumentEvent) {
            trySendBlocking(text)
        }

        override fun changedUpdate(e: DocumentEvent) {
            // Attribute changes also send the text, so equal values can arrive in a row.
            trySendBlocking(text)
        }
    }
    document.addDocumentListener(listener)
    // Keeps the flow open until the collector cancels, then detaches the listener so the document
    // no longer holds it.
    awaitClose { document.removeDocumentListener(listener) }
}

/**
 * The text changes of the field inside this placeholder field.
 */
fun PlaceholderTextField.onTextChange(emitInitial: Boolean = true): Flow<String> = textField.onTextChange(emitInitial)
