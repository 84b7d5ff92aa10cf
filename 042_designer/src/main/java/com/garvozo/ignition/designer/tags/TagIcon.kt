/*
 * Keeps a shared map from string keys to tag icons, filled once when the object is first used.
 * Most node types get three entries: the plain key, "-selected" and "-disabled". Aliases reuse
 * those entries, and a few keys such as "warning" and "loading" are added by hand. Icons
 * recoloured with modify are cached in a separate map.
 */
package com.garvozo.ignition.designer.tags

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.SvgIconUtil
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.SpacerIcon
import com.garvozo.ignition.client.util.gui.tree.TreeLoadingIcon
import com.garvozo.ignition.designer.gui.ColorMappedSvgIcon
import com.garvozo.ignition.designer.gui.ICON_DISABLED_COLOR
import com.garvozo.ignition.designer.gui.ICON_SELECTED_COLOR
import java.awt.Color
import javax.swing.Icon

object TagIcon : HashMap<String, Icon?>() {

    /**
     * Holds the results of modify, keyed by icon name and colour. Only modify adds to it and
     * nothing here removes entries, so it grows with each distinct name/colour pair.
     */
    private val colorCache: MutableMap<Pair<String, Int?>, Icon?> = LinkedHashMap()

    init {
        // Each type gets three entries; for example, "opc" yields "opc", "opc-selected" and
        // "opc-disabled".
        arrayOf(
            "client", "derived", "expression", "generic", "memory", "opc", "query", "reference", "udt", "udt-instance",
            "folder", "folder-open", "inherited", "overridden", "node"
        ).asSequence().forEach { addTagIcon(it) }

        // Aliases that reuse the icons of another node type
        arrayOf(
            "expr" to "expression",
            "db" to "query",
            "property" to "node"
        ).asSequence().forEach {
            // This works only after the first loop, because get reads entries already stored; "db"
            // receives the very same Icon objects as "query", and a missing target puts null.
            put(it.first, get(it.second))
            put("${it.first}-selected", get("${it.second}-selected"))
            put("${it.first}-disabled", get("${it.second}-disabled"))
        }

        val udtInstanceColorKey = "udt-instance-color"
        put("$udtInstanceColorKey-selected", ColorMappedSvgIcon.replacingAllWith("color-mapped/tag-udt-instance", ICON_SELECTED_COLOR))
        put("$udtInstanceColorKey-disabled", ColorMappedSvgIcon.replacingAllWith("color-mapped/tag-udt-instance", ICON_DISABLED_COLOR))

        val treeUdtInstances = "tree-udt-instances"
        put(treeUdtInstances, VectorIcons.get(treeUdtInstances))
        put("$treeUdtInstances-selected", VectorIcons.get(treeUdtInstances, Color(ICON_SELECTED_COLOR)))
        put("$treeUdtInstances-disabled", VectorIcons.get(treeUdtInstances, Color(ICON_DISABLED_COLOR)))

        val warningKey = "warning"
        put(warningKey, VectorIcons.get(warningKey, IgnitionLookAndFeel.Colors.IconWarning))
        put("$warningKey-selected", VectorIcons.get(warningKey, Color.white))

        val alarmMetricsKey = "alarm-metrics"
        put(alarmMetricsKey, VectorIcons.get(alarmMetricsKey))
        put("$alarmMetricsKey-selected", VectorIcons.get(alarmMetricsKey, Color.white))

        put("error", VectorIcons.get("status-error", IgnitionLookAndFeel.Colors.IconNegative))
        put("loading", TreeLoadingIcon())
    }

    /**
     * Both getters look up the map on each call, so a later put under "error" or "loading" changes
     * what they return.
     */
    val error: Icon? get() = this["error"]
    val loading: Icon? get() = this["loading"]

    /**
     * Width and height default to 16, and a null margins stores the icons unwrapped. Only the
     * plain variant goes through getSvgSafe, so a failed load stores null for it, while the
     * selected and disabled variants are built directly with no catch.
     */
    private fun addTagIcon(nodeType: String, width: Int = 16, height: Int = 16, margins: Int? = null) {
        val normalIcon = getSvgSafe("tags/$nodeType", width, height)
        this[nodeType] = if (margins != null) SpacerIcon(normalIcon, margins) else normalIcon

        this["$nodeType-selected"] = if (margins != null)
            SpacerIcon(
                ColorMappedSvgIcon.replacingAllWith(
                    "tags/$nodeType",
                    ICON_SELECTED_COLOR,
                    width,
                    height
                ), margins
            ) else
            ColorMappedSvgIcon.replacingAllWith("tags/$nodeType", ICON_SELECTED_COLOR, width, height)

        this["$nodeType-disabled"] = if (margins != null)
            SpacerIcon(
                ColorMappedSvgIcon.replacingAllWith(
                    "tags/$nodeType",
                    ICON_DISABLED_COLOR,
                    width,
                    height
                ), margins
            ) else
            ColorMappedSvgIcon.replacingAllWith("tags/$nodeType", ICON_DISABLED_COLOR, width, height)
    }

    /**
     * On a cache miss, the elvis branch runs the lambda, which builds a default-colour replacement
     * from "color-mapped/tag-$name" and stores it. The lookup below then reads the cache, so
     * modify("opc", 0xFF0000) builds once and returns the same icon on later calls. A cached null
     * is also returned without a rebuild.
     */
    fun modify(name: String, hex: Int?): Icon? =
        (name to hex).let { pair ->
            pair.takeIf { colorCache.containsKey(it) } ?: {
                colorCache[pair] = ColorMappedSvgIcon.replacingDefaultWith("color-mapped/tag-$name", hex)
                pair
            }.invoke()

            colorCache[pair]
        }

    /**
     * Any Exception thrown while loading the SVG becomes a null icon.
     */
    private fun getSvgSafe(name: String, width: Int, height: Int) =
        try {
            SvgIconUtil.getIcon(name, width, height)
        } catch (ex: Exception) {
            null
        }
}
