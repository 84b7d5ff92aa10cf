/*
 * Menu action, labeled from the resource bundle and shown with a refresh icon, that refreshes the
 * tag browser frame when performed.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil
import java.awt.event.ActionEvent
import javax.swing.AbstractAction

private class RefreshAction(val frame: TagBrowserFrame) :
    AbstractAction(BundleUtil.i18n("Actions.RefreshTagProviders.Name"), VectorIcons["refresh"]) {
    override fun actionPerformed(e: ActionEvent?) {
        frame.refresh()
    }
}
