/*
 * Declares the docking key and provider-name constants, plus extension properties reading the
 * frame's selected provider and selected panel.
 */
@file:JvmName("TagBrowserFrameKt")

package com.garvozo.ignition.designer.tags.frame

const val DOCKING_KEY = "Tag Browser"

internal const val CLIENT_PROVIDER = "client"
internal const val SYSTEM_PROVIDER = "system"

val TagBrowserFrame.selectedProvider: String?
    get() = toolbar.selectedProvider()

val TagBrowserFrame.selectedPanel: TreeTablePanel
    get() = tabbedPanel.tabs.selectedPanel
