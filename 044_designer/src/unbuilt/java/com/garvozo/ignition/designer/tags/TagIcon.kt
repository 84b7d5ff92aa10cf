/*
 * Builds, once on first use, a shared registry from string keys to icons for tag tree nodes. Each
 * listed node type gets a plain SVG icon plus "-selected" and "-disabled" recolored variants,
 * aliases then copy entries already stored, and the warning, error and loading icons are added
 * directly. The modify function serves color-mapped variants from its own cache. Aliases must run
 * after the type icons are added, because they copy values already in the map.
 */
package com.garvozo.ignition.designer.tags

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.SvgIconUtil
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.ClientIconUtil
import com.garvozo.ignition.client.util.gui.SpacerIcon
import com.garvozo.ignition.client.util.gui.tree.TreeLoadingIcon
import com.garvozo.ignition.designer.gui.ColorMappedSvgIcon.Creator
import com.garvozo.ignition.designer.gui.ICON_DISABLED_COLOR
import com.garvozo.ignition.designer.gui.ICON_SELECTED_COLOR

import java.awt.Color

import javax.swing.Icon

object TagIcon : HashMap<String, Icon?>() {

    /**
     * Keyed by name and color together, so a null hex is its own cache entry, separate from any
     * color.
     */
    private val colorCache: MutableMap<Pair<String, Int?>, Icon> = mutableMapOf()

    val error get() = get("error")
    val loading get() = get("loading")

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
        ).forEach(::addTagIcon)

        // alias some other type names to existing icons
        sequenceOf(
            "expr" to "expression",
            "db" to "query",
            "property" to "node",
        ).forEach { (old, current) ->
            put(old, this[current])
            // Copies whatever the target key holds at this moment, for example "expr-selected"
            // receives the "expression-selected" icon, or null if that key is absent.
            put("$old-selected", this["$current-selected"])
            put("$old-disabled", this["$current-disabled"])
        }

        // Only the selected and disabled variants exist for this key; there is no plain entry.
        val udtInstanceColor = "udt-instance-color"
        put("$udtInstanceColor-selected", Creator.replacingAllWith("color-mapped/tag-udt-instance", ICON_SELECTED_COLOR))
        put("$udtInstanceColor-disabled", Creator.replacingAllWith("color-mapped/tag-udt-instance", ICON_DISABLED_COLOR))

        val warning = "warning"
        put(warning, VectorIcons[warning, IgnitionLookAndFeel.Colors.IconWarning])
        put("$warning-selected", VectorIcons[warning, Color.white])

        put("error", ClientIconUtil.getIcon("delete", ClientIconUtil.S_16))

        put("loading", TreeLoadingIcon())
    }

    /**
     * With null margins each icon is stored unwrapped; otherwise all three variants get the same
     * SpacerIcon margin.
     */
    private fun addTagIcon(nodeType: String, width: Int = 16, height: Int = 16, margins: Int? = null) {
        // Only the plain icon is loaded through the guarded helper, so it alone can end up stored
        // as null.
        getSvgSafe("tags/$nodeType", width, height).let {
            val icon: Icon? = margins?.let { m ->
                SpacerIcon(it, m)
            } ?: it
            put(nodeType, icon)
        }

        Creator.replacingAllWith("tags/$nodeType", ICON_SELECTED_COLOR, width, height).let {
            val icon: Icon = margins?.let { m ->
                SpacerIcon(it, m)
            } ?: it
            put("$nodeType-selected", icon)
        }

        Creator.replacingAllWith("tags/$nodeType", ICON_DISABLED_COLOR, width, height).let {
            val icon: Icon = margins?.let { m ->
                SpacerIcon(it, m)
            } ?: it
            put("$nodeType-disabled", icon)
        }
    }

    fun modify(name: String, hex: Int?): Icon? {
        val key = name to hex
        // The icon is built once per pair and then reused, so two calls with the same name and hex
        // return the same instance.
        if (!colorCache.containsKey(key)) {
            colorCache[key] = Creator.replacingDefaultWith("color-mapped/tag-$name", hex)
        }

        return colorCache[key]
    }

    private fun getSvgSafe(name: String, width: Int, height: Int): Icon? {
        return try {
            SvgIconUtil.getIcon(name, width, height)
        } catch (e: Exception) {
            // A load failure leaves a null entry instead of failing the registry's initialization.
            null
        }
    }
}
