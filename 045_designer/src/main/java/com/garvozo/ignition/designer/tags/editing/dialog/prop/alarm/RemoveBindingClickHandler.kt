package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

/**
 * Clears the binding mode of the panel, so that applying the frame removes the binding.
 */
internal class RemoveBindingClickHandler(
    private val panel: AlarmBindingSelectionPanel,
) : () -> Unit {
    override fun invoke() {
        // A null selection is the no-binding state.
        panel.setSelectedItem(null)
    }
}
