package com.garvozo.ignition.designer.gui.tools

import kotlin.jvm.internal.PropertyReference0Impl

internal class ExtensionFunctionPanelToolbarClosure2(receiver: Any?) : PropertyReference0Impl(receiver, PythonTextArea::class.java, "toolbar", "getToolbar()Lcom/garvozo/ignition/client/util/gui/VerticalToolbar;", 0) {
    /**
     * Reads toolbar from the bound receiver; throws if the receiver is not a PythonTextArea.
     */
    override fun get(): Any? = (this.receiver as PythonTextArea).toolbar
}
