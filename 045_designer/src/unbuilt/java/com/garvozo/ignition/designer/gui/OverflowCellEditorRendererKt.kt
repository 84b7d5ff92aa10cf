/*
 * Defines the text-area icon for the overflow button, scaled to 14, and a copy recolored for
 * selected cells.
 */
@file:JvmName("OverflowCellEditorRendererKt")

package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import javax.swing.Icon

internal val TEXT_OVERFLOW_ICON: Icon = VectorIcons.get("textarea").scaleToSize(14)
internal val TEXT_OVERFLOW_ICON_SEL: Icon =
    VectorIcons.get("textarea").scaleToSize(14).setColor(IgnitionLookAndFeel.Colors.Base000)
