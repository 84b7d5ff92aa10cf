/*
 * Shared icon for custom-editor buttons: the pencil vector icon padded by six pixels on its left.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.SpacerIcon
import java.awt.Insets
import javax.swing.Icon

private val actionInsets = Insets(0, 6, 0, 0)

internal val customEditorIcon: Icon = SpacerIcon(
    VectorIcons.get("tool-pencil"),
    actionInsets,
)
