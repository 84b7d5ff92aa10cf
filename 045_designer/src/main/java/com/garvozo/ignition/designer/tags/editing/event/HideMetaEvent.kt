/*
 * Bit-flag event naming which meta panels to hide. Each preset sets one bit, and `and` combines
 * presets by OR-ing their bits, so docs and description gives 3. The companion tests only the docs
 * and description bits.
 */
package com.garvozo.ignition.designer.tags.editing.event

class HideMetaEvent private constructor(val panels: Int) : TagEditorEvent() {
    infix fun and(that: HideMetaEvent): HideMetaEvent = HideMetaEvent(panels or that.panels)

    companion object Panel {
        private const val DOCS = 1
        val docs = HideMetaEvent(DOCS)

        private const val DESC = 2
        val description = HideMetaEvent(DESC)

        private const val DIAGNOSTICS = 4
        val diagnostics = HideMetaEvent(DIAGNOSTICS)

        fun isDocumentation(event: TagEditorEvent): Boolean =
            event is HideMetaEvent && (event.panels and DOCS) > 0

        fun isDescription(event: TagEditorEvent): Boolean =
            event is HideMetaEvent && (event.panels and DESC) > 0
    }
}
