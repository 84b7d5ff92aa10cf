/*
 * Starts the client launcher, shows its splash screen, and hosts the launched application in one
 * JFrame. main builds the object, and the constructor creates a Launcher with this object as both
 * parents. If a retarget token is set, it may first rebuild a frame from saved attributes, then
 * starts the launcher. showSplash shows the splash in its own undecorated window when no frame
 * exists, or inside the frame when one does. setContent creates the frame if needed and attaches
 * the app. setFrameState writes the frame's state and bounds under the same keys that the retarget
 * path and setContent read back. restart and handleError relaunch using the last launch spec or a
 * plain restart.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.splash.SplashPanel;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;
import com.garvozo.ignition.client.launch.util.MacOSUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class BootstrapSwing implements LauncherParent, LaunchParent {

    /**
     * These attribute keys are shared by setFrameState (writes them) and by
     * maybeCreateRetargetFrame and setContent (read them); the values are an Integer extended
     * state and a Rectangle.
     */
    private static final String FRAMESTATE_ARG = "frame-state";
    private static final String FRAMEBOUNDS_ARG = "frame-bounds";

	ResourceBundle bundle = ResourceBundle.getBundle("launch");

	SplashPanel splash;

	Launcher launcher;
	JFrame frame;
	LaunchableApp app;
	/**
	 * Set by restart from the launcher's last spec; when non-null, handleError offers an Abort
	 * choice and tryToRestart relaunches with this spec instead of restarting.
	 */
	LaunchSpec abortSpec;

    public static void main(String[] args) {
        new BootstrapSwing();
    }

	/**
	 * Any LaunchException during setup shows an error dialog and exits with status 0.
	 */
	protected BootstrapSwing() {
		try {
			launcher = new Launcher(this, this);
			maybeCreateRetargetFrame(launcher.getCacheDir());
			launcher.startLauncherInitial();
		}
		catch ( LaunchException e ) {
			JOptionPane.showMessageDialog(null, e.getMessage(), bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
			                              new ImageIcon(getClass().getResource("/images/error.png")));
			System.exit(0);
		}
	}

	/**
	 * Does something only when the retarget token property is set, and builds a frame only if both
	 * saved bounds and state are present. A frame created here means a later showSplash puts the
	 * splash inside it. If the attributes cannot be read, the method returns and the splash gets
	 * its own window.
	 */
	private void maybeCreateRetargetFrame(File cacheDir) {
		String token = LaunchSysProps.RETARGET_TOKEN.value();
		if (token == null) {
			return;
		}

		try {
			RetargetArgs args = Launcher.readRetargetArgs(cacheDir, token);
			if (args.getAttributes() != null) {
				Rectangle bounds = (Rectangle) args.getAttributes().get(FRAMEBOUNDS_ARG);
				Integer state = (Integer) args.getAttributes().get(FRAMESTATE_ARG);
				if (bounds != null && state != null) {
					frame = createFrame(bundle.getString("Splash.WindowTitle"), state, bounds);
					// Queued after createFrame's own bounds and state task, so the frame is shown
					// only once it has been sized.
					EventQueue.invokeLater(() -> {
						frame.setVisible(true);
						fixMaximize(frame);
					});
				}
			}
		}
		catch (LaunchException ignored) {
			//couldn't read attributes file, that's okay
		}
	}

	/**
	 * Clears the frame's maximized bounds later on the event queue, so that a maximize
	 * falls back to the default screen bounds.
	 */
	private static void fixMaximize(JFrame frame) {
		// Queuing again puts the reset after every task already waiting, including createFrame's
		// bounds and state setup.
		EventQueue.invokeLater(() -> frame.setMaximizedBounds(null));
	}

    /**
     * Get a collection of icons optimized for the running application.
     * To be used with {@link java.awt.Window#setIconImages(List)}.
     *
     * @return a list of icons that may be passed to setIconImages()
     */
	public static List<Image> getBrandIcons() {
		// The capacity matches the seven sizes requested below.
		List<Image> icons = new ArrayList<>(7);

		String platformEdition = LaunchSysProps.EDITION.valueOr("");
		String scope = LaunchSysProps.SCOPE.value();
        String edition = "";
        // For example, EDITION "Edge" gives the suffix "_edge", so the 16px name becomes
        // "/images/ProductLogo_16x16_edge.png".
        if (!"".equals(platformEdition)) {
            edition = "_" + platformEdition.toLowerCase(Locale.ROOT);
        }
        String iconName = "ProductLogo";
        String iconFormat = "/images/%s_%dx%d%s.png";

        // With scope "D" the designer icon is used and any edition suffix is kept; otherwise the
        // "_maker" and "_cloud" suffixes are dropped, so those editions use the plain product
        // logo.
        if ("D".equals(scope)) {
            iconName = "DesignerIcon_Boxed";
        } else if ("_maker".equals(edition)) {
            edition = "";
        } else if ("_cloud".equals(edition)) {
            edition = "";
        }

        for (Integer size : List.of(16, 32, 48, 64, 128, 256, 512)) {
            URL resource = BootstrapSwing.class.getResource(String.format(iconFormat, iconName, size, size, edition));

            // If a size has no edition variant, the unsuffixed image for that size is used.
            if (resource == null) {
                resource = BootstrapSwing.class.getResource(String.format(iconFormat, iconName, size, size, ""));
            }

            assert (resource != null);

            icons.add(
                    new ImageIcon(resource).getImage()
            );
        }

		return icons;
	}

    /**
     * Set the Designer/Vision client brand icons. Should be called on <em>any</em> user-land window created.
     *
     * @param frame the frame whose icons to brand
     */
	public static void brandFrame(JFrame frame) {
		// Each call builds a new list of seven images.
		List<Image> icons = getBrandIcons();

        frame.setIconImages(icons);
        setDockIconImageForMacOS();
    }

    private static void setDockIconImageForMacOS() {

        // Unlike getBrandIcons, the edition is compared as is, without lowercasing, so only the
        // exact lowercase values pick a variant. Scope "D" selects the boxed designer icon in
        // every branch.
        String platformEdition = LaunchSysProps.EDITION.value();
        String scope = LaunchSysProps.SCOPE.value();
        String appleDockImg;

        if ("edge".equals(platformEdition)) {
            if ("D".equals(scope)) {
                appleDockImg = "/images/DesignerIcon_Boxed_512x512_edge.png";
            } else {
                appleDockImg = "/images/ProductLogo_512x512_edge.png";
            }
        } else if ("maker".equals(platformEdition)) {
            if ("D".equals(scope)) {
                appleDockImg = "/images/DesignerIcon_Boxed_512x512_maker.png";
            } else {
                appleDockImg = "/images/ProductLogo_512x512.png";
            }
        } else if ("cloud".equals(platformEdition)) {
            if ("D".equals(scope)) {
                appleDockImg = "/images/DesignerIcon_Boxed_512x512_cloud.png";
            } else {
                appleDockImg = "/images/ProductLogo_512x512.png";
            }
        } else {
            if ("D".equals(scope)) {
                appleDockImg = "/images/DesignerIcon_Boxed_512x512.png";
            } else {
                appleDockImg = "/images/ProductLogo_512x512.png";
            }
        }

        URL dockImage = BootstrapSwing.class.getResource(appleDockImg);

        // If the resource is missing, the dock icon is left unchanged.
        if (dockImage != null) {
            Image image = new ImageIcon(dockImage).getImage();
            MacOSUtilities.setDockIconImage(image);
        }
    }

    /**
     * Does nothing before a frame exists; otherwise records the current extended state and bounds
     * so a later launch can restore them.
     */
    public void setFrameState(LaunchContext context) {
        if (frame != null) {
            context.setAttribute(FRAMESTATE_ARG, frame.getExtendedState());
            context.setAttribute(FRAMEBOUNDS_ARG, frame.getBounds());
        }
	}

	@Override
	public void setContent(LaunchContext context, LaunchableApp newApp) {
		app = newApp;
		boolean showFrame = false;
		if (frame == null) {
			Rectangle frameBounds = (Rectangle) context.getAttribute(FRAMEBOUNDS_ARG);
			Integer frameState = (Integer) context.getAttribute(FRAMESTATE_ARG);
			if (frameBounds == null) {
				frameBounds = new Rectangle(app.getInitialFrameSize());
				if (app.isStartMaximized()) {
					int screenIndex = LaunchSysProps.SCREEN.valueOr(app.getScreenIndex());
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					GraphicsDevice[] screens = ge.getScreenDevices();
					if (screenIndex >= 0 && screenIndex < screens.length) {
						frameBounds = screens[screenIndex].getDefaultConfiguration().getBounds();
					}
				}
			}

			if (frameState == null) {
				frameState = (app.isStartMaximized() ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
			}


			frame = createFrame(app.getFrameTitle(), frameState, frameBounds);
			showFrame = true;

		}

		// The listeners are installed on every call, including when the frame is reused for a new
		// app.
		RootPaneAppListener.install(frame, app);
		FrameAppListener.install(frame, app);
		// Only a frame created in this call is shown here; a retarget frame was already shown when
		// it was built.
		if (showFrame) {
			frame.setVisible(true);
			fixMaximize(frame);
		}
	}

	@Override
	public void restart(List<GatewayAddress> addresses, String projectName, String scope, byte[] userObj) {
		if (app != null) {
			app.shutdown();
		}

		abortSpec = launcher.getLastSpec();

		try {
			// The throw is caught just below, so a missing spec shows the dialog, and tryToRestart
			// then falls back to restartLauncher.
			if ( abortSpec == null)
				throw new LaunchException("Cannot restart client without a previous launch spec.");
			
			launcher.startLauncher(new LaunchSpec(abortSpec.getMainClass(), System.currentTimeMillis(), addresses,
                    abortSpec.getPlatformEdition(), abortSpec.getEdgeFlags(), projectName, scope, userObj));
        }
		catch ( LaunchException e ) {
			JOptionPane.showMessageDialog(null, e.getMessage(), bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
			                              new ImageIcon(getClass().getResource("/images/error.png")));
			tryToRestart();
		}
	}

	@Override
	public void handleError(String message) {
		Object[] opts;
		int optionCodes;
		int exitCode;
		int abortCode;

		// showOptionDialog returns the index of the chosen button, so with three buttons Abort=0
		// (YES_OPTION), Retry=1 and Exit=2 (CANCEL_OPTION). With two buttons Retry=0 and Exit=1
		// (NO_OPTION).
		if (abortSpec != null) {
			opts = new Object[]{bundle.getString("Error.Abort"), bundle.getString("Error.Retry"), bundle.getString("Error.Exit")};
			optionCodes = JOptionPane.YES_NO_CANCEL_OPTION;
			exitCode = JOptionPane.CANCEL_OPTION;
			abortCode = JOptionPane.YES_OPTION;
		} else {
			opts = new Object[]{bundle.getString("Error.Retry"), bundle.getString("Error.Exit")};
			optionCodes = JOptionPane.YES_NO_OPTION;
			// no abort choice is offered, so this code never matches
			abortCode = Integer.MIN_VALUE;
			exitCode = JOptionPane.NO_OPTION;
		}

		// The HTML body width makes long messages wrap at about 250 pixels.
		message = "<html><body style=\"width: 250px;\">" + message;
		int ret = JOptionPane.showOptionDialog(splash, message, bundle.getString("Error.Title"), optionCodes,
		                                       JOptionPane.ERROR_MESSAGE,
		                                       new ImageIcon(getClass().getResource("/images/error.png")), opts, opts[0]);
		try {
			if ( ret == exitCode ) {
				System.exit(1);
			}
			else if ( ret == abortCode ) {
				splash.setDisplayed(false);
				launcher.startLauncher(abortSpec);
			}// retry
			else {
				splash.setDisplayed(false);
				launcher.restartLauncher();
			}
		}
		catch ( LaunchException ex ) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
                                          new ImageIcon(getClass().getResource("/images/error.png")));
            System.exit(0);
		}
	}

	/**
	 * Queued on the event thread; relaunches with abortSpec when there is one, and a second
	 * failure exits with status 0.
	 */
	private void tryToRestart() {
        EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					if ( abortSpec != null) {
						launcher.startLauncher(abortSpec);
					} else {
						launcher.restartLauncher();
					}
				}
                catch ( LaunchException e ) {
					JOptionPane.showMessageDialog(null, e.getMessage(), bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
                                                  new ImageIcon(getClass().getResource("/images/error.png")));
					System.exit(0);
                }
            }
        });
    }

	public boolean isContainer() {
		return false;
	}

	@Override
	public RootPaneContainer getRootPaneContainer() {
		// Can be called only after setContent or the retarget path has created the frame.
		if (frame == null) {
			throw new NullPointerException("Frame not created.");
		}

		return frame;
	}

	/**
	 * The close button does nothing by default. The listener below lets the app veto closing
	 * through canShutdown; otherwise it shuts the app down and exits with status 0. The bounds,
	 * state and centering are applied later on the event queue, so the centering check sees app as
	 * it is when that task runs.
	 */
	private JFrame createFrame(String title, int extendedState, Rectangle bounds) {
		JFrame f = new JFrame(title);
		brandFrame(f);

		System.out.printf("Creating frame. extendedState=%d, bounds=%s\n", extendedState, bounds);

		EventQueue.invokeLater(() -> {
			f.setBounds(bounds);
			//make sure the maximizedBounds are null so that a maximize uses the defaults.
			f.setMaximizedBounds(null);

			//the extended state is applied after the bounds.
			f.setExtendedState(extendedState);

			// only makes sense if not maximized
			if (app != null && app.isStartCentered() && !app.isStartMaximized()) {
				f.setLocationRelativeTo(null);
			}
		});
		f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		f.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (app != null) {
					if (!app.canShutdown()) {
						return;
					}

					app.shutdown();
				}
				System.exit(0);
			}
		});
		return f;
	}

	/**
	 * Center a Window, Frame, or Dialog in the default toolkit screen.
	 *
	 * @param source the Component to center.
	 */
	public static void centerComponent(Component source) {
		// For example, a 400x300 window on a 1920x1080 screen is placed at (760, 390); a window
		// larger than the screen is clamped to 0 on that axis.
		Dimension dim = source.getSize();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle rect = new Rectangle(0, 0, d.width, d.height);
		int x = rect.x + (rect.width - dim.width) / 2;
		int y = rect.y + (rect.height - dim.height) / 2;
		source.setLocation(Math.max(x, 0), Math.max(y, 0));
	}

	/**
	 * Moves the splash's window by the screen-space distance between successive drag events. start
	 * is set on press and cleared on release.
	 */
	private static class Dragger extends MouseAdapter implements MouseMotionListener {
		Point start = null;
		JComponent splash;

		public Dragger(JComponent splash) {
			this.splash = splash;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			Window w = SwingUtilities.getWindowAncestor(splash);

			if (start != null && w != null) {
				Point p = e.getPoint();
				// Screen coordinates are used because the component's own coordinates shift as its
				// window moves.
				SwingUtilities.convertPointToScreen(p, splash);
				int dX = p.x - start.x;
				int dY = p.y - start.y;
				Point location = w.getLocation();
				location.x += dX;
				location.y += dY;
				w.setLocation(location);
				// Each drag moves the window by the change since the last event, e.g. from
				// (100,100) to (105,98) moves it by (+5, -2).
				start = p;
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			Point p = e.getPoint();
			SwingUtilities.convertPointToScreen(p, splash);
			start = p;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			start = null;
		}
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public LaunchFlavor getLaunchFlavor() {
		return LaunchFlavor.JWS_WINDOWED;
	}
	
	@Override
	public void showSplash(SplashPanel splash) {
		// Kept so handleError can parent its dialog on the splash and hide it.
		this.splash = splash;

		if (frame == null) {
			// The standalone splash window is disposed when the splash's "displayed" property
			// becomes false, can be dragged, and is centered after packing.
			JFrame splashWindow = new JFrame(bundle.getString("Splash.WindowTitle"));
			splashWindow.setUndecorated(true);
            brandFrame(splashWindow);
            splashWindow.setContentPane(splash);
			splash.addPropertyChangeListener("displayed", evt -> {
				 if ( Boolean.FALSE.equals(evt.getNewValue()) ) {
					 splashWindow.dispose();
					 splashWindow.setVisible(false);
				 }
			});

			Dragger d = new Dragger(splash);
			splash.addMouseListener(d);
			splash.addMouseMotionListener(d);
			splashWindow.pack();
			centerComponent(splashWindow);
			splashWindow.setVisible(true);
		}
		else {
			// When a frame exists, the splash replaces the frame's content. The default button and
			// menu bar of the previous app are cleared, and a new glass pane is installed before
			// the layout is refreshed.
			JPanel gp = RootPaneAppListener.createGlassPane();
			LaunchSplashHolderPanel holderPanel = new LaunchSplashHolderPanel();
			holderPanel.setSplash(splash);
			frame.getRootPane().setDefaultButton(null);
			frame.setJMenuBar(null);
			frame.setGlassPane(gp);
			frame.setContentPane(holderPanel);
			frame.getRootPane().revalidate();
			frame.getRootPane().repaint();
		}
	}

}
