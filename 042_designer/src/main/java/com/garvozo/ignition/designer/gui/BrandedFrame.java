/*
 * JFrame that applies the brand icon images in each of its constructors. brandFrame sets the brand
 * images on any Window and also sets the macOS dock icon. The dock image is picked by the platform
 * edition.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.launch.util.MacOSUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Window;
import java.util.List;

import javax.swing.JFrame;

/**
 * Frame which already has the branded icons set on it.
 * 
 * 
 */
public class BrandedFrame extends JFrame {

	public BrandedFrame() throws HeadlessException {
		initIcons();
	}

	public BrandedFrame(GraphicsConfiguration gc) {
		super(gc);
		initIcons();
	}

	public BrandedFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		initIcons();
	}

	public BrandedFrame(String title) throws HeadlessException {
		super(title);
		initIcons();
	}

	protected void initIcons() {
		brandFrame(this);
	}
	
	/**
	 * Static so other windows can be branded too; each call also sets the dock icon again.
	 */
	public static void brandFrame(Window frame) {
		List<Image> frameIcons = BootstrapSwing.getBrandIcons();
		frame.setIconImages(frameIcons);
		
		setDockIconImageForMacOS();
	}
	
	private static void setDockIconImageForMacOS() {
		String osxDockIcon;
		// EDGE, MAKER and CLOUD each have their own image, and any other edition uses the default
		// image.
		switch (PlatformEdition.get()) {
		case EDGE:
			osxDockIcon = "DesignerIcon_Boxed_512x512_edge.png";
			break;
			case MAKER:
		osxDockIcon = "DesignerIcon_Boxed_512x512_maker.png";
			break;
			case CLOUD:
		osxDockIcon = "DesignerIcon_Boxed_512x512_cloud.png";
			break;
			default:
		osxDockIcon = "DesignerIcon_Boxed_512x512.png";
		}
		MacOSUtilities.setDockIconImage(IconUtil.getRootIcon(osxDockIcon).getImage());
	}
}
