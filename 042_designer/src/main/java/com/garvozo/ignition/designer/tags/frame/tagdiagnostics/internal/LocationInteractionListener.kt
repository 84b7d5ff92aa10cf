/*
 * Lets users act on a tag reference location in the diagnostics view. A double-click, the space
 * key, or a context-menu entry locates it; the menu can also copy it as JSON. The host supplies
 * the location through locationSupplier: mouse events pass the clicked point, key events pass
 * null. A null result means nothing happens. Locating goes to the script workspace, the owning
 * designer module, or the tag system hook, depending on the project and resource type.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.ClipboardUtil
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.script.ScriptConfig
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.designer.IgnitionDesigner
import com.garvozo.ignition.designer.location.Locatable
import com.garvozo.ignition.designer.location.Location
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.scripteditor.GatewayEventScriptType
import java.awt.Component
import java.awt.EventQueue
import java.awt.Point
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseEvent
import javax.swing.JPopupMenu

class LocationInteractionListener(
    private val context: DesignerContext,
    private val locationSupplier: (Point?) -> TagReferenceLocation?,
) : CommonMouseAdapter(),
    KeyListener {

    override fun onClick(
        event: MouseEvent,
        point: Point,
        modifiers: Int,
    ) {
        // Any click count of two or more locates, so a triple click locates again.
        if (event.clickCount >= 2) {
            locationSupplier(point)?.also { locate(context, Location(it)) }
        }
    }

    override fun onPopupTrigger(
        event: MouseEvent,
        point: Point,
        modifiers: Int,
    ) {
        locationSupplier(point)?.let { tagReferenceLocation ->
            val location = Location(tagReferenceLocation)
            // The renderer decides which menu entries apply. Locate and select-tag appear only for
            // locatable locations, and select-tag only when the location is also a tag. Copy is
            // always offered.
            val renderer = LocationRendererImpl.getRenderer(location, context.impl)

            JPopupMenu().apply {
                if (renderer.isLocatable) {
                    if (renderer.isTag) {
                        add(TagSystemHook.selectTagAction(location))
                    }

                    add(
                        BaseAction.create("TagDiagnostics.Action.Locate", null) {
                            locate(context, location)
                        },
                    )
                }

                add(
                    BaseAction.create(
                        "Actions.Copy",
                        VectorIcons.get("copy"),
                    ) {
                        ClipboardUtil.doCopyTransferableToClipboard(
                            StringSelection(gson.toJson(location.toJson())),
                        )
                    },
                )

                // The point is taken as relative to the component that raised the event, so the
                // menu opens where the user clicked.
                show(event.source as Component, point.x, point.y)
            }
        }
    }

    override fun keyPressed(e: KeyEvent) {
        // Only key presses act; typed and released events are ignored.
        if (e.keyCode == KeyEvent.VK_SPACE) {
            locationSupplier(null)?.also { locate(context, Location(it)) }
        }
    }

    override fun keyTyped(e: KeyEvent?) = Unit

    override fun keyReleased(e: KeyEvent?) = Unit

    private fun locate(
        context: DesignerContext,
        location: Location,
    ) {
        // Locations in the open project are navigated directly. Any failure from the workspace or
        // module is caught and shown in an error dialog instead of propagating into the event
        // handler.
        if (location.resourceId().resourceCollectionName == context.projectName) {
            try {
                val designerGui = context.impl.frame

                // Script resources are located through the script workspace
                when (location.resourceType) {
                    ScriptConfig.RESOURCE_TYPE,
                    in GatewayEventScriptType.BY_RESOURCE_TYPE.keys,
                    -> locateScriptWorkspace(designerGui, location)

                    else ->
                        Locatable.forward(
                            context.impl
                                .getModule(location.resourceType.moduleId()),
                            location,
                        )
                }
            } catch (e: Exception) {
                ErrorUtil.showError("Unexpected error trying to locate $location", e)
            }
        } else {
            // A location with no project and the tag-system resource type goes to the tag system
            // hook. Locations in other projects are ignored without feedback.
            if (location.resourceId().resourceCollectionName.isBlank() &&
                location.resourceId().resourceType == TagReferenceLocation.TAG_SYSTEM_RESOURCE_TYPE
            ) {
                TagSystemHook.locate(location)
            }
        }
    }

    private fun locateScriptWorkspace(
        designer: IgnitionDesigner,
        location: Location,
    ) {
        // The event-script view is opened first.
        designer.scriptWorkspace.showEventScripts()

        // Deferring the locate call lets events already queued, such as those posted while the
        // event-script view opened, run first.
        EventQueue.invokeLater {
            designer.scriptWorkspace.locate(location)
        }
    }
}
