/*
 * Looks up bundle strings under the "opcua." prefix, adding it once when absent, so "title" looks
 * up "opcua.title".
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.BundleUtil

fun i18n(key: String): String {
    return if (key.startsWith("opcua.")) {
        BundleUtil.get().getStringLenient(key)
    } else {
        i18n("opcua.$key")
    }
}
