/*
 * Border shorthands: sides default to zero, colours to the look and feel's border colour, and plus
 * nests borders.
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
): Border {
    return BorderFactory.createMatteBorder(top, left, bottom, right, color)
}

fun lineBorder(color: Color = IgnitionLookAndFeel.Colors.Border): Border = BorderFactory.createLineBorder(color)

/**
 * emptyBorder(5) gives 5 pixels on every side.
 */
fun emptyBorder(margins: Int): Border = emptyBorder(margins, margins, margins, margins)

fun emptyBorder(
    top: Int = 0,
    left: Int = 0,
    bottom: Int = 0,
    right: Int = 0
): Border {
    return BorderFactory.createEmptyBorder(top, left, bottom, right)
}

/**
 * The receiver stays outside, so lineBorder() + emptyBorder(4) pads 4 pixels inside the line.
 */
operator fun Border.plus(inner: Border): Border {
    return BorderFactory.createCompoundBorder(this, inner)
}
