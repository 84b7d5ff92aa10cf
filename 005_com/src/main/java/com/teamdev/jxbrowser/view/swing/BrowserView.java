/*
 * A Swing component that hosts a browser. At construction it picks a render widget from the
 * engine's rendering mode and the operating system, and places it in the center of a BorderLayout.
 * It also registers the Swing default callbacks (dialogs, file choosers, menus) and starts
 * processing suggestion events. A BrowserClosed subscription undoes all of this, including the
 * callbacks that are registered only under some conditions, and then unsubscribes itself. Focus,
 * visibility and enablement calls are passed on to the embedded component. Drag and drop goes
 * through an inner class that does nothing in a headless graphics environment.
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.internal.ShowTextReplacementMenuCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.browser.internal.callback.ShowDropdownCallback;
import com.teamdev.jxbrowser.callback.internal.DefaultCallbacks;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.SystemProperties;
import com.teamdev.jxbrowser.internal.ui.HeadlessToolkits;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.view.swing.callback.DefaultAlertCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultBeforeFormRepostCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultBeforeUnloadCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultConfirmCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultOpenExtensionActionPopupCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultOpenExternalAppCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultOpenFileCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultOpenFilesCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultOpenFolderCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultOpenPopupCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultPrintCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultPromptCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultRequestPdfDocumentPasswordCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultSaveAsPdfCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultSaveCreditCardCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultSaveFileCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultSavePasswordCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultSaveUserDataProfileCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultSelectClientCertificateCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultSelectColorCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultShowContextMenuCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultShowDropdownCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultStartCaptureSessionCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultStartDownloadCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultUpdatePasswordCallback;
import com.teamdev.jxbrowser.view.swing.callback.DefaultUpdateUserDataProfileCallback;
import com.teamdev.jxbrowser.view.swing.callback.internal.DefaultShowSuggestionsCallback;
import com.teamdev.jxbrowser.view.swing.callback.internal.DefaultShowTextReplacementMenuCallback;
import com.teamdev.jxbrowser.view.swing.internal.BrowserComponent;
import com.teamdev.jxbrowser.view.swing.internal.Graphics2dRenderWidget;
import com.teamdev.jxbrowser.view.swing.internal.IoSurfaceRenderWidget;
import com.teamdev.jxbrowser.view.swing.internal.WindowedWidget;
import com.teamdev.jxbrowser.view.swing.internal.menu.SuggestionsListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This class represents the view of the {@link #getBrowser() browser}.
 */
@SuppressWarnings("WeakerAccess")
public final class BrowserView extends JComponent {

    /**
     * The Java2D UI scale system property. On Linux it is read to force the widget's scale factor.
     */
    private static final String SWING_SCALE_PROPERTY = "sun.java2d.uiScale";

    private final BrowserImpl browser;
    private final DragAndDrop dragAndDrop;

    private final DefaultCallbacks<BrowserCallback> defaultCallbacks;
    private final RenderingMode renderingMode;
    /**
     * Not final, because the close handler unsubscribes itself through this field. The field is
     * assigned as soon as on returns, before any close event can reach the handler.
     */
    private Subscription onBrowserClosed;
    private final BrowserComponent browserComponent;

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    private BrowserView(Browser browser) {
        Preconditions.checkNotNull(browser);

        Logger.debug("UI Toolkit: Swing");
        // Read here only for logging. The same property is read again by isMacNativeInput and by
        // unregisterTextCompletionCallbackIfNecessary.
        boolean nativeInputMethod = Boolean.getBoolean("jxbrowser.native.input.enabled");
        Logger.debug(String.format("Input method: %s", nativeInputMethod ? "native" : "Java"));

        // Any Browser that is not a BrowserImpl fails here with ClassCastException.
        this.browser = (BrowserImpl) browser;
        renderingMode = browser.engine().options().renderingMode();

        // The Linux scale factor defaults to 1. The property value is parsed, cut to an int and
        // raised to at least 1. For example "1.5" gives 1.0, "2.75" gives 2.0 and "0.5" gives 0
        // and then 1.0. An unparsable value keeps 1.0.
        if (Environment.isLinux()) {
            double scaleFactor = 1.;
            if (SystemProperties.hasProperty(SWING_SCALE_PROPERTY)) {
                try {
                    scaleFactor = Double.max((int) Double.parseDouble(System.getProperty(SWING_SCALE_PROPERTY)), 1.);
                } catch (NumberFormatException exception) {
                    // Do nothing.
                }
            }
            this.browser.widget().setForcedScaleFactor(scaleFactor);
        }

        setOpaque(false);
        setBackground(Color.WHITE);
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(800, 600));

        // renderingMode must already be set here, because defaultCallbacks checks it when deciding
        // on the custom dropdown and createBrowserWidget chooses the widget by it.
        defaultCallbacks = defaultCallbacks();
        browserComponent = createBrowserWidget();

        addWidget(browserComponent.asComponent());
        SuggestionsListener suggestionsListener = new SuggestionsListener(browser);
        // On close the handler does these steps in order: remove the widget (deferred to the event
        // thread), unregister the default callbacks, stop suggestion processing, unsubscribe
        // itself, and remove the two conditional callbacks.
        onBrowserClosed = browser.on(BrowserClosed.class,
                                     event -> {
                                         removeWidget(browserComponent.asComponent());
                                         defaultCallbacks.unregister();
                                         suggestionsListener.stopEventsProcessing();
                                         onBrowserClosed.unsubscribe();
                                         unregisterCustomDropdownIfNecessary();
                                         unregisterTextCompletionCallbackIfNecessary();
                                     });

        dragAndDrop = new DragAndDropSupport();

        // Event processing and callback registration start last, once the widget add is queued and
        // the close subscription exists.
        suggestionsListener.startEventsProcessing();
        defaultCallbacks.register();
    }

    private void removeWidget(JComponent widget) {
        // The container change is queued with invokeLater, so it runs on the Swing event thread
        // whatever thread calls it. validate and repaint then lay out and redraw the view without
        // the widget.
        SwingUtilities.invokeLater(() -> {
            remove(widget);
            validate();
            repaint();
        });
    }

    private void addWidget(JComponent widget) {
        // Queued on the event thread like removeWidget. The widget takes the CENTER slot, so it
        // fills the view.
        SwingUtilities.invokeLater(() -> {
            add(widget, BorderLayout.CENTER);
            validate();
            repaint();
        });
    }

    private BrowserWidget widget() {
        return browser.widget();
    }

    /**
     * The dropdown and text replacement callbacks are set directly on the widget or the browser,
     * not added to the returned set. That is why the close handler removes them separately.
     */
    private DefaultCallbacks<BrowserCallback> defaultCallbacks() {
        registerCustomDropdownIfNecessary();
        registerTextCompletionCallbackIfNecessary();

        // Pop-ups are created by default.
        CreatePopupCallback createPopupCallback = params ->
                CreatePopupCallback.Response.create();

        return DefaultCallbacks
                .of(browser)
                .add(createPopupCallback)
                .add(new DefaultOpenPopupCallback())
                .add(new DefaultAlertCallback(this))
                .add(new DefaultConfirmCallback(this))
                .add(new DefaultPromptCallback(this))
                .add(new DefaultOpenFileCallback(this))
                .add(new DefaultOpenFilesCallback(this))
                .add(new DefaultOpenFolderCallback(this))
                .add(new DefaultSaveFileCallback(this))
                .add(new DefaultSaveAsPdfCallback(this))
                .add(new DefaultSelectColorCallback(this))
                .add(new DefaultBeforeUnloadCallback(this))
                .add(new DefaultSelectClientCertificateCallback(this))
                .add(new DefaultBeforeFormRepostCallback(this))
                .add(new DefaultPrintCallback())
                .add(new DefaultShowContextMenuCallback(this))
                .add(new DefaultStartDownloadCallback(this))
                .add(new DefaultStartCaptureSessionCallback())
                .add(new DefaultOpenExternalAppCallback(this))
                .add(new DefaultShowSuggestionsCallback(this))
                .add(new DefaultSavePasswordCallback(this))
                .add(new DefaultUpdatePasswordCallback(this))
                .add(new DefaultSaveCreditCardCallback(this))
                .add(new DefaultSaveUserDataProfileCallback(this))
                .add(new DefaultUpdateUserDataProfileCallback(this))
                .add(new DefaultRequestPdfDocumentPasswordCallback(this))
                .add(new DefaultOpenExtensionActionPopupCallback())
                .build();
    }

    private void registerCustomDropdownIfNecessary() {
        // The custom dropdown is used only with a headless toolkit in off-screen rendering. It is
        // set on the widget, not on the browser.
        if (isCustomDropdownsEnabled()) {
            widget().set(ShowDropdownCallback.class, new DefaultShowDropdownCallback(this));
        }
    }

    private void registerTextCompletionCallbackIfNecessary() {
        if (isMacNativeInput()) {
            browser.set(ShowTextReplacementMenuCallback.class, new DefaultShowTextReplacementMenuCallback(this));
        }
    }

    private void unregisterCustomDropdownIfNecessary() {
        if (isCustomDropdownsEnabled()) {
            browser.widget().remove(ShowDropdownCallback.class);
        }
    }

    private void unregisterTextCompletionCallbackIfNecessary() {
        // Repeats the isMacNativeInput condition inline. It must match registration so that the
        // callback removed is the one that was set.
        boolean nativeInputMethod = Boolean.getBoolean("jxbrowser.native.input.enabled");
        if (nativeInputMethod && Environment.isMac()) {
            browser.remove(ShowTextReplacementMenuCallback.class);
        }
    }

    private boolean isCustomDropdownsEnabled() {
        return HeadlessToolkits.isHeadlessToolkit() && renderingMode == RenderingMode.OFF_SCREEN;
    }

    private boolean isMacNativeInput() {
        return Environment.isMac() && Boolean.getBoolean("jxbrowser.native.input.enabled");
    }

    /**
     * OFF_SCREEN gives Graphics2dRenderWidget on any OS. HARDWARE_ACCELERATED gives
     * IoSurfaceRenderWidget on macOS and WindowedWidget on Windows or Linux. Any other combination
     * reaches the IllegalStateException.
     */
    private BrowserComponent createBrowserWidget() {
        if (renderingMode == RenderingMode.OFF_SCREEN) {
            return new Graphics2dRenderWidget(widget());
        } else if (renderingMode == RenderingMode.HARDWARE_ACCELERATED) {
            if (Environment.isMac()) {
                return new IoSurfaceRenderWidget(widget());
            } else if (Environment.isWindows() || Environment.isLinux()) {
                return new WindowedWidget(widget());
            }
        }

        throw new IllegalStateException("Unsupported operating system");
    }

    /**
     * @return the associated {@link Browser} that renders in this view.
     */
    public Browser getBrowser() {
        return browser;
    }

    @Override
    public void requestFocus() {
        super.requestFocus();

        // The null check covers calls made before the constructor assigns browserComponent.
        if (browserComponent != null) {
            browserComponent.asComponent().requestFocus();
        }
    }

    @Override
    public boolean requestFocus(boolean temporary) {
        if (browserComponent != null) {
            // Returns the embedded component's result, not this view's.
            return browserComponent.asComponent().requestFocus(temporary);
        } else {
            return super.requestFocus(temporary);
        }
    }

    @Override
    public boolean requestFocusInWindow() {
        if (browserComponent != null) {
            return browserComponent.asComponent().requestFocusInWindow();
        } else {
            return super.requestFocusInWindow();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The view is updated first, then the embedded component, so both show the same
        // visibility.
        super.setVisible(visible);
        if (browserComponent != null) {
            browserComponent.asComponent().setVisible(visible);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (browserComponent != null) {
            browserComponent.asComponent().setEnabled(enabled);
        }
    }

    /**
     * @return support for drag-and-drop related actions.
     */
    public DragAndDrop dragAndDrop() {
        return dragAndDrop;
    }

    /**
     * Every operation returns early, or returns false, in a headless graphics environment.
     * Enabling sets the browser first and then the component, and disabling goes in the reverse
     * order. External drag always updates the component before the browser.
     */
    private class DragAndDropSupport implements DragAndDrop {

        @Override
        public void enable() {
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }

            browser.dragAndDrop().enable();

            if (browserComponent != null) {
                browserComponent.enableDragAndDrop();
            }
        }

        @Override
        public void disable() {
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }

            if (browserComponent != null) {
                browserComponent.disableDragAndDrop();
            }

            browser.dragAndDrop().disable();
        }

        @Override
        public boolean isEnabled() {
            if (GraphicsEnvironment.isHeadless()) {
                return false;
            }

            // The answer comes from the browser's drag-and-drop state, not from the Swing
            // component.
            return browser.dragAndDrop().isEnabledSync();
        }

        @Override
        public void enableExternalDrag() {
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }

            if (browserComponent != null) {
                browserComponent.setEnabledExternalDrag(true);
            }
            browser.dragAndDrop().enableExternalDrag();
        }

        @Override
        public void disableExternalDrag() {
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }

            if (browserComponent != null) {
                browserComponent.setEnabledExternalDrag(false);
            }
            browser.dragAndDrop().disableExternalDrag();
        }

        @Override
        public boolean isExternalDragEnabled() {
            if (GraphicsEnvironment.isHeadless()) {
                return false;
            }

            return browser.dragAndDrop().isExternalDragEnabledSync();
        }
    }
}
