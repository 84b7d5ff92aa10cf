/*
 * Builds SVG icons whose fill colors are rewritten before rendering. Each Creator factory picks a
 * mapper: either a map from integer RGB values to new values, or one color for every filled
 * element. Both mappers are built on applyToColorNodes, which passes each fill attribute and its
 * uppercased value along. Colors are compared and written as "#RRGGBB" strings from toHexString,
 * and a null target becomes "none".
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.SvgIconUtil

import java.awt.Color

import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.w3c.dom.svg.SVGDocument

import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

/**
 * This is the marker color that replacingDefaultWith swaps out, so only fills written exactly as
 * #D43CAE, in any case, get recolored.
 */
const val DEFAULT_REPLACE_COLOR = 0xD43CAE

val ICON_DEFAULT_COLOR = IgnitionLookAndFeel.Colors.IconDefault.rgb
val ICON_SELECTED_COLOR = Color.white.rgb
val ICON_DISABLED_COLOR = IgnitionLookAndFeel.Colors.DisabledForeground.rgb


/**
 * Keys and values become "#RRGGBB" strings once, up front. A fill matches only if its whole
 * uppercased value equals a key, so "#d43cae" matches 0xD43CAE but "#D4C" or a color name does
 * not.
 */
private fun individualColorMapping(colorMapping: Map<Int, Int?>): (SVGDocument) -> Unit = colorMapping
    .entries
    .associate { (replaceMe, with) ->
        replaceMe.toHexString() to with?.toHexString()
    }.let { hexReplacement ->
        applyToColorNodes { fillAttr, fillAttrHex ->
            if (fillAttrHex in hexReplacement) {
                fillAttr.nodeValue = fillAttrHex.replace(
                    fillAttrHex, //target
                    hexReplacement[fillAttrHex] ?: "none", //replacement
                    true
                )
            } // else leave the value alone.
        }
    }

/**
 * Every fill is overwritten whatever its value. The whole string is the target, so the result is
 * the replacement hex, or "none" when replaceWith is null.
 */
private fun replaceAllMapping(replaceWith: Int?): (SVGDocument) -> Unit = applyToColorNodes { fillAttr, fillAttrHex ->
    fillAttr.nodeValue = fillAttrHex.replace(
        fillAttrHex,
        replaceWith?.toHexString() ?: "none",
        false
    )
}

/**
 * Fetches all nodes with a fill attribute, converts their fill value to upper case, and calls [nodeModifier] with the
 * first argument being the [Node] for the fill attribute and the second being the string value of the fill, uppercased
 */
private fun applyToColorNodes(nodeModifier: (fillAttr: Node, fillValue: String) -> Unit): (SVGDocument) -> Unit = { doc ->
    val xpath = XPathFactory.newInstance().newXPath()
    val allNodes = xpath.evaluate("//*[@fill]", doc, XPathConstants.NODESET) as NodeList

    for (i in 0 until allNodes.length) {
        val fillAttr = allNodes.item(i).attributes.getNamedItem("fill")
        val fillAttrHex = fillAttr.nodeValue.uppercase()
        nodeModifier(fillAttr, fillAttrHex)
    }
}


/**
 * Drops the alpha byte so ARGB values format as six digits; for example, Color.white.rgb
 * 0xFFFFFFFF gives "#FFFFFF".
 */
fun Int.toHexString(): String = "#%06X".format(this and 0x00FFFFFF)

open class ColorMappedSvgIcon protected constructor(
    name: String,
    width: Int,
    height: Int,
    mapper: (SVGDocument) -> Unit = {},
) : SvgIconUtil.AbstractSvgIcon() {
    init {
        this.width = width
        this.height = height
        // The mapper edits the loaded document before createImage, so the image shows the new
        // fills. A resource that cannot be loaded skips both steps.
        SvgIconUtil.getDocument(SvgIconUtil::class.java, "images/svgicons/$name.svg")?.let { doc ->
            mapper(doc)
            createImage(doc)
        }
    }

    companion object Creator {
        @JvmOverloads
        fun replacing(
            name: String,
            colorMapping: Map<Int, Int?>,
            width: Int = 16,
            height: Int = 16,
        ) =
            ColorMappedSvgIcon(name, width, height, individualColorMapping(colorMapping))

        @JvmOverloads
        fun replacingDefaultWith(name: String, replaceWith: Int?, width: Int = 16, height: Int = 16) =
            replacing(name, mapOf(DEFAULT_REPLACE_COLOR to replaceWith), width, height)

        @JvmOverloads
        fun replacingAllWith(
            name: String,
            replaceWith: Int?,
            width: Int = 16,
            height: Int = 16,
        ) = ColorMappedSvgIcon(name, width, height, replaceAllMapping(replaceWith))
    }
}
