/*
 * A checkbox that draws its state as a small coloured dot instead of a tick box. It uses one
 * colour when selected, meaning overridden, another when not selected, and a darker one while
 * pressed; the icons are static and built once for all instances.
 */
package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.swing.JCheckBox;

public class OverrideControl extends JCheckBox {

  public static final ShapeIcon OVERRIDE_ICON;
  public static final ShapeIcon NON_OVERRIDE_ICON;
  public static final ShapeIcon NON_OVERRIDE_ICON_SELECTED;
  public static final ShapeIcon OVERRIDE_ICON_PRESSED;

  static {
    // All four icons share this one 8-by-8 circle and differ only in fill colour.
    Shape circle = new Ellipse2D.Double(0, 0, 8, 8);
    OVERRIDE_ICON = new ShapeIcon(circle, new Color(0x74E24B), 8, 8);
    NON_OVERRIDE_ICON = new ShapeIcon(circle, IgnitionLookAndFeel.Colors.Base700, 8, 8);
    NON_OVERRIDE_ICON_SELECTED = new ShapeIcon(circle, IgnitionLookAndFeel.Colors.Base100, 8, 8);
    OVERRIDE_ICON_PRESSED = new ShapeIcon(circle, IgnitionLookAndFeel.Colors.Base800, 8, 8);
  }

  public OverrideControl() {
    setToolTipText(BundleUtil.get().getStringLenient("TagEditor.OverrideControl.Tooltip"));
    setSelectedIcon(OVERRIDE_ICON);
    setIcon(NON_OVERRIDE_ICON);
    setPressedIcon(OVERRIDE_ICON_PRESSED);
  }
}
