/*
 * Swing action that reloads the frame's tag providers and refreshes its panels; passing an empty
 * list asks for no paths to be expanded.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil
import java.awt.event.ActionEvent
import javax.swing.AbstractAction

internal class RefreshAction(val frame: TagBrowserFrame) :
    AbstractAction(BundleUtil.i18n("Actions.RefreshTagProviders.Name"), VectorIcons.get("refresh")) {
    override fun actionPerformed(e: ActionEvent?) {
        frame.refresh(emptyList())
    }
}
