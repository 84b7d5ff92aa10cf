package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.ext.lineBorder

import javax.swing.border.Border

/**
 * Shared border drawn in the look-and-feel warning icon color, built once for every renderer.
 */
internal val warningBorder: Border = lineBorder(IgnitionLookAndFeel.Colors.IconWarning)
