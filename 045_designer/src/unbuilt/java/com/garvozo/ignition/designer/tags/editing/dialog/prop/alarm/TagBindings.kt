/*
 * Holds the last tag path produced by any binding panel, and the tag binding-mode item with its
 * icon.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.tags.model.TagPath
import javax.swing.Icon

internal var lastPathUsed: TagPath? = null

val tagItem: BindingItem = object : BindingItem("TagEditor.Alarming.PropertyBinding.Mode.Tag") {
    override val icon: Icon = VectorIcons.get("tag")
}
