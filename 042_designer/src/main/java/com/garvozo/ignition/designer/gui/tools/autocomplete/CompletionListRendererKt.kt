/*
 * Strips package and nested-class prefixes: "java.util.Map$Entry" becomes "Entry".
 */
@file:JvmName("CompletionListRendererKt")

package com.garvozo.ignition.designer.gui.tools.autocomplete

fun String.simpleName() = this.substringAfterLast('.').substringAfterLast('$')
