/*
 * Defines the tag binding mode item with its tag icon, plus the last bound path shared by every
 * tag binding panel.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.tags.model.TagPath

import javax.swing.Icon

internal var lastPathUsed: TagPath? = null

internal val tagItem = object : BindingItem("TagEditor.Alarming.PropertyBinding.Mode.Tag") {
    override val icon: Icon = VectorIcons.get("tag")
}
