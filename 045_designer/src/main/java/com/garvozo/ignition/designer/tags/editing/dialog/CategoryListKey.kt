package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.i18n.LocalizedString

/**
 * A lightweight class for creating unique identifiers for
 * category map keys, compared by their long localization key
 */
class CategoryListKey(private val localizedKey: LocalizedString) {

    /**
     * For example, "alarms" becomes "tags.editing.category.alarms", and its simpleKey returns
     * "alarms".
     */
    constructor(simpleKey: String) : this(LocalizedString("tags.editing.category.$simpleKey"))

    val simpleKey: String
        get() = longKey.substringAfterLast(".")

    val longKey: String
        get() = localizedKey.key

    /**
     * Equality and hashing use only the long key, so two keys built from the short and long forms
     * of the same category are equal map keys.
     */
    override fun equals(other: Any?): Boolean =
        other is CategoryListKey && other.longKey == this.longKey

    override fun hashCode(): Int =
        this.longKey.hashCode()

    override fun toString(): String = localizedKey.toString()

}

/**
 * The "All" entry of the category list, showing every property.
 */
val allSelection = CategoryListKey("all")

/**
 * The "Custom" entry of the category list, showing the custom properties.
 */
val customSelection = CategoryListKey("custom")
