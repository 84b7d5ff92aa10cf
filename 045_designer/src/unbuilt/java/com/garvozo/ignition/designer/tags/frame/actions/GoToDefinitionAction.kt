/*
 * Declares a tag action labelled with the localized go-to-definition name, built from the frame's
 * designer context without an icon or property-change support.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.event.ActionEvent

class GoToDefinitionAction(frame: TagBrowserFrame) : TagAction(
    frame.context as DesignerContext,
    i18n("Actions.GoToDefinition.Name")
) {
    override fun actionPerformed(e: ActionEvent) {
    }
}
