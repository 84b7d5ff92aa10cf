/*
 * Shared header font: the look-and-feel's label font, made bold at 12 points.
 */
@file:JvmName("TagDialogHeaderKt")

package com.garvozo.ignition.designer.tags.editing.dialog

import java.awt.Font
import javax.swing.UIManager

val defaultFont: Font = UIManager.getDefaults().getFont("Label.font").deriveFont(Font.BOLD, 12f)
