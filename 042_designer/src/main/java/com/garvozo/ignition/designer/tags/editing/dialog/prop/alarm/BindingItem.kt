package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.BundleUtil
import javax.swing.Icon

/**
 * A binding mode offered in the alarm property binding frame: its label comes from [key], shown
 * with [icon].
 */
abstract class BindingItem(val key: String) {
    abstract val icon: Icon

    /**
     * Looked up on every call, so the label follows the current locale.
     */
    override fun toString(): String = BundleUtil.i18n(key)
}
