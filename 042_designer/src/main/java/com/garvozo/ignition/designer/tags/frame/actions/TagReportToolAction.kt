package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.frame.tagreporttool.ClientTagQueryRunner
import com.garvozo.ignition.designer.tags.frame.tagreporttool.TagReportToolDialog

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

/**
 * Menu or toolbar action that opens the tag report tool for the provider currently selected in the
 * tag browser.
 */
class TagReportToolAction(
    private val frame: TagBrowserFrame
) : AbstractAction(
    BundleUtil.i18n("TagReportToolDialog.Title"),
    VectorIcons.get("tag-report-tool")
) {

    // The client provider is never eligible for the report tool.
    private val validatedProviders: MutableMap<String, Boolean> = mutableMapOf("client" to false)

    /**
     * Does nothing when no provider is selected at the time of the click.
     */
    override fun actionPerformed(e: ActionEvent?) {

        val selectedProvider = frame.getSelectedProvider()

        if (selectedProvider != null) {
            // isEnabled already requires a selected provider, but the selection can change before
            // the click, so it is checked again here.
            TagReportToolDialog.show(frame.context, selectedProvider)
        }
    }

    override fun isEnabled(): Boolean {

        // Enabled only when a provider is selected and it passes validation.

        val selectedProvider = frame.getSelectedProvider() ?: return false

        // The validatedProviders map caches the validation result per provider,
        // so the check isn't repeated every time isEnabled gets called.

        val result = validatedProviders.getOrPut(selectedProvider) {

            // Runs only on the first check of a provider; the result is kept for the life of this
            // action, so later changes to a provider are not seen.
            val tagManager = frame.context.tagManager

            ClientTagQueryRunner.validateProvider(tagManager, selectedProvider)
        }

        return result

    }


}
