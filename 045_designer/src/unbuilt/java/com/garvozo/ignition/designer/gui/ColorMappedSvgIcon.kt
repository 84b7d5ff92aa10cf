/*
 * Builds an SVG icon, 16×16 unless sized otherwise, whose fill colors are rewritten before it is
 * rendered. The companion factories choose a document mapper: a per-color table, the default color
 * only, or every fill. The init block then loads the named SVG, applies that mapper and renders
 * the result.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.icons.SvgIconUtil
import com.garvozo.ignition.client.icons.SvgIconUtil.AbstractSvgIcon
import org.w3c.dom.svg.SVGDocument

open class ColorMappedSvgIcon protected constructor(
    name: String,
    width: Int,
    height: Int,
    mapper: (SVGDocument) -> Unit = {}
) : AbstractSvgIcon() {

    companion object Creator {
        @JvmOverloads
        fun replacing(name: String, colorMapping: Map<Int, Int?>, width: Int = 16, height: Int = 16): ColorMappedSvgIcon {
            return ColorMappedSvgIcon(name, width, height, individualColorMapping(colorMapping))
        }

        @JvmOverloads
        fun replacingDefaultWith(name: String, replaceWith: Int?, width: Int = 16, height: Int = 16): ColorMappedSvgIcon {
            // Only fills equal to DEFAULT_REPLACE_COLOR change, and a null replaceWith turns them
            // into "none".
            return replacing(name, mapOf(DEFAULT_REPLACE_COLOR to replaceWith), width, height)
        }

        @JvmOverloads
        fun replacingAllWith(name: String, replaceWith: Int?, width: Int = 16, height: Int = 16): ColorMappedSvgIcon {
            return ColorMappedSvgIcon(name, width, height, replaceAllMapping(replaceWith))
        }
    }

    init {
        this.width = width
        this.height = height
        // The safe call skips both mapping and image creation when the resource is not found. The
        // mapper runs before createImage, so the recolored document is what gets rendered.
        SvgIconUtil.getDocument(
            SvgIconUtil::class.java,
            "images/svgicons/$name.svg"
        )?.apply {
            mapper(this)
            createImage(this)
        }
    }
}
