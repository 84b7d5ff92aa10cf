/*
 * Declares a tag browser action with a localized name whose handler does nothing when it is
 * triggered; the frame supplies only its context.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.event.ActionEvent

@Suppress("UNUSED_PARAMETER")
class GoToDefinitionAction(frame: TagBrowserFrame) : TagAction(
    frame.context,
    BundleUtil.i18n("Actions.GoToDefinition.Name"),
) {
    override fun actionPerformed(e: ActionEvent) {
        // No action is performed.
    }
}
