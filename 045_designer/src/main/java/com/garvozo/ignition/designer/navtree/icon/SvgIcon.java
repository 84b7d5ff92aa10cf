/*
 * Builds an SVG icon from a resource path looked up relative to this class, either at its natural
 * size or at a given width and height.
 */
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.client.icons.SvgIconUtil;

public class SvgIcon extends SvgIconUtil.SvgIcon {

    public SvgIcon(String path) {
        super(SvgIconUtil.getDocument(SvgIcon.class, path));
    }

    public SvgIcon(String path, int width, int height) {
        super(SvgIconUtil.getDocument(SvgIcon.class, path), width, height);
    }

}
