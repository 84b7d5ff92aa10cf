/*
 * Joins the receiver and name with a dot. A null receiver returns the name alone.
 */
@file:JvmName("UtilsKt")

package com.garvozo.ignition.designer.gui.tools

fun String?.qualify(name: String): String = if (this == null) {
    name
} else {
    "$this.$name"
}
