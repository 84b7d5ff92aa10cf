/*
 * Shows a CustomPropertyEditor in a tag property edit frame: init titles the frame, initializes
 * the editor with the controller and property before laying it out, and apply delegates to the
 * editor's commit.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor
import com.garvozo.ignition.designer.tags.editing.TagEditController

class CustomEditFrame<T : PropertyConfigurationController>(
    val editor: CustomPropertyEditor<T>,
    val context: PropContext<T>,
    onApply: Runnable?,
) : TagPropEditFrame(context.prop, onApply) {

    init {
        val controller = context.controller
        if (controller is TagEditController) {
            val tagPath = getTagPathFrameTitle(controller)
            val propName = (prop as? DescriptiveProperty)?.displayName ?: prop.name
            val titlePath = "$tagPath > $propName"

            // With a title key the path becomes i18n's argument; without one the raw path is the
            // title.
            title = editor.frameTitleKey?.let { i18n(it, titlePath) } ?: titlePath
        }
        editor.initialize(context.controller, prop)

        content.add(jPanel("ins 16, fill") { add(editor, "push, grow") }, "push, grow")
    }

    /**
     * The commit result decides whether onApply runs; the frame is disposed either way.
     */
    override fun doApply(): Boolean = editor.commit(context.controller, context.prop)
}
