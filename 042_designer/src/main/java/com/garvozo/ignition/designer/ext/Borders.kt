/*
 * Builds Swing borders, with each side defaulting to zero and the color to the look-and-feel
 * border color, and adds a + operator that nests one border inside another.
 */
package com.garvozo.ignition.designer.ext

import com.garvozo.ignition.client.IgnitionLookAndFeel
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.border.Border

fun matteBorder(
    top: Int = 0,
    left: Int = 0,
    bottom: Int = 0,
    right: Int = 0,
    color: Color = IgnitionLookAndFeel.Colors.Border
): Border = BorderFactory.createMatteBorder(top, left, bottom, right, color)

fun lineBorder(color: Color = IgnitionLookAndFeel.Colors.Border): Border =
    BorderFactory.createLineBorder(color)

fun emptyBorder(margins: Int): Border = emptyBorder(margins, margins, margins, margins)
fun emptyBorder(top: Int = 0, left: Int = 0, bottom: Int = 0, right: Int = 0): Border =
    BorderFactory.createEmptyBorder(top, left, bottom, right)

/**
 * The receiver becomes the outer border, so a + b + c groups as (a + b) + c and draws c innermost.
 */
operator fun Border.plus(inner: Border): Border = BorderFactory.createCompoundBorder(this, inner)
