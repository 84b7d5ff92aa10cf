package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.BundleUtil

/**
 * Shorthand to gen the correct lang key from the short-form
 * */
fun i18n(key: String): String =
    if (key.startsWith("opcua."))
        /**
         * Keys already carrying the prefix are looked up as given; others get it prepended once,
         * e.g. "foo" becomes "opcua.foo".
         */
        BundleUtil.get().getStringLenient(key)
    else
        i18n("opcua.$key")
