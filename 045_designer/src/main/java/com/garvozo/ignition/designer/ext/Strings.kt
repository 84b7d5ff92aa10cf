package com.garvozo.ignition.designer.ext

import com.garvozo.ignition.common.BundleUtil

inline val String.i18n get() = BundleUtil.i18n(this)

/**
 * The args fill the placeholders in the bundle text looked up by this key.
 */
fun String.i18n(vararg args: Any) = BundleUtil.i18n(this, *args)

/**
 * The bundle text of [key], for callers that read the [i18n] property in its getter form.
 */
@JvmName("i18nOf")
fun getI18n(key: String) = BundleUtil.i18n(key)

/**
 * The bundle text of [key], with [args] filling its placeholders; the function form of [String.i18n].
 */
@JvmName("i18nWith")
fun i18n(key: String, vararg args: Any?) = BundleUtil.i18n(key, *args)
