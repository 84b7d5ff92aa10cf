/*
 * Opens a non-modal window, centred on the parent frame and disposed on close, that shows an
 * ImageBrowser with its folder set to null.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Frame;

import javax.swing.JFrame;

/**
 * Frame that hosts an image browser for managing the image repository.
 */
public class ImageManager extends JFrame {
	ImageBrowser browser;
		
	public ImageManager(Frame parent) {
		super("Image Management");
		setIconImage(IconUtil.getIcon("photo_scenery", IconUtil.S_16).getImage());
		setSize(450, 400);
		CommonUI.centerComponent(this, parent);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		initComponents();
	}

	protected void initComponents(){
		// The arguments are the reverse of ImageChooser, which passes itself first and null
		// second.
		browser = new ImageBrowser(null, this);
		browser.setFolder(null);
		setContentPane(browser);
	}

	public ImageBrowser getBrowser() {
		return browser;
	}
}
