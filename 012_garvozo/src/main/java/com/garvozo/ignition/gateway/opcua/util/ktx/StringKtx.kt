package com.garvozo.ignition.gateway.opcua.util.ktx

import com.garvozo.ignition.common.document.Document
import com.garvozo.ignition.common.document.DocumentElement
import com.garvozo.ignition.common.document.DocumentNull
import com.garvozo.ignition.common.gson.JsonParser

internal object StringKtx {
    /**
     * Parses a JSON string to a [Document], or returns a [DocumentNull]
     * if it is null.
     */
    fun String?.parseDocument(): DocumentElement = if (this == null) {
        DocumentNull.INSTANCE
    } else {
        Document.fromJson(JsonParser.parseString(this))
    }
}
