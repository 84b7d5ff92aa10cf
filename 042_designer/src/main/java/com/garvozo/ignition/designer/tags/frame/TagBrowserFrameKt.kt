package com.garvozo.ignition.designer.tags.frame

/**
 * These are provider source names, matched against the keys of providerProps.
 */
const val SYSTEM_PROVIDER = "system"
const val CLIENT_PROVIDER = "client"

/**
 * Calling this before initialize throws, because toolbar is lateinit.
 */
val TagBrowserFrame.selectedProvider: String?
    get() = toolbar.selectedProvider()

val TagBrowserFrame.selectedPanel: TreeTablePanel
    get() = tabbedPanel.tabs.selectedPanel

/**
 * Function forms of [selectedProvider] and [selectedPanel], for callers that ask the frame for them.
 */
@JvmName("selectedProviderOf")
fun TagBrowserFrame.getSelectedProvider(): String? = selectedProvider

@JvmName("selectedPanelOf")
fun TagBrowserFrame.getSelectedPanel(): TreeTablePanel = selectedPanel
