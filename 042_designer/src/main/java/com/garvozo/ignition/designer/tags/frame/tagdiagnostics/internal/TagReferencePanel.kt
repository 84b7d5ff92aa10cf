/*
 * Contract for a tag reference tab: notified when selected, and holds a raw-details toggle.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

interface TagReferencePanel {
    fun onTabSelected()

    var showRawDetails: Boolean
}
