/*
 * Opens a standalone 600×500 window, centred on the given parent, whose entire content pane is an
 * ImageBrowser; closing the window disposes it.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Frame;

import javax.swing.JFrame;

public class ImageManager extends JFrame {
  
  ImageBrowser browser;
  
  /** Creates a new instance of ImageManager */
  public ImageManager(Frame parent) {
    super("Image Management");
    setIconImage(IconUtil.getIcon("photo_scenery", IconUtil.S_16).getImage());
    setSize(600, 500);
    CommonUI.centerComponent(this, parent);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    
    initComponents();
  }
  
  protected void initComponents() {
    // The browser is given this frame as its second argument, and getBrowser returns this same
    // instance.
    browser = new ImageBrowser(null, this);
    setContentPane(browser);
  }
  
  public ImageBrowser getBrowser() {
    return browser;
  }
}
