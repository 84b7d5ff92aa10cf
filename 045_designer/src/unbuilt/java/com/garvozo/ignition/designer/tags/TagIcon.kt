/*
 * Builds a shared name-to-icon map once, when the object is first used: every base tag type gets a
 * plain, a -selected and a -disabled entry, aliases reuse those entries, and a few fixed keys
 * cover colored UDT instances, warnings, errors and loading. TagIcons composes keys such as
 * memory-selected and reads them here, while modify produces recolored icons on demand and caches
 * them by name and color.
 */
package com.garvozo.ignition.designer.tags

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.SvgIconUtil
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.ClientIconUtil
import com.garvozo.ignition.client.util.gui.SpacerIcon
import com.garvozo.ignition.client.util.gui.tree.TreeLoadingIcon
import com.garvozo.ignition.designer.gui.ColorMappedSvgIcon
import com.garvozo.ignition.designer.gui.ICON_DISABLED_COLOR
import com.garvozo.ignition.designer.gui.ICON_SELECTED_COLOR
import java.awt.Color
import java.util.HashMap
import javax.swing.Icon

object TagIcon: HashMap<String, Icon?>() {
    /**
     * Keyed by icon name and color value, and a null color forms its own key.
     */
    private val colorCache: MutableMap<Pair<String, Int?>, Icon> = mutableMapOf()

    /**
     * Base icons must be added before the aliases below, because the alias loop copies whatever
     * the base keys already hold.
     */
    init {
        sequenceOf(
            "client",
            "derived",
            "expression",
            "generic",
            "memory",
            "opc",
            "query",
            "reference",
            "udt",
            "udt-instance",
            "folder",
            "folder-open",
            "inherited",
            "overridden",
            "node",
        ).forEach { s: String ->
            addTagIcon(s)
        }

        // Aliases that share the icons of another node type
        sequenceOf(
            "expr" to "expression",
            "db" to "query",
            "property" to "node",
        ).forEach { (old: String, new: String) ->
            put(old, this[new])
            // For example, db-selected ends up holding the same icon object as query-selected.
            put("$old-selected", this["$new-selected"])
            put("$old-disabled", this["$new-disabled"])
        }

        // These two keys exist only for udt-instance, and TagIcons asks for them when a colored
        // instance is selected or disabled.
        put(
            "udt-instance-color-selected",
            ColorMappedSvgIcon.Creator.replacingAllWith(
                path = "color-mapped/tag-udt-instance",
                replacementColor = ICON_SELECTED_COLOR,
            ),
        )
        put(
            "udt-instance-color-disabled",
            ColorMappedSvgIcon.Creator.replacingAllWith(
                path = "color-mapped/tag-udt-instance",
                replacementColor = ICON_DISABLED_COLOR,
            ),
        )
        put("warning", VectorIcons.get("warning", IgnitionLookAndFeel.Colors.IconWarning))
        put("warning-selected", VectorIcons.get("warning", Color.white))
        put("error", ClientIconUtil.getIcon("delete", ClientIconUtil.S_16))
        put("loading", TreeLoadingIcon())
    }

    val error: Icon? get() = this["error"]
    val loading: Icon? get() = this["loading"]

    /**
     * Any exception while loading yields null, so a missing SVG stores a null entry instead of
     * aborting initialization.
     */
    private fun getSvgSafe(name: String, width: Int, height: Int): Icon? {
        return try {
            SvgIconUtil.getIcon(name, width, height)
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * Every call here uses the 16x16 default with no margins, so no SpacerIcon wrapping happens,
     * and the selected and disabled variants recolor the same tags/ SVG.
     */
    private fun addTagIcon(nodeType: String, width: Int = 16, height: Int = 16, margins: Int? = null) {
        put(nodeType, getSvgSafe("tags/$nodeType", width, height).let { icon ->
            margins?.let { SpacerIcon(icon, it) } ?: icon
        })

        put("$nodeType-selected",
            ColorMappedSvgIcon.Creator.replacingAllWith(
                path = "tags/$nodeType",
                replacementColor = ICON_SELECTED_COLOR,
                width, height,
            ).let { icon ->
                margins?.let { SpacerIcon(icon, it) } ?: icon
            },
        )

        put("$nodeType-disabled",
            ColorMappedSvgIcon.Creator.replacingAllWith(
                path = "tags/$nodeType",
                replacementColor = ICON_DISABLED_COLOR,
                width, height,
            ).let { icon ->
                margins?.let { SpacerIcon(icon, it) } ?: icon
            },
        )
    }

    /**
     * Builds the icon only on the first request for a name and color pair, then returns the cached
     * instance, so the name memory looks up color-mapped/tag-memory.
     */
    fun modify(name: String, hex: Int?): Icon? {
        val key = name to hex
        if (!colorCache.containsKey(key)) {
            colorCache.put(
                key,
                ColorMappedSvgIcon.Creator.replacingDefaultWith(
                    path = "color-mapped/tag-$name",
                    replacementColor = hex,
                ),
            )
        }
        return colorCache[key]
    }
}
