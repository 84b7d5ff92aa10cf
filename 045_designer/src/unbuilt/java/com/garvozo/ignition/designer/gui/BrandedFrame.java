/*
 * Provides frames that apply brand icons when constructed, and exposes the same branding as a
 * static method for any Window. brandFrame sets the window icons from BootstrapSwing. It then
 * tries to set a dock icon through com.apple.eawt.Application. The edge image variant is chosen
 * when the javaws.sr.platform.edition system property equals "edge".
 */
package com.garvozo.ignition.designer.gui;

import com.apple.eawt.Application;
import com.garvozo.ignition.client.launch.BootstrapSwing;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Window;
import java.util.List;

import javax.swing.JFrame;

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

	/**
	 * Every constructor calls this overridable hook, so an override runs before subclass fields
	 * are initialized.
	 */
	protected void initIcons() {
		brandFrame(this);
	}

	public static void brandFrame(Window frame) {
		List<Image> frameIcons = BootstrapSwing.getBrandIcons();
		frame.setIconImages(frameIcons);

		// Catching Throwable means a missing Apple class or failed dock call still leaves the
		// window icons set and does not break construction.
		try {
			String osxDockIcon;
			String platformEdition = System.getProperty("javaws.sr.platform.edition");
			if ("edge".equals(platformEdition)) {
				osxDockIcon = "DesignerIcon_Boxed_512x512_edge.png";
			} else {
				osxDockIcon = "DesignerIcon_Boxed_512x512.png";
			}

			Application application = Application.getApplication();

			application.setDockIconImage(IconUtil.getRootIcon(osxDockIcon).getImage());
		} catch (Throwable t) {
			// dock icon support is platform-specific; failures are ignored
		}
	}
}
