/*
 * Supplies icon color constants and the document mappers used by ColorMappedSvgIcon. Each mapper
 * comes from applyToColorNodes, which finds every element carrying a fill attribute and hands its
 * upper-cased value to a modifier. individualColorMapping rewrites only the fills listed in its
 * table, while replaceAllMapping rewrites every one. Colors are compared and written as #RRGGBB
 * strings produced by toHexString.
 */
@file:JvmName("ColorMappedSvgIconKt")

package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.IgnitionLookAndFeel
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.w3c.dom.svg.SVGDocument
import java.awt.Color
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

const val DEFAULT_REPLACE_COLOR = 0xd43cae

/**
 * default color matching IgnitionLookAndFeel.Colors.IconDefault
 * @see IgnitionLookAndFeel.Colors.IconDefault
 */
val ICON_DEFAULT_COLOR = IgnitionLookAndFeel.Colors.IconDefault.rgb

/**
 * selected icon color (white)
 */
val ICON_SELECTED_COLOR = Color.white.rgb

/**
 * default color matching IgnitionLookAndFeel.Colors.DisabledForeground
 * @see IgnitionLookAndFeel.Colors.DisabledForeground
 */
val ICON_DISABLED_COLOR = IgnitionLookAndFeel.Colors.DisabledForeground.rgb


/* Util methods for color mapping for svg icons */

internal fun individualColorMapping(colorMapping: Map<Int, Int?>): (SVGDocument) -> Unit {
    // Keys and values become upper-case #RRGGBB text so they match the upper-cased fill values.
    // Two keys that share the same low 24 bits collapse into one entry, and the later one wins.
    val hexMap = colorMapping.map {
        it.key.toHexString() to it.value?.toHexString()
    }.toMap()

    return applyToColorNodes { attr, value ->
        if (hexMap.containsKey(value)) {
            // The whole fill value is swapped for the mapped hex, or for "none" when the table
            // maps that color to null, which removes the fill.
            attr.nodeValue = value.replace(value, hexMap[value] ?: "none", true)
        }
    }
}

internal fun replaceAllMapping(replaceWith: Int?): (SVGDocument) -> Unit {

    return applyToColorNodes { attr, value ->
        attr.nodeValue = value.replace(value, replaceWith?.toHexString() ?: "none", false)
    }
}
/**
 * Extracts all nodes with the fill attribute for mutating color property values
 */
private fun applyToColorNodes(nodeModifier: (attr: Node, nodeValue: String) -> Unit): (SVGDocument?) -> Unit {

    return { doc ->
        val xpath = XPathFactory.newInstance().newXPath()

        val nodes = xpath.evaluate("//*[@fill]", doc, XPathConstants.NODESET) as NodeList
        for (i in 0 until nodes.length) {
            val attr = nodes.item(i).attributes.getNamedItem("fill")
            val value = attr.nodeValue.toUpperCase()
            nodeModifier(attr, value)
        }
    }
}

/**
 * Masks off alpha so only RGB is printed: Color.white.rgb is -1 (0xFFFFFFFF), and masking with
 * 0xFFFFFF leaves 0xFFFFFF, giving "#FFFFFF".
 */
fun Int.toHexString() = "#%06X".format(0xFFFFFF and this)
