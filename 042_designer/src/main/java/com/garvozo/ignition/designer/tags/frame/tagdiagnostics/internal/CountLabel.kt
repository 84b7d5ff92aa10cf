/*
 * Header label that shows a count using the localized string "TagDiagnostics." plus the given key.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.designer.ext.i18n

class CountLabel(private val key: String) : HeaderLabel("") {
    fun setCount(value: Int) {
        text = i18n("TagDiagnostics.$key", value)
    }
}
