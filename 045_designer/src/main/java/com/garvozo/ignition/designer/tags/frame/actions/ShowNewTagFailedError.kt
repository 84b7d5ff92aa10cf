package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil

/**
 * Tells the user that the new tag could not be created where it was asked for.
 */
internal object ShowNewTagFailedError : () -> Unit {
    override fun invoke() {
        // The text comes from the resource bundle key, so it follows the bundle's locale.
        ErrorUtil.showError(BundleUtil.i18n("Designer.Messages.NewTag.Failed"))
    }
}
