/*
 * Builds an undecorated frame sized to one screen and hands it to a Launcher that drives startup,
 * keeping a splash holder as content until the launched app supplies its own. The constructor
 * picks the screen and decides on full-screen mode, then runs init on the event thread, which
 * creates the Launcher and enters full-screen by the platform's route. Launcher callbacks return
 * through setContent, showSplash, handleError and restart. The abortSpec field, filled by restart,
 * is the spec that tryToRestart and the error panel's Abort button relaunch.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.splash.SplashPanel;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Launches the client app in a full-screen UI environment using a JFrame.
 */
public class BootstrapSwingFS extends JFrame implements LauncherParent, LaunchParent {
    /**
     * Loaded once per frame; every dialog and error-panel label reads its Error.* keys from this
     * bundle.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("launch");
    /**
     * True only when the OS is not Windows and the chosen screen supports full-screen; decides
     * between exclusive, native OS X or plain screen-sized windowing.
     */
    boolean fullScreen;
    LaunchSplashHolderPanel splashHolder;
    Launcher launcher;
    /**
     * Stays null until setContent is called, so restart shuts nothing down before the first app is
     * installed.
     */
    LaunchableApp app;
    /**
     * The launch spec that was current when restart was last called; null until then.
     */
    LaunchSpec abortSpec;

    //=========================================================================
    // Boilerplate
    //=========================================================================
    public static void main(String[] args) {
        //noinspection ResultOfObjectAllocationIgnored
        new BootstrapSwingFS();
    }

    //=========================================================================
    // Constructors
    //=========================================================================

    protected BootstrapSwingFS() {
        // Published as a process-wide system property before any launch work starts.
        System.setProperty("ignition.client.fullscreen", "true");
        // Closing the frame ends the whole JVM, not just this window.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // The app field is still null while the constructor runs, so the fallback passed here is
        // -1.
        int screenIndex = LaunchSysProps.SCREEN.valueOr(
            this.app == null ? -1 : this.app.getScreenIndex()).intValue();

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screens = ge.getScreenDevices();
        GraphicsDevice screen;
        // A negative or out-of-range index falls back to the default screen; for example, index 2
        // with two screens uses the default device.
        if (screenIndex >= 0 && screenIndex < screens.length) {
            screen = screens[screenIndex];
        } else {
            screen = ge.getDefaultScreenDevice();
        }

        // These bounds are in virtual-desktop coordinates, so on a second monitor the origin is
        // usually not (0, 0).
        Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();

        // Exclusive full-screen mode is not used on Windows
        fullScreen = !isWindows();

        // Example: on Linux with a device that reports no full-screen support, this clears the
        // flag and the frame is just sized to the screen.
        fullScreen &= screen.isFullScreenSupported();

        // brand the frame before we show it
        BootstrapSwing.brandFrame(this);

        // Both branches cover the screen; the non-full-screen branch also caps maximizing to that
        // same screen.
        if (fullScreen) {
            setBounds(screenBounds);
        } else {
            setBounds(screenBounds);
            setMaximizedBounds(screenBounds);
        }

        // Must happen before the frame becomes displayable, since Swing rejects changing
        // decoration on a displayable frame.
        setUndecorated(true);

        try {
            // Blocks the constructor until the GUI is built on the event thread; any failure there
            // is only printed and the constructor returns normally.
            EventQueue.invokeAndWait(() -> init(screen));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Do the work of constructing our GUI.
     *
     * @param screen the target screen that we'll make full-screen.
     */
    void init(GraphicsDevice screen) {
        // Installed before the Launcher starts because showSplash and handleError compare the
        // content pane against this holder.
        splashHolder = new LaunchSplashHolderPanel();
        setContentPane(splashHolder);

        try {
            // This frame serves as both parent interfaces the Launcher needs.
            launcher = new Launcher(this, this);
            launcher.startLauncherInitial();
        } catch (LaunchException e) {
            // A failure to start at all cannot be retried from here, so the user sees the message
            // and the process exits with status 0.
            JOptionPane.showMessageDialog(null, e.getMessage(),
                bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
                new ImageIcon(getClass().getResource("/images/error.png")));
            System.exit(0);
        }

        // This is OK to call on systems other than OS X.
        enableOsxFullscreen(this, this.fullScreen);

        // Non-Mac systems use exclusive full-screen, set before the frame is shown; Mac instead
        // requests native full-screen after it is visible.
        if (fullScreen && !isMac()) {
            screen.setFullScreenWindow(this);
        }

        setVisible(true);

        // Request native full-screen mode on OS X
        if (fullScreen && isMac()) {
            toggleOsxFullscreen(this);
        }

        validate();
    }

    //=========================================================================
    // javax.swing stuff
    //=========================================================================

    /**
     * Attempt to set the "allow full-screen" flag, if the current environment supports/requires it (OSX).
     *
     * @param window     the Window which will be shown in full-screen mode.
     * @param fullScreen whether the window may be made full-screen.
     */
    public static void enableOsxFullscreen(Window window, boolean fullScreen) {
        // Reflection keeps this class free of Apple-only imports; on a JDK without that class the
        // lookup fails and the exception is swallowed, making the call a no-op.
        if (window != null) {
            try {
                Class<?> util = Class.forName("com.apple.eawt.FullScreenUtilities");
                Class<?>[] params = new Class<?>[]{Window.class, Boolean.TYPE};
                Method methodCanFS = util.getMethod("setWindowCanFullScreen", params);
                methodCanFS.invoke(util, window, fullScreen);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requests that the given frame be toggled on OS X
     * <p>
     * Reflection is used to avoid com.apple.eawt import
     *
     * @param window the Window which will be toggled to full-screen or off.
     */
    public static void toggleOsxFullscreen(Window window) {
        try {
            Class<?> appClass = Class.forName("com.apple.eawt.Application");
            Method method = appClass.getMethod("getApplication");
            // getApplication is static, so the target argument passed to invoke is ignored.
            Object appInstance = method.invoke(appClass);
            Class<?>[] params = new Class<?>[]{Window.class};
            method = appClass.getMethod("requestToggleFullScreen", params);
            method.invoke(appInstance, window);
        } catch (Exception e) {
        }
    }

    //=========================================================================
    // LauncherParent
    //=========================================================================

    @Override
    public void restart(List<GatewayAddress> addresses, String projectName, String scope, byte[] userObj) {
        // Make it super clear that the previous app's time is over!
        if (app != null)
            app.shutdown();

        // Captured before the new spec is built so that, if this relaunch fails, the retry and
        // Abort paths can fall back to it.
        abortSpec = launcher.getLastSpec();

        try {
            // This means: change the list of hosts to connect to, and restart the app.
            if (abortSpec == null) {
                // Thrown here so it reaches the same catch as a failed startLauncher; tryToRestart
                // then calls restartLauncher because abortSpec is null.
                throw new LaunchException("Cannot restart client without a previous launch spec.");
            }

            // Main class, platform edition and edge flags are carried over from the previous spec,
            // while addresses, project, scope and user object come from the caller.
            launcher.startLauncher(new LaunchSpec(
                abortSpec.getMainClass(),
                System.currentTimeMillis(),
                addresses,
                abortSpec.getPlatformEdition(),
                abortSpec.getEdgeFlags(),
                projectName,
                scope,
                userObj));
        } catch (LaunchException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(),
                bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
                new ImageIcon(getClass().getResource("/images/error.png")));
            tryToRestart();
        }
    }

    /**
     * Exits with status 1, unlike the status 0 used after launch-failure dialogs.
     */
    public void fatalError(String message) {
        System.err.println(message);
        System.exit(1);
    }

    //=========================================================================
    // LaunchParent
    //=========================================================================

    @Override
    public void setContent(LaunchContext context, LaunchableApp app) {
        this.app = app;

        // Hooks the app to both the root pane and the frame, so the frame title and icon follow
        // the app's property changes.
        RootPaneAppListener.install(this, app);
        FrameAppListener.install(this, app);
    }

    /**
     * Puts the splash holder back as the content pane if something else has replaced it.
     */
    private void makeSplashVisible() {
        // Only acts when the app's content has replaced the holder; it clears the app's default
        // button, menu bar and glass pane so none of them remain over the splash.
        if (getContentPane() != splashHolder) {
            getRootPane().setDefaultButton(null);
            setJMenuBar(null);
            setGlassPane(RootPaneAppListener.createGlassPane());
            setContentPane(splashHolder);
            getRootPane().revalidate();
            getRootPane().repaint();
        }
    }

    @Override
    public void showSplash(SplashPanel splash) {
        // Checked only when assertions are enabled; callers must already be on the event thread.
        assert EventQueue.isDispatchThread();
        makeSplashVisible();
        splashHolder.setSplash(splash);
    }

    @Override
    public void handleError(String message) {
        assert EventQueue.isDispatchThread();

        makeSplashVisible();

        // The HTML body width makes the JLabel wrap long messages at about 250 pixels instead of
        // widening the panel.
        message = "<html><body style=\"width: 250px;\">" + message;

        // A new panel is built for each error, so whether it offers Abort depends on abortSpec at
        // this moment.
        ErrorPanel errorPanel = new ErrorPanel();
        errorPanel.setErrorMessage(message);
        splashHolder.setError(errorPanel);
    }

    private void tryToRestart() {
        // Queued rather than run inline so it starts after the error dialog returns; it relaunches
        // the saved spec if there is one and otherwise asks the Launcher to restart on its own.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                splashHolder.setError(null);
                try {
                    if (abortSpec != null) {
                        launcher.startLauncher(abortSpec);
                    } else {
                        launcher.restartLauncher();
                    }
                } catch (LaunchException ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(),
                        bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
                        new ImageIcon(getClass().getResource("/images/error.png")));
                    System.exit(0);
                }
            }
        });
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        // The frame itself serves as the root pane container.
        return this;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public LaunchFlavor getLaunchFlavor() {
        return LaunchFlavor.JWS_FULLSCREEN;
    }

    /**
     * Matches by a lowercase substring of os.name, so any name containing "win" counts as Windows.
     */
    private static boolean isWindows() {
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        return operatingSystem.contains("win");
    }

    private static boolean isMac() {
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        return operatingSystem.contains("mac");
    }

    /**
     * A component to present the user with options to retry or abort a failed startup.
     * Sits in the content pane contained by a {@link LaunchSplashHolderPanel}.
     */
    public class ErrorPanel extends JPanel {

        /**
         * Inner class, so it reads the frame's bundle, abortSpec, splashHolder and launcher
         * directly.
         */
        private JButton retryButton;
        private JButton abortButton;
        private JLabel titleLabel;
        private JLabel messageLabel;
        private JButton exitButton;

        /**
         * Components must exist before initEvents attaches listeners to them; the title label
         * doubles as a drag handle.
         */
        public ErrorPanel() {
            initComponents();
            initEvents();

            Dragger dragger = new Dragger();
            titleLabel.addMouseListener(dragger);
            titleLabel.addMouseMotionListener(dragger);
        }

        /**
         * Construct the Swing components.
         */
        private void initComponents() {
            setLayout(new BorderLayout(0, 0));
            setBorder(BorderFactory.createRaisedBevelBorder());

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));
            add(buttonPanel, BorderLayout.SOUTH);

            // Always created so initEvents can wire it, but only shown when a previous spec exists
            // to abort back to.
            abortButton = new JButton(bundle.getString("Error.Abort"));
            if (abortSpec != null) {
                buttonPanel.add(abortButton);
            }

            retryButton = new JButton(bundle.getString("Error.Retry"));
            buttonPanel.add(retryButton);

            exitButton = new JButton(bundle.getString("Error.Exit"));
            buttonPanel.add(exitButton);

            messageLabel = new JLabel(new ImageIcon(getClass().getResource("/images/error.png")));
            messageLabel.setIconTextGap(15);
            messageLabel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));
            add(messageLabel, BorderLayout.CENTER);

            titleLabel = new JLabel(bundle.getString("Error.Title"));
            titleLabel.setBackground(Color.DARK_GRAY);
            titleLabel.setForeground(Color.WHITE);
            titleLabel.setOpaque(true);
            titleLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
            add(titleLabel, BorderLayout.NORTH);

        }

        /**
         * Wire up the button actions.
         */
        private void initEvents() {

            // Exit exits with status 1.
            exitButton.addActionListener(e -> System.exit(1));

            retryButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clears the error first so the splash holder shows progress during the retry;
                    // a second failure ends the process with status 0.
                    splashHolder.setError(null);
                    try {
                        launcher.restartLauncher();
                    } catch (LaunchException ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(),
                            bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
                            new ImageIcon(getClass().getResource("/images/error.png")));
                        System.exit(0);
                    }
                }
            });

            abortButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    splashHolder.setError(null);
                    try {
                        // Abort relaunches the spec saved before the last restart, undoing that
                        // restart's address and project change.
                        launcher.startLauncher(abortSpec);
                    } catch (LaunchException ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(),
                            bundle.getString("Error.Title"), JOptionPane.ERROR_MESSAGE,
                            new ImageIcon(getClass().getResource("/images/error.png")));
                        System.exit(0);
                    }
                }
            });
        }

        public String getErrorMessage() {
            return messageLabel.getText();
        }

        public void setErrorMessage(String errorMessage) {
            messageLabel.setText(errorMessage);
        }

        /**
         * Moves this error panel, not the frame, by the distance the mouse travels while dragging
         * the title label.
         */
        private class Dragger extends MouseAdapter implements MouseMotionListener {

            /**
             * Last mouse position in screen coordinates; null when no press is in progress.
             */
            Point start = null;

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start != null) {
                    // Make a copy we can manipulate
                    Point p = e.getPoint();
                    // We want to convert this point to screen coordination from
                    // the component.  Once converted, it will be easier to handle
                    SwingUtilities.convertPointToScreen(p, titleLabel);

                    // Example: start (100, 50) and current (110, 45) give dX 10 and dY -5, so the
                    // panel moves right 10 and up 5.
                    int dX = p.x - start.x;
                    int dY = p.y - start.y;

                    Point location = getLocation();
                    location.x += dX;
                    location.y += dY;

                    setLocation(location);
                    // Resetting the anchor each event makes every move incremental rather than
                    // cumulative.
                    start = p;
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
            }

            /**
             * Screen coordinates are used because the label moves with the panel, so
             * label-relative points would shift during the drag.
             */
            @Override
            public void mousePressed(MouseEvent e) {
                // Get a copy we can manipulate
                Point p = e.getPoint();
                // We want to convert this point to screen coordination form
                // the component.  Once converted, it will be easier to handle
                SwingUtilities.convertPointToScreen(p, titleLabel);
                start = p;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Reset the start point
                start = null;
            }
        }

    }

}
