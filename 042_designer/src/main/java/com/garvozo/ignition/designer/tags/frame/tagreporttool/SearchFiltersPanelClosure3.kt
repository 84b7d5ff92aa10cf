package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SearchFiltersPanel.updateOptions; the receiver must be a SearchFiltersPanel
 * or invoke throws ClassCastException.
 */
internal class SearchFiltersPanelClosure3(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SearchFiltersPanel::class.java,
    "updateOptions",
    "updateOptions()V",
    0
), Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as com.garvozo.ignition.designer.tags.frame.tagreporttool.SearchFiltersPanel).updateOptions()

    }


}
