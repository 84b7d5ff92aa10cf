/*
 * Chooses the tree icon for a tag node: the type, and for atomic tags the subtype, picks a base
 * name, a color attribute may swap in a recolored icon, and the selected and disabled flags add
 * key suffixes before the lookup in TagIcon. The two upper overloads unpack a descriptor or browse
 * info and delegate to the full one.
 */
package com.garvozo.ignition.designer.tags

import com.garvozo.ignition.common.tags.attribute.TagColorAttribute
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import javax.swing.Icon

object TagIcons {

@JvmStatic
fun getIconForType(type: TagTypeDescriptor): Icon? {
    return getIconForType(type.objectType, type.subId)
}

@JvmStatic
@JvmOverloads
fun getIconForType(
    tagType: TagObjectType,
    info: NodeBrowseInfo,
    selected: Boolean = false,
    expanded: Boolean = false,
    disabled: Boolean = false
): Icon? {
    return getIconForType(tagType, info.subTypeId, info.attributes, selected, expanded, disabled)
}

@JvmStatic
@JvmOverloads
fun getIconForType(
    tagType: TagObjectType,
    subtype: String? = null,
    attributes: Set<NodeAttribute>? = null,
    selected: Boolean = false,
    expanded: Boolean = false,
    disabled: Boolean = false,
): Icon? {
    val name = when (tagType) {
        TagObjectType.Folder -> if (expanded) "folder-open" else "folder"
        TagObjectType.AtomicTag -> subtype
        TagObjectType.UdtType -> "udt"
        TagObjectType.UdtInstance -> "udt-instance"
        TagObjectType.Property, TagObjectType.Node -> "property"
        else -> "generic"
    } ?: return null

    val colorAttribute = attributes?.filterIsInstance<TagColorAttribute>()?.firstOrNull()

    val modifiedName =
        when {
            colorAttribute == null -> name

            (selected || disabled) && name == "udt-instance" -> "$name-color"

            // An unselected, enabled colored tag skips the suffixed keys and gets a cached
            // recolored icon instead.
            !selected && !disabled -> return TagIcon.modify(name, colorAttribute.color)

            else -> name
        }

    // Selection wins over disabling, so a folder that is both selected and disabled resolves to
    // folder-selected.
    return TagIcon[selectedIf(modifiedName, selected).disabledIf(disabled)]
}

@JvmStatic
fun selectedIf(name: String, makeSelected: Boolean) = if (makeSelected) "$name-selected" else name

// Selected icons have no disabled variant
private fun String.disabledIf(makeDisabled: Boolean) = if (makeDisabled && !this.contains("-selected")) "$this-disabled" else this
}
