/*
 * Shows modal Swing message, input, password and confirmation dialogs, and collects errors and
 * warnings into two shared popup panels. The showInfo, showInput, showPasswordPrompt and
 * showConfirm paths run their JOptionPane work on the event dispatch thread, using invokeAndWait
 * when called from another thread. Each picks one of three dialogs: an internal dialog for a
 * JDesktopPane parent, a dialog centered on a chosen screen when the ignition.fullscreen system
 * property is "true", or a plain dialog otherwise. Error and warning calls can log through log4j,
 * then wrap text and throwable in a DisplayableError for _addError, which centers and packs the
 * popup on the event thread. The popups exist only after init has run; until then showError only
 * logs. Dialog overloads without a component use desktopParent when it is set, else parent.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.ClientLifecycle;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.errors.DisplayableError;
import com.garvozo.ignition.client.util.gui.errors.ErrorPanel;
import com.garvozo.ignition.common.IMessageOnlyException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nullable;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class ErrorUtil {

    /**
     * Default owner for dialogs and the centering reference for the error and warning popups;
     * errors and warnings go through this field unless a component is passed explicitly.
     */
    protected static Component parent = null;
    /**
     * When set, the dialog overloads that take no component open internal dialogs inside this
     * desktop pane instead of using parent.
     */
    protected static JDesktopPane desktopParent = null;

    /**
     * Set by init; showErrorInternal skips the popup while this is still null.
     */
    private static ErrorPanel errorPanel;
    /**
     * Set by init, and must be set before any showWarning call reaches showWarningInternal, which
     * uses it without a null check.
     */
    private static ErrorPanel warningPanel;

    /**
     * Only static members; no instances are made.
     */
    private ErrorUtil() {
    }

    public static void setDesktopParent(JDesktopPane desktopParent) {
        ErrorUtil.desktopParent = desktopParent;
    }

    public static void setParent(Component p) {
        parent = p;
    }

    public static Component getParent() {
        return parent;
    }

    public static void setBringToFront(boolean toFront) {
        bringToFront = toFront;
    }

    public static boolean isBringToFront() {
        return bringToFront;
    }

    private static boolean bringToFront = true;

    /**
     * Builds the two popup frames on the event dispatch thread and returns at once, so the panels
     * stay null until the queued task has run. Both frames are centered on the whole screen,
     * because the parent passed is null.
     */
    public static void init(ErrorReportingService service) {
        EventQueue.invokeLater(() -> {
            DefaultPopupWindowParent errorPanelFrame = new DefaultPopupWindowParent();
            IgnitionLookAndFeel.setFrameIcon(errorPanelFrame, IgnitionLookAndFeel.FrameIconStyle.error);
            ErrorUtil.centerComponent(errorPanelFrame, null);

            DefaultPopupWindowParent warningPanelFrame = new DefaultPopupWindowParent();
            IgnitionLookAndFeel.setFrameIcon(warningPanelFrame, IgnitionLookAndFeel.FrameIconStyle.warning);
            ErrorUtil.centerComponent(warningPanelFrame, null);

            // The event dispatch thread creates the named class through its public no-argument
            // constructor and passes uncaught throwables to its handle method.
            System.setProperty("sun.awt.exception.handler", ErrorUtilAWTExceptionHandler.class.getName());

            // Delegates to the overload below while still on the event dispatch thread.
            init(errorPanelFrame, warningPanelFrame, service);
        });
    }

    /**
     * Wires each ErrorPanel into its parent window and keeps both parents for destroy, _addError
     * and the always-on-top setting. Callers can pass their own PopupWindowParent implementations
     * instead of the default frames.
     */
    public static void init(PopupWindowParent errorParent, PopupWindowParent warningParent, ErrorReportingService service) {
        errorPanel = new ErrorPanel(
            errorParent,
            UIManager.getIcon("OptionPane.errorIcon"),
            "words.error",
            service
        );
        errorParent.setContents(errorPanel);
        // Stored before applyErrorAlwaysOnTop, which reads this field, so a flag set by
        // errorSetAlwaysOnTop before init takes effect here.
        errorPanelParent = errorParent;
        applyErrorAlwaysOnTop();

        warningPanel = new ErrorPanel(
            warningParent,
            UIManager.getIcon("OptionPane.warningIcon"),
            "words.warning",
            service
        );
        warningParent.setContents(warningPanel);
        warningPanelParent = warningParent;

        // Registers destroy with ClientLifecycle as a listener, so both popups get closed through
        // it.
        ClientLifecycle.addListener(ErrorUtil::destroy);
    }

    /**
     * Does nothing for a popup whose parent init never set. The default button is cleared before
     * each popup is closed.
     */
    public static void destroy() {
        if (errorPanelParent != null) {
            errorPanelParent.setDefaultButton(null);
            errorPanelParent.close();
        }

        if (warningPanelParent != null) {
            warningPanelParent.setDefaultButton(null);
            warningPanelParent.close();
        }
    }

// ===================== Locate components ==================

    public static void centerComponent(Component source, Component parent) {
        //Determine the dimensions that we need to center
        Dimension dim = source.getSize();
        Rectangle rect;

        //Determine the bounding rectangle to use for the centering
        if (parent == null || !parent.isVisible()) {
            //  Center on screen of dim
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // A null or hidden parent centers on the default screen; for example, a 1920x1080
            // screen and a 400x200 source give 760,440.
            rect = new Rectangle(0, 0, d.width, d.height);
        } else {
            //Have the rectangle be the parent's bounds, but relative to the screen
            rect = parent.getBounds();
            // Only a parent that is neither a JFrame nor a JDialog and does not contain source has
            // its origin converted to screen coordinates. Top-level windows already report their
            // bounds on the screen.
            if (!SwingUtilities.isDescendingFrom(source, parent) && !(parent instanceof JFrame) && !(parent instanceof JDialog)) {
                Point loc = rect.getLocation();
                SwingUtilities.convertPointToScreen(loc, parent);
                rect.setLocation(loc);
            }
        }

        //Center the newly positioned, resized rectangle
        int x = rect.x + (rect.width - dim.width)/2;
        // Example: parent bounds at 100,50 sized 800x600 and a 200x100 source give x = 100 + 300 =
        // 400 and y = 50 + 250 = 300. A source larger than the area ends up at a negative offset
        // from the area's origin.
        int y = rect.y + (rect.height - dim.height)/2;

        //Set us to our new position
        source.setLocation(x,y);
    }

    /**
     * screenIndex indexes GraphicsEnvironment.getScreenDevices(); an index outside that array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void centerComponentFullscreen(Component source, int screenIndex) {
        // for fullscreen, we just want to plop the dialog into the center of the specified screen.
        // the only case where this varies is in the case of multiple monitors.

        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[screenIndex]
            .getDefaultConfiguration().getBounds();
        // The center comes from the device bounds, which for a second monitor can start away from
        // 0,0. For example, a 1920x1080 screen at 1920,0 and a 400x200 dialog give 2680,440.
        int x = (int) bounds.getCenterX() - source.getWidth()/2;
        int y = (int) bounds.getCenterY() - source.getHeight()/2;

        source.setLocation(x, y);
    }

// ===================== Info ================================

    public static void showInfo(Component parent, String msg, String title) {
        // Shows an information-type dialog; fullscreen mode puts it on screen 0.
        showInfo(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInfo(String msg, String title) {
        // desktopParent wins over parent when both are set.
        showInfo(desktopParent != null ? desktopParent : parent, msg, title);
    }

    /**
     * type is a JOptionPane message type such as WARNING_MESSAGE; fullscreen mode uses screen 0.
     */
    public static void showInfo(Component parent, String msg, String title, int type) {
        showBox(parent, msg, title, type, 0);
    }

    public static void showInfo(Component parent, String msg, String title, int type, int screenIndex) {
        showBox(parent, msg, title, type, screenIndex);
    }

    /**
     * Creating the dialog directly lets centerComponentFullscreen place it before it is shown. The
     * dialog is modal, so setVisible blocks until it closes. A null parent takes its orientation
     * from the shared root frame.
     */
    protected static void showInfoFullscreen(Component parent, String msg, String title, int type, int screenIndex) {
        JOptionPane optionPane = new JOptionPane(msg, type, JOptionPane.DEFAULT_OPTION, null, null);
        optionPane.setComponentOrientation(((parent == null) ? JOptionPane.getRootFrame() : parent).getComponentOrientation());
        final JDialog dialog = optionPane.createDialog(title);
        centerComponentFullscreen(dialog, screenIndex);
        dialog.setVisible(true);
    }

    /**
     * JOptionPane dialogs are built on the event dispatch thread. From any other thread the same
     * three-way choice runs there through invokeAndWait, which blocks the caller until the dialog
     * is closed.
     */
    private static void showBox(final Component parent, final String msg, final String title, final int type, final int screenIndex) {
        if (EventQueue.isDispatchThread()) {
            if (parent instanceof JDesktopPane) {
                JOptionPane.showInternalMessageDialog(parent, msg, title, type);
            } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                showInfoFullscreen(parent, msg, title, type, screenIndex);
            } else {
                JOptionPane.showMessageDialog(parent, msg, title, type);
            }
        } else {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    if (parent instanceof JDesktopPane) {
                        JOptionPane.showInternalMessageDialog(parent, msg, title, type);
                    } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                        showInfoFullscreen(parent, msg, title, type, screenIndex);
                    } else {
                        JOptionPane.showMessageDialog(parent, msg, title, type);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                // An interruption, or an exception thrown inside the dialog code, is only printed,
                // and the caller returns normally.
                e.printStackTrace();
            }
        }
    }

// ===================== Text input =========================

    @Nullable
    public static String showInput(Component parent, String message, final String def, final int screenIndex) {
        // Long plain text becomes a scrolling text area through getMessageObject.
        Object messageObject = getMessageObject(message);
        // The holder lets the lambda run by invokeAndWait pass its answer back; it stays null if
        // that call fails.
        final StringHolder ret = new StringHolder();

        if (EventQueue.isDispatchThread()) {
            if (parent instanceof JDesktopPane) {
                // The internal input dialog returns Object, hence the cast; it returns null when
                // cancelled.
                ret.ret = (String) JOptionPane.showInternalInputDialog(parent, messageObject, ClientLocalizationManager.get().getString("Input"), JOptionPane.QUESTION_MESSAGE, null, null, def);
            } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                ret.ret = showInputFullscreen(parent, messageObject, def, screenIndex);
            } else {
                ret.ret = JOptionPane.showInputDialog(parent, messageObject, def);
            }
        } else {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    if (parent instanceof JDesktopPane) {
                        ret.ret = (String) JOptionPane.showInternalInputDialog(parent, messageObject, ClientLocalizationManager.get().getString("Input"), JOptionPane.QUESTION_MESSAGE, null, null, def);
                    } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                        ret.ret = showInputFullscreen(parent, messageObject, def, screenIndex);
                    } else {
                        ret.ret = JOptionPane.showInputDialog(parent, messageObject, def);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // null means the dialog was cancelled or closed, or the call failed off the event thread.
        return ret.ret;
    }

    @Nullable
    public static String showInput(String message, String def) {
        // Uses screen 0, and desktopParent before parent.
        return showInput(desktopParent != null ? desktopParent : parent, message, def, 0);
    }

    @Nullable
    // By default, we assume screenIndex = 0.
    public static String showInput(Component parent, String message, String def) {
        return showInput(parent, message, def, 0);
    }

    @Nullable
    protected static String showInputFullscreen(Component parent, Object message, String def, int screenIndex) {
        // wantsInput adds a text field preset to def; the dialog is titled with the localized
        // Input string.
        JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null);
        optionPane.setWantsInput(true);
        optionPane.setInitialSelectionValue(def);
        optionPane.setComponentOrientation(((parent == null) ? JOptionPane.getRootFrame() : parent).getComponentOrientation());
        JDialog dialog = optionPane.createDialog(ClientLocalizationManager.get().getString("Input"));
        centerComponentFullscreen(dialog, screenIndex);
        dialog.setVisible(true);
        Object selectedValue = optionPane.getInputValue();
        String result;

        // An unset input value, as after Cancel or closing, gives null; so does any value that is
        // not a String.
        if (selectedValue == JOptionPane.UNINITIALIZED_VALUE) {
            result = null;
        } else if (selectedValue instanceof String) {
            result = (String) selectedValue;
        } else {
            result = null;
        }

        return result;
    }

    @Nullable
    public static String showPasswordPrompt(Component parent, String message, String title, String echoChar, final int screenIndex) {
        Object messageObject = getMessageObject(message);
        // A one-element array, so the lambda can write the chosen option. It starts as
        // CANCEL_OPTION, so a failed or interrupted call returns null.
        final int[] result = new int[1];
        result[0] = JOptionPane.CANCEL_OPTION;
        final JPasswordField passwordField = new JPasswordField();

        // A null or empty echoChar keeps the field's default echo character; only the first
        // character of a longer string is used.
        if (echoChar != null && !echoChar.isEmpty()) {
            passwordField.setEchoChar(echoChar.charAt(0));
        }

        final Runnable focusRequester = passwordField::requestFocusInWindow;

        if (EventQueue.isDispatchThread()) {
            // Queued before the modal dialog opens. The dialog pumps events while shown, so after
            // the delay of 100 the password field can take focus inside it.
            EDTUtil.invokeLater(
                focusRequester,

                100
            );

            if (parent instanceof JDesktopPane) {
                // Message and field are passed as an array so both are shown stacked.
                // CANCEL_OPTION has the value 2, the same as OK_CANCEL_OPTION, so the dialog
                // offers OK and Cancel.
                result[0] = JOptionPane.showInternalOptionDialog(parent, new Object[]{messageObject, passwordField}, title,
                    JOptionPane.CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                result[0] = showPasswordPromptFullscreen(new Object[]{messageObject, passwordField}, title, screenIndex);
            } else {
                result[0] = JOptionPane.showOptionDialog(parent, new Object[]{messageObject, passwordField}, title,
                    JOptionPane.CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            }
        } else {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    EDTUtil.invokeLater(
                        focusRequester,

                        100
                    );

                    if (parent instanceof JDesktopPane) {
                        result[0] = JOptionPane.showInternalOptionDialog(parent, new Object[]{messageObject, passwordField},
                            title, JOptionPane.CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                    } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                        result[0] = showPasswordPromptFullscreen(new Object[]{messageObject, passwordField}, title, screenIndex);
                    } else {
                        result[0] = JOptionPane.showOptionDialog(parent, new Object[]{messageObject, passwordField},
                            title, JOptionPane.CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // OK_OPTION is 0. Cancel, closing or a failed call give null; otherwise the field's char
        // array becomes the returned String.
        if (result[0] == JOptionPane.OK_OPTION) {
            return new String(passwordField.getPassword());
        } else {
            return null;
        }
    }

    @Nullable
    public static String showPasswordPrompt(String message, String title) {
        // Echoes asterisks, on screen 0.
        return showPasswordPrompt(message, title, "*");
    }

    @Nullable
    public static String showPasswordPrompt(String message, String title, String echoChar) {
        return showPasswordPrompt(desktopParent != null ? desktopParent : parent, message, title, echoChar, 0);
    }

    @Nullable
    // By default, we assume screenIndex = 0.
    public static String showPasswordPrompt(Component parent, String message, String title, String echoChar) {
        return showPasswordPrompt(parent, message, title, echoChar, 0);
    }

    /**
     * Unlike the other fullscreen helpers, this one takes no parent argument and reads its
     * orientation from the shared parent field.
     */
    protected static int showPasswordPromptFullscreen(Object message, String title, int screenIndex) {
        JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null);
        optionPane.setComponentOrientation(((parent == null) ? JOptionPane.getRootFrame() : parent).getComponentOrientation());
        JDialog dialog = optionPane.createDialog(title);
        centerComponentFullscreen(dialog, screenIndex);
        dialog.setVisible(true);
        // getValue is null when the dialog is closed without a button; otherwise it is the Integer
        // of the pressed button, so OK maps to OK_OPTION.
        Object selectedValue = optionPane.getValue();

        if (selectedValue == null) {
            return JOptionPane.CLOSED_OPTION;
        } else if (selectedValue instanceof Integer) {
            return (Integer) selectedValue;
        } else {
            return JOptionPane.CLOSED_OPTION;
        }
    }

// ===================== Question ============================

    @Nullable
    public static Boolean showConfirm(Component parent, String question, String title) {
        // Yes and No buttons with the default texts, on screen 0.
        return showConfirm(parent, question, title, null, false, 0);
    }

    @Nullable
    public static Boolean showConfirm(Component parent, String question, String title, Object[] opts) {
        return showConfirm(parent, question, title, opts, false, 0);
    }

    @Nullable
    public static Boolean showConfirm(Component parent, String question, String title, Object[] opts, Boolean allowCancel) {
        return showConfirm(parent, question, title, opts, allowCancel, 0);
    }

    /**
     * Maps the pane's raw value back to the int that showOptionDialog would return, so showConfirm
     * treats both paths alike.
     */
    protected static int showConfirmFullscreen(Component parent, Object message, String title, Object[] opts, int dialogType, int screenIndex) {
        JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, dialogType, null, opts);
        optionPane.setComponentOrientation(((parent == null) ? JOptionPane.getRootFrame() : parent).getComponentOrientation());
        final JDialog dialog = optionPane.createDialog(title);
        centerComponentFullscreen(dialog, screenIndex);
        dialog.setVisible(true);
        Object selectedValue = optionPane.getValue();

        if (selectedValue == null) {
            return JOptionPane.CLOSED_OPTION;
        } else if (opts == null) {
            if (selectedValue instanceof Integer)
                return (Integer) selectedValue;
            else
                return JOptionPane.CLOSED_OPTION;
        }

        // With custom options, getValue is the chosen option object, so its index is looked up
        // with equals, and equal options resolve to the first. For example, opts {"Save",
        // "Discard"} and a click on Discard return 1, the NO_OPTION value.
        for (int option = 0, numOpts = opts.length; option < numOpts; option++) {
            // An option was selected
            if (opts[option].equals(selectedValue)) {
                return option;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    @Nullable
    public static Boolean showConfirm(Component parent, String question, String title, Object[] opts, Boolean allowCancel, final int screenIndex) {
        Object messageObject = getMessageObject(question);
        final IntHolder ret = new IntHolder();
        final int dialogType;

        // allowCancel is unboxed here, so a null value throws NullPointerException.
        if (allowCancel) {
            dialogType = JOptionPane.YES_NO_CANCEL_OPTION;
        } else {
            dialogType = JOptionPane.YES_NO_OPTION;
        }

        if (EventQueue.isDispatchThread()) {
            if (parent instanceof JDesktopPane) {
                ret.ret = JOptionPane.showInternalOptionDialog(parent, messageObject, title, dialogType, JOptionPane.QUESTION_MESSAGE, null, opts, null);
            } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                ret.ret = showConfirmFullscreen(parent, messageObject, title, opts, dialogType, screenIndex);
            } else {
                // When opts is given, the buttons come from opts rather than from dialogType.
                ret.ret = JOptionPane.showOptionDialog(parent, messageObject, title, dialogType, JOptionPane.QUESTION_MESSAGE, null,
                    opts, null);
            }
        } else {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    if (parent instanceof JDesktopPane) {
                        ret.ret = JOptionPane.showInternalOptionDialog(parent, messageObject, title, dialogType, JOptionPane.QUESTION_MESSAGE, null, opts, null);
                    } else if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                        ret.ret = showConfirmFullscreen(parent, messageObject, title, opts, dialogType, screenIndex);
                    } else {
                        ret.ret = JOptionPane.showOptionDialog(parent, messageObject, title, dialogType, JOptionPane.QUESTION_MESSAGE, null,
                            opts, null);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Index 0 (YES_OPTION) maps to true and index 1 (NO_OPTION) to false, which for custom
        // opts means the first and second option. CANCEL_OPTION (2), CLOSED_OPTION (-1) or a third
        // custom option give null.
        if (ret.ret == JOptionPane.YES_OPTION) {
            return true;
        } else if (ret.ret == JOptionPane.NO_OPTION) {
            return false;
        } else {
            return null;
        }
    }

    /**
     * Starts at NO_OPTION, so if invokeAndWait fails, showConfirm returns false rather than null.
     */
    private static class IntHolder {
        int ret = JOptionPane.NO_OPTION;
    }

    /**
     * Mutable box for the result written inside the invokeAndWait lambda.
     */
    private static class StringHolder {
        String ret = null;
    }

    @Nullable
    public static Boolean showConfirm(String question, String title) {
        // Prefers desktopParent, offers no cancel button and uses default button texts.
        return showConfirm(desktopParent != null ? desktopParent : parent, question, title, null, false);
    }

    @Nullable
    public static Boolean showConfirm(String question, String title, Object[] opts) {
        return showConfirm(desktopParent != null ? desktopParent : parent, question, title, opts, false);
    }

    /**
     * A question with two buttons of the given texts: true for the first, false for the second,
     * null when the dialog is closed.
     */
    @Nullable
    public static Boolean showConfirm(String question, String title, String yesText, String noText) {
        return showConfirm(question, title, new Object[]{yesText, noText});
    }

    @Nullable
    public static Boolean showConfirm(String question, String title, boolean allowCancel) {
        return showConfirm(desktopParent != null ? desktopParent : parent, question, title, null, allowCancel);
    }

// ===================== Error ============================

    private static PopupWindowParent errorPanelParent;
    /**
     * Set by init and null before it; destroy and applyErrorAlwaysOnTop both check for that.
     */
    private static PopupWindowParent warningPanelParent;

    /**
     * Whether the error popup stays above other windows.
     */
    private static boolean errorAlwaysOnTop;

    public static boolean errorAlwaysOnTop() {
        return errorAlwaysOnTop;
    }

    /**
     * Keeps the error popup above other windows or not, for instance while a window that is itself
     * always on top is open and could otherwise hide the errors it raises.
     */
    public static void errorSetAlwaysOnTop(boolean alwaysOnTop) {
        errorAlwaysOnTop = alwaysOnTop;
        applyErrorAlwaysOnTop();
    }

    /**
     * Takes effect only when the popup's component is a Window. Before init only the flag is kept,
     * and init applies it later.
     */
    private static void applyErrorAlwaysOnTop() {
        if (errorPanelParent != null && errorPanelParent.getComponent() instanceof Window window) {
            window.setAlwaysOnTop(errorAlwaysOnTop);
        }
    }

    public static void showError(String message) {
        // The title is the localized Error string, and the message is logged.
        _showError(message, ClientLocalizationManager.get().getString("Error"), null, true);
    }

    public static void showError(String message, String title) {
        _showError(message, title, null, true);
    }

    public static void showError(Component currentDesktop, String msg, String title) {
        // Pops up an error that's connected to a different parent component than the global parent.
        showErrorInternal(currentDesktop, msg, title, null, true);
    }

    public static void showError(String message, String title, boolean log) {
        _showError(message, title, null, log);
    }

    /**
     * An IMessageOnlyException shows only its message, with no title and no throwable attached;
     * any other throwable goes in with a null message.
     */
    public static void showError(Throwable exception) {
        if (exception instanceof IMessageOnlyException) {
            _showError(exception.getMessage(), null, null, true);
        } else {
            _showError(null, null, exception, true);
        }
    }

    public static void showError(Throwable exception, boolean log) {
        if (exception instanceof IMessageOnlyException) {
            _showError(exception.getMessage(), null, null, log);
        } else {
            _showError(null, null, exception, log);
        }
    }

    public static void showError(String message, Throwable exception) {
        _showError(message, ClientLocalizationManager.get().getString("Error"), exception, true);
    }

    public static void showError(String message, Throwable exception, boolean log) {
        _showError(message, ClientLocalizationManager.get().getString("Error"), exception, log);
    }

    public static void showError(String message, String title, Throwable exception) {
        _showError(message, title, exception, true);
    }

    public static void showError(String message, String title, Throwable exception, boolean log) {
        _showError(message, title, exception, log);
    }

    /**
     * Errors without an explicit component are centered on the shared parent.
     */
    private static void _showError(String message, String title, Throwable exception, boolean log) {
        showErrorInternal(parent, message, title, exception, log);
    }

    /**
     * Logging happens even while the popup is not yet built.
     */
    private static void showErrorInternal(Component currentDesktop, String message, String title, Throwable exception, boolean log) {
        if (log) {
            // A fresh exception's stack names the logger. elements[0] is this method, [1] its
            // caller and [2] the caller above that. Through showError(String) that is
            // ErrorUtil.showError itself; through showError(Component, ...) it is the class that
            // called ErrorUtil.
            Exception stackPeeker = new Exception();
            StackTraceElement[] elements = stackPeeker.getStackTrace();
            if (elements.length >= 3) {
                Logger logger = Logger.getLogger(elements[2].getClassName());
                logger.error(message, exception);
            }
        }

        if (errorPanel != null) {
            errorPanel.updateText();
            _addError(errorPanel, errorPanelParent, new DisplayableError(message, title, exception), currentDesktop);
        }
    }

    protected static void _addError(final ErrorPanel panel, final PopupWindowParent panelParent, final DisplayableError error,
                                    Component currentDesktop) {
        // Runs directly on the event dispatch thread; other threads queue an ErrorUpdater instead.
        if (EventQueue.isDispatchThread()) {
            // Only a hidden popup is re-centered, so one that is already open stays where it is.
            if (!panelParent.isShowing()) {
                centerComponent(panelParent.getComponent(), currentDesktop);
            }
            panel.addError(error);
            // The popup is packed once, for the first error; clearing the flag keeps later errors
            // from packing it again.
            if (panel.isFirst()) {
                panelParent.pack();
                panel.setFirst(false);
            }
        } else {
            // The queued updater calls _addError again on the event thread, passing the shared
            // parent rather than currentDesktop as the centering reference.
            EventQueue.invokeLater(new ErrorUpdater(panel, panelParent, error));
        }
    }

    /**
     * Carries the arguments of a deferred _addError call to the event thread.
     */
    protected static class ErrorUpdater implements Runnable {
        ErrorPanel panel;
        PopupWindowParent panelParent;
        DisplayableError error;

        public ErrorUpdater(ErrorPanel panel, PopupWindowParent panelParent, DisplayableError error) {
            this.panel = panel;
            this.panelParent = panelParent;
            this.error = error;
        }

        @Override
        public void run() {
            _addError(panel, panelParent, error, parent);
        }
    }

    /**
     * Directly open the error panel with custom details
     */
    public static void reportError(String message, String title, Throwable exception) {
        // Uses errorPanel and errorPanelParent directly, so init must have run. After adding the
        // error, it calls doReport on the panel's display straight away.
        _addError(errorPanel, errorPanelParent, new DisplayableError(message, title, exception), parent);
        errorPanel.updateText();
        errorPanel.getDisplay().doReport();
    }

// Warning

    public static void showWarning(String msg) {
        // Warnings use the localized Warning title and are logged at warn level.
        _showWarning(msg, ClientLocalizationManager.get().getString("Warning"), true);
    }

    public static void showWarning(String msg, String title) {
        _showWarning(msg, title, true);
    }

    public static void showWarning(String msg, String title, boolean log) {
        _showWarning(msg, title, log);
    }

    public static void showWarning(Component currentDesktop, String msg, String title) {
        showWarningInternal(currentDesktop, msg, title, true);
    }

    private static void _showWarning(final String msg, String title, boolean log) {
        showWarningInternal(parent, msg, title, log);
    }

    private static void showWarningInternal(Component currentDesktop, final String msg, String title, boolean log) {
        // The stack is inspected as for errors: elements[2] names the logger. No throwable is
        // attached to warnings.
        Exception stackPeeker = new Exception();
        StackTraceElement[] elements = stackPeeker.getStackTrace();

        if (log && elements.length >= 3) {
            Logger logger = Logger.getLogger(elements[2].getClassName());
            logger.warn(msg);
        }

        warningPanel.updateText();
        _addError(warningPanel, warningPanelParent, new DisplayableError(msg, title, null), currentDesktop);
    }

// Shared methods

    protected static Object getMessageObject(String message) {
        // Messages under 250 characters, or starting with <HTML> ignoring case, are shown as
        // given. A 300-character plain message becomes a scrolling text area, while a
        // 300-character <html> message stays a string. A null message throws NullPointerException.
        if (message.length() < 250 || message.substring(0, 6).equalsIgnoreCase("<HTML>")) {
            return message;
        } else {
            // 20 rows by 30 columns bound the preferred size of the scroll pane. Word wrapping and
            // the panel background let the text read like a label.
            JTextArea area = new JTextArea(20, 30);
            area.setBackground(UIManager.getColor("Panel.background"));

            area.setEditable(false);
            area.setWrapStyleWord(true);
            area.setLineWrap(true);
            area.setBorder(null);
            area.setText(message);
            return new JScrollPane(area);
        }
    }

    @FunctionalInterface
    public interface ErrorReportingService {
        void reportError(String report,
                         String summary,
                         String title,
                         String description,
                         String namespace,
                         String stacktrace) throws Exception;
    }
}
