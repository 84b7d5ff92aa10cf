/*
 * Offers a tag browser action that asks the tag manager to create an OPC session on the current
 * provider, then opens the tag creator with that session. It is enabled only when the provider's
 * path is neither the system nor the client one.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.SvgIconUtil
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TagCreatorUtil.Modify.CreateOpcSession
import com.garvozo.ignition.common.TagCreatorUtil.SessionInfo
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.opc.OpcBrowseStrategy

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import java.util.concurrent.TimeUnit

/**
 * Creates an OPC session for the current provider and opens the tag creator with it.
 */
class BrowseDevicesAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        frame.context as DesignerContext,
        BundleUtil.i18n("Actions.BrowseDevices.Name"),
        SvgIconUtil.getIcon("plc"),
        support
    ) {
    /**
     * The node argument is ignored, so enablement follows only the provider node.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return !providerNode?.tagPath.isSystem && !providerNode?.tagPath.isClient
    }

    override fun actionPerformed(e: ActionEvent?) {
        // A missing provider node sends an empty provider name. The call waits up to 60 seconds
        // for the request's result before building the session.
        with(frame.context.tagManager.creatorModify(providerNode?.name ?: "", "", CreateOpcSession.toConfig())) {
            val session = SessionInfo.create(get(60, TimeUnit.SECONDS))
            // The factory receives its session through its argument rather than capturing the
            // local one.
            frame.openTagCreator({ OpcBrowseStrategy(session = it) }, session)
        }
    }

    /**
     * Keeps the constructor argument so the methods above can reach the frame.
     */
    val frame = frame
}
