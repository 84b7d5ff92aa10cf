package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound reference to updateOptions as Closure3; the receiver must be a SearchFiltersPanel
 * instance.
 */
internal class SearchFiltersPanelClosure4(receiver: Any) : FunctionReferenceImpl(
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
