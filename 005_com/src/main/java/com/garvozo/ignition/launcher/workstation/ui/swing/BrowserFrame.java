/*
 * Shows a JxBrowser page in a Swing JFrame on one display, loading the gateway address joined with
 * the app's launch URL and the display's page. Switching between windowed, fullscreen and kiosk
 * builds a fresh JFrame, moves the browser view, notification bar, glass pane and listeners onto
 * it, and disposes the old one; the mutable frame field is the state every later call reads. On
 * non-primary displays, native lifecycle changes drive a placeholder glass pane through a
 * state-to-action map. File and download callbacks cover the page with a darkened screenshot while
 * a dialog is open. Close shortcuts are caught by toolkit-wide key listeners, which are removed
 * when the browser engine closes.
 */
package com.garvozo.ignition.launcher.workstation.ui.swing;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.OS;
import com.garvozo.ignition.launcher.workstation.bridge.NativeLifecycle;
import com.garvozo.ignition.launcher.workstation.bridge.WorkstationInterface;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.ui.swing.fxcompat.OpenFileChooser;
import com.garvozo.ignition.launcher.workstation.ui.swing.fxcompat.SaveFileChooser;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.OpenFileCallback;
import com.teamdev.jxbrowser.browser.callback.OpenFilesCallback;
import com.teamdev.jxbrowser.browser.callback.SaveFileCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapImage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class BrowserFrame implements BrowserWindow {
    private final WorkstationApplicationBean applicationBean;
    private final String frameTitle;
    private final GatewayInfoBean targetGateway;
    private final WorkstationApplicationBean.Display display;
    private final Browser browser;
    private final BrowserView browserView;
    /**
     * One instance serves as the glass pane of every frame this class builds, and is restored as
     * glass pane after a file dialog.
     */
    private final PlaceholderPanel placeholderPanel = new PlaceholderPanel();
    private final DisconnectNotificationBar disconnectNotificationBar = new DisconnectNotificationBar();
    /**
     * The same listener object is moved from frame to frame by newJFrame, so callbacks registered
     * through whenClosed survive mode switches; the frame built in the constructor never gets it,
     * only frames built by newJFrame.
     */
    private final WindowCloseListener windowCloseListener = new WindowCloseListener();
    private final WindowMovedListener windowMovedListener = new WindowMovedListener();
    private WorkstationInterface workstationInterface;
    private WorkstationApplicationBean.LaunchMode launchMode;
    /**
     * Not final: each mode switch replaces it with a new JFrame, and every helper and listener
     * reads it at call time.
     */
    private JFrame frame;

    public BrowserFrame(
        WorkstationApplicationBean applicationBean,
        GatewayInfoBean targetGateway,
        WorkstationApplicationBean.Display display,
        Browser browser) {
        this.applicationBean = applicationBean;
        this.frameTitle = applicationBean.getName();
        this.targetGateway = targetGateway;
        this.display = display;
        this.browser = browser;
        this.browserView = BrowserView.newInstance(browser);
        this.launchMode = applicationBean.getLaunchMode();
        // Hidden until subscribeTimeout shows it; setGatewayState hides it again once the gateway
        // reports RUNNING.
        disconnectNotificationBar.setVisible(false);


        // build the frame

        frame = new JFrame(frameTitle);
        frame.setLocation(SwingDisplayUtilities.getLocationOf(display));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Maximizing fills the target screen minus its insets; WindowMovedListener recomputes this
        // after a move.
        frame.setMaximizedBounds(SwingDisplayUtilities.screenBoundsWithInsets(SwingDisplayUtilities.graphicsDeviceFor(display)));

        frame.add(disconnectNotificationBar, BorderLayout.NORTH);
        frame.add(browserView, BorderLayout.CENTER);
        frame.setGlassPane(placeholderPanel);
        frame.pack();

        // Non-primary displays stay covered by the placeholder until the lifecycle reaches
        // LOADING.
        if (!display.isPrimary()) {
            showPlaceholder();
        }

        // The favicon is re-read after each finished load, and the Swing icon is set on the event
        // dispatch thread.
        browser.navigation()
            .on(LoadFinished.class, event -> EventQueue.invokeLater(() -> setFrameIcon(BitmapImage.toToolkit(browser.favicon()))));

        // Runs once the engine closes; the key listeners are registered with the global toolkit
        // and would otherwise keep this object reachable.
        browser.engine()
            .on(EngineClosed.class, engineClosed -> {
            // remove listeners so they can be GC'd. these hold a reference to this BrowserFrame and will leak it if
            // we aren't careful.
            frame.removeWindowListener(windowCloseListener);
            frame.removeComponentListener(windowMovedListener);
            Toolkit.getDefaultToolkit().removeAWTEventListener(closeEvent);
            if (OS.isMacOS()) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(macCloseEvent);
            }

            // Disposes whichever frame the field holds at that moment, which may be a frame built
            // by a later mode switch.
            frame.dispose();
        });

        // Each callback extends FullScreenCallback, so the page is darkened and always-on-top is
        // dropped while its dialog is open.
        this.browser.set(SaveFileCallback.class, new SaveFile());
        this.browser.set(OpenFileCallback.class, new OpenFile());
        this.browser.set(OpenFilesCallback.class, new OpenFiles());
        this.browser.set(StartDownloadCallback.class, new StartDownload());

        // menu shortcut + W closes the window on every OS, Alt + F4 additionally on Windows
        Toolkit.getDefaultToolkit().addAWTEventListener(closeEvent, AWTEvent.KEY_EVENT_MASK);
        if (OS.isMacOS()) {
            Toolkit.getDefaultToolkit().addAWTEventListener(macCloseEvent, AWTEvent.KEY_EVENT_MASK);
        }
    }

    @Override
    public void open() {
        // True for isFirstOpen makes the mode helpers pick the device from the configured display
        // rather than from where the frame currently sits.
        updateFrame(!display.isPrimary(), true);
        browser.navigation().loadUrl(getUrl(applicationBean, targetGateway, display));
        browserView.requestFocusInWindow();
    }

    @Override
    public void setLaunchMode(WorkstationApplicationBean.LaunchMode mode) {
        // An unchanged mode returns early, so the frame is not torn down and rebuilt.
        if (launchMode.equals(mode)) {
            return;
        }
        launchMode = mode;
        // Passing false keeps the view visible and reuses the device the frame is on now, so a
        // window the user moved stays on that screen.
        updateFrame(false, false);
    }

    @Override
    public WorkstationApplicationBean.LaunchMode getLaunchMode() {
        return launchMode;
    }

    @Override
    public Browser getBrowser() {
        return browser;
    }

    @Override
    public void bindLifecycle(ObjectProperty<NativeLifecycle> lifecycleState) {
        lifecycleState.addListener(((observable, oldValue, newValue) -> {
            // Primary displays never show the placeholder, so lifecycle changes are ignored for
            // them.
            if (display.isPrimary()) {
                return;
            }

            // States absent from the map fall back to an empty runnable and change nothing.
            lifecycleMap.getOrDefault(newValue, () -> {
            }).run();
        }));

    }

    @Override
    public WorkstationApplicationBean.Display getDisplay() {
        return display;
    }

    @Override
    public void close() {
        // Re-posts itself so the Swing work below runs on the event dispatch thread.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(this::close);
            return;
        }

        // FULLSCREEN and KIOSK may have made the frame the device's full-screen window, which is
        // released before disposal.
        if (launchMode != WorkstationApplicationBean.LaunchMode.WINDOWED) {
            frame.getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
        }

        frame.setVisible(false);
        frame.getContentPane().removeAll();
        frame.dispose();
    }

    @Override
    public void whenClosed(Runnable whenClosed) {
        // Callbacks run on windowClosed, so after the frame is disposed, and only for frames that
        // carry the listener.
        windowCloseListener.addOnClose(whenClosed);
    }

    @Override
    public void setGatewayState(GatewayCommUtil.ContextState gatewayState) {
        disconnectNotificationBar.setGatewayState(gatewayState);

        // Any other state only updates the bar's text; showing the bar is left to
        // subscribeTimeout.
        if (gatewayState == GatewayCommUtil.ContextState.RUNNING) {
            disconnectNotificationBar.setVisible(false);
        }
    }

    @Override
    public void subscribeTimeout(IntegerProperty timeoutTimer, boolean isLegacySession) {
        disconnectNotificationBar.setLegacy(isLegacySession);
        disconnectNotificationBar.setVisible(true);
        // Every later change of the timer is pushed into the bar through its changed method;
        // unsubscribeTimeout stops this but leaves the bar visible.
        timeoutTimer.addListener(disconnectNotificationBar);
    }

    @Override
    public void unsubscribeTimeout(IntegerProperty timeoutTimer) {
        timeoutTimer.removeListener(disconnectNotificationBar);
    }

    @Override
    public void setInterface(WorkstationInterface workstationInterface) {
        this.workstationInterface = workstationInterface;
    }

    @Override
    public WorkstationInterface getInterface() {
        return workstationInterface;
    }

    /**
     * Shares the instance monitor with setFullscreen and setWindowed, so the icon is not set on a
     * frame while it is being swapped out.
     */
    private synchronized void setFrameIcon(BufferedImage icon) {
        frame.setIconImage(icon);
    }

    private void updateFrame(boolean hideBrowserView, boolean isFirstOpen) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(() -> updateFrame(hideBrowserView, isFirstOpen));
            return;
        }

        if (hideBrowserView) {
            showPlaceholder();
        }

        switch (launchMode) {
            case FULLSCREEN -> setFullscreen(false, isFirstOpen);
            case KIOSK -> setFullscreen(true, isFirstOpen);
            // WINDOWED and any other mode take the windowed path.
            default -> setWindowed(isFirstOpen);
        }
    }

    private synchronized void setFullscreen(boolean alwaysOnTop, boolean isFirstOpen) {
        // On first open the configured display wins; later switches stay on the screen the frame
        // occupies.
        GraphicsDevice device = isFirstOpen ?
            SwingDisplayUtilities.graphicsDeviceFor(display) :
            frame.getGraphicsConfiguration().getDevice();

        var newFrame = newJFrame(frame, browserView);
        // Must come before pack, which makes the frame displayable, and decoration can no longer
        // be changed after that.
        newFrame.setUndecorated(true);
        newFrame.setAlwaysOnTop(alwaysOnTop);
        newFrame.setResizable(false);
        newFrame.pack();

        // The old frame is hidden before the new one is shown, so both are not on screen together.
        frame.setVisible(false);
        newFrame.setVisible(true);
        newFrame.setLocation(device.getDefaultConfiguration().getBounds().getLocation());


        // OS specific implementation of full screen
        if (OS.isMacOS() && device.isFullScreenSupported()) { // OSX impl
            device.setFullScreenWindow(newFrame);
        } else if (OS.isLinux()) { // Linux: screen bounds minus insets
            newFrame.setBounds(SwingDisplayUtilities.screenBoundsWithInsets(device));
        } else { // other platforms: full screen bounds
            newFrame.setBounds(device.getDefaultConfiguration().getBounds());
        }

        // The field is switched only after the old frame is disposed; toFront is posted so it runs
        // after the pending show events.
        frame.dispose();
        frame = newFrame;
        EventQueue.invokeLater(newFrame::toFront);
    }

    private synchronized void setWindowed(boolean firstOpen) {
        GraphicsDevice device = firstOpen ?
            SwingDisplayUtilities.graphicsDeviceFor(display) :
            frame.getGraphicsConfiguration().getDevice();

        // Releases any full-screen window a previous FULLSCREEN or KIOSK mode left on this device.
        device.setFullScreenWindow(null);

        var newFrame = newJFrame(frame, browserView);
        newFrame.setResizable(true);
        newFrame.pack();

        frame.setVisible(false);
        newFrame.setVisible(true);
        newFrame.setMaximizedBounds(SwingDisplayUtilities.screenBoundsWithInsets(device));
        // The window opens maximized to the screen area minus insets set just above.
        newFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);

        frame.dispose();
        frame = newFrame;
        EventQueue.invokeLater(newFrame::toFront);
    }

    /**
     * Listeners are detached from the old frame first so disposing it does not fire the whenClosed
     * callbacks; the bar and view are reparented onto the new frame.
     */
    private JFrame newJFrame(JFrame old, BrowserView browserView) {
        var newFrame = new JFrame(frameTitle);
        newFrame.setIconImage(old.getIconImage());
        newFrame.setBounds(old.getBounds());
        newFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        old.remove(browserView);
        old.removeWindowListener(windowCloseListener);
        old.removeComponentListener(windowMovedListener);
        newFrame.setLocation(old.getLocation());
        newFrame.addWindowListener(windowCloseListener);
        newFrame.addComponentListener(windowMovedListener);

        newFrame.add(disconnectNotificationBar, BorderLayout.NORTH);
        newFrame.add(browserView, BorderLayout.CENTER);
        newFrame.setGlassPane(placeholderPanel);

        return newFrame;
    }

    private String getUrl(WorkstationApplicationBean app, GatewayInfoBean target, WorkstationApplicationBean.Display display) {
        return String.format("%s%s%s",
                             target.getGatewayAddress(),
                             app.getLaunchUrl(),
                             display.getPage()
        );
    }



    // SECTION FlyWeight Code for application lifecycle, mapped by lifecycle state.
    // =======

    // placeholder panel changes
    private void showBrowser() {
        // The placeholder hides at once; the view is shown and the page reloaded in a later event
        // so the glass-pane change is processed first.
        placeholderPanel.setVisible(false);
        EventQueue.invokeLater(() -> {
            browserView.setVisible(true);
            browser.navigation().reload();
            placeholderPanel.reset();
            frame.revalidate();
        });
    }

    private void setPlaceholderAuthenticating() {
        // Only changes the placeholder's look; its visibility is left as it is.
        placeholderPanel.setAuthenticating();
    }

    private void showPlaceholder() {
        // The view hides at once; showing and resetting the placeholder is posted to the event
        // dispatch thread.
        browserView.setVisible(false);
        EventQueue.invokeLater(() -> {
            placeholderPanel.setVisible(true);
            placeholderPanel.reset();
            frame.revalidate();
        });
    }

    /**
     * Immutable; INITIALIZING and AUTHENTICATING show the placeholder, CONNECTING switches it to
     * its authenticating look, LOADING reveals the page.
     */
    private final Map<NativeLifecycle, Runnable> lifecycleMap = Map.of(
        NativeLifecycle.INITIALIZING, this::showPlaceholder,
        NativeLifecycle.AUTHENTICATING, this::showPlaceholder,
        NativeLifecycle.CONNECTING, this::setPlaceholderAuthenticating,
        NativeLifecycle.LOADING, this::showBrowser
    );


    // close manager fixes
    // =======
    private static class WindowCloseListener extends WindowAdapter {
        /**
         * Runs in the order added; there is no removal, and a runnable added twice runs twice.
         */
        private final List<Runnable> onClose = new ArrayList<>();

        private void addOnClose(Runnable runnable) {
            onClose.add(runnable);
        }

        @Override
        public void windowClosed(WindowEvent e) {
            onClose.forEach(Runnable::run);
        }
    }

    private static class WindowMovedListener extends ComponentAdapter {
        @Override
        public void componentMoved(ComponentEvent e) {
            // Recomputes maximized bounds for the screen the frame now sits on, so maximizing
            // after a drag to another monitor fills that monitor.
            if (e.getSource() instanceof JFrame jframe) {
                jframe.setMaximizedBounds(SwingDisplayUtilities.screenBoundsWithInsets(jframe.getGraphicsConfiguration().getDevice()));
            }
        }
    }



    // JxBrowser fixes
    // =======

    private class FullScreenCallback {
        /**
         * Used as the glass pane while a dialog is open, holding the darkened screenshot label.
         */
        private final JPanel webPageDisabled = new JPanel(new MigLayout("fill, ins 0", "fill, grow", "fill, grow"));
        private final JLabel webPageScreenshot = new JLabel();

        protected FullScreenCallback() {
            super();
            webPageDisabled.add(webPageScreenshot);
        }

        /**
         * While a native file dialog is open, the frame shows a darkened screenshot of the page and, outside of
         * WINDOWED mode, drops out of always-on-top (and macOS fullscreen) so the dialog can come to the front.
         */

        void allowBackgrounding() {
            // Only the screenshot is posted to the event dispatch thread; the always-on-top and
            // full-screen changes run on the calling thread.
            EventQueue.invokeLater(this::setDisabledWebPage);
            if (launchMode == WorkstationApplicationBean.LaunchMode.WINDOWED) {
                return;
            }

            if (OS.isMacOS()) {
                var device = frame.getGraphicsConfiguration().getDevice();
                device.setFullScreenWindow(null);
                frame.setAlwaysOnTop(false);
                // After leaving macOS full screen, the frame is sized to the whole screen so it
                // still covers it.
                frame.setBounds(device.getDefaultConfiguration().getBounds());
            } else {
                frame.setAlwaysOnTop(false);
            }
        }

        /**
         * Reverses allowBackgrounding; outside WINDOWED mode it returns to full screen on macOS,
         * and elsewhere to always-on-top for KIOSK only, since FULLSCREEN never used it.
         */
        void disallowBackgrounding() {
            hideDisabledWebPage();
            if (launchMode == WorkstationApplicationBean.LaunchMode.WINDOWED) {
                return;
            }

            if (OS.isMacOS()) {
                frame.getGraphicsConfiguration().getDevice().setFullScreenWindow(frame);
                EventQueue.invokeLater(frame::toFront);
            } else {
                frame.setAlwaysOnTop(launchMode == WorkstationApplicationBean.LaunchMode.KIOSK);
            }
        }

        private void setDisabledWebPage() {
            // Scales each color channel to 70 percent, e.g. a value of 200 becomes 140.
            RescaleOp darken = new RescaleOp((float) 0.7, 0.0f, null);
            var image = darken.filter(BitmapImage.toToolkit(browser.bitmap()), null)
                .getScaledInstance(browserView.getWidth(), browserView.getHeight(), Image.SCALE_DEFAULT);
            var icon = new ImageIcon(image, null);

            webPageScreenshot.setIcon(icon);
            frame.setGlassPane(webPageDisabled);
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            webPageDisabled.setVisible(true);
            // The frame is disabled so input cannot reach the page behind the dialog.
            frame.setEnabled(false);
            browserView.setVisible(false);
        }

        private void hideDisabledWebPage() {
            browserView.setVisible(true);
            frame.setEnabled(true);
            webPageDisabled.setVisible(false);
            // The placeholder goes back as glass pane so the lifecycle handlers act on it again.
            frame.setGlassPane(placeholderPanel);
            frame.setCursor(null);
            webPageScreenshot.setIcon(null);
        }
    }

    private final class OpenFile extends FullScreenCallback implements OpenFileCallback {
        private OpenFile() {
            super();
        }

        @Override
        public void on(Params params, Action action) {
            allowBackgrounding();

            // Waits here until the chooser closes; a null result means the dialog was cancelled.
            File selectedFile = OpenFileChooser.of(params); // NOTE this is considered "blocking"
            disallowBackgrounding();


            if (selectedFile != null) {
                action.open(selectedFile.toPath());
            } else {
                // Cancel is sent for a null result, so the page's request is answered either way.
                action.cancel();
            }
        }
    }

    private final class OpenFiles extends FullScreenCallback implements OpenFilesCallback {
        private OpenFiles() {
            super();
        }

        @Override
        public void on(Params params, Action action) {
            allowBackgrounding();

            List<File> selectedFiles = OpenFileChooser.of(params); // NOTE this is considered "blocking"
            disallowBackgrounding();

            if (selectedFiles != null) {
                // The chosen files are converted to a Path array for the browser.
                action.open(selectedFiles.stream().map(File::toPath).toArray(Path[]::new));
            } else {
                action.cancel();
            }
        }
    }


    private final class SaveFile extends FullScreenCallback implements SaveFileCallback {
        private SaveFile() {
            super();
        }

        @Override
        public void on(Params params, Action action) {
            allowBackgrounding();

            File selectedFile = SaveFileChooser.of(params); // NOTE this is considered "blocking"
            disallowBackgrounding();


            if (selectedFile != null) {
                action.save(selectedFile.toPath());
            } else {
                action.cancel();
            }
        }
    }

    private final class StartDownload extends FullScreenCallback implements StartDownloadCallback {
        private StartDownload() {
            super();
        }

        @Override
        public void on(Params params, Action action) {
            allowBackgrounding();
            // The chooser takes the action itself and returns a future; the page is restored when
            // it completes, whether it succeeds or fails.
            SaveFileChooser.of(params, action) // NOTE this is NOT considered "blocking"
                .whenComplete((file, throwable) -> disallowBackgrounding());
        }
    }

    /**
     * Modifiers must equal the menu shortcut mask exactly, so Ctrl+Shift+W does not match; Alt+F4
     * on Windows matches with other modifiers held. The action sends WINDOW_CLOSING, which
     * DISPOSE_ON_CLOSE turns into disposal.
     */
    private final AWTEventListener closeEvent = new CloseEventHandler(
        keyEvent -> //noinspection MagicConstant
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() == keyEvent.getModifiersEx() && keyEvent.getKeyCode() == KeyEvent.VK_W ||
            (OS.isWindows() && keyEvent.isAltDown() && keyEvent.getKeyCode() == KeyEvent.VK_F4),
        () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
    );

    /**
     * Cmd+Q closes this window and then shuts down the JavaFX platform.
     */
    private final AWTEventListener macCloseEvent = new CloseEventHandler(
        keyEvent -> OS.isMacOS() && keyEvent.getKeyCode() == KeyEvent.VK_Q && keyEvent.isMetaDown(),
        () -> {
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            Platform.exit();
        }

    );

    /**
     * Toolkit listeners receive key events from every window, which is why the source must descend
     * from this frame; launchMode and frame are read at event time, so handling follows frame
     * swaps.
     */
    private class CloseEventHandler implements AWTEventListener {
        private final Predicate<KeyEvent> eventPredicate;
        private final Runnable onClose;

        private CloseEventHandler(Predicate<KeyEvent> eventPredicate, Runnable onClose) {
            this.eventPredicate = eventPredicate;
            this.onClose = onClose;
        }

        @Override
        public void eventDispatched(AWTEvent event) {
            // Kiosk mode ignores all close shortcuts. A matching key event is consumed so that it
            // is not also handled by the page. Only key events from this frame are handled.
            if (launchMode != WorkstationApplicationBean.LaunchMode.KIOSK && (event instanceof KeyEvent keyEvent && (eventPredicate.test(keyEvent)))
                && keyEvent.getSource() instanceof Component source && SwingUtilities.isDescendingFrom(source, frame)) {
                keyEvent.consume();
                onClose.run();
            }
        }
    }
}
