/*
 * Shows the classic login form on the designer splash and sends the typed credentials to the
 * gateway. The constructor lays out the username, password and optional language rows, an error
 * line and the login button, then sets all texts through refreshText. refreshText runs again
 * whenever the language changes. Pressing login disables the form and runs the login on a
 * SwingWorker. Back on the event thread, success calls notifyLoginSuccess; failure shows the
 * error, clears the password and enables the form again.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.LocaleSelector;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * The {@link DesignerSplash} of the classic authentication strategy: the user types a username and
 * password, which go to the gateway as a {@link SimpleAuthChallenge}. A failed login shows the
 * gateway's message under the form and lets the user try again.
 */
public class ClassicDesignerSplash extends DesignerSplash {

    private static final LoggerEx log = LoggerEx.newBuilder().build("designer.ClassicDesignerSplash");

    private final JTextField usernameField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    private final JLabel lblUsername = new JLabel();
    private final JLabel lblPassword = new JLabel();
    private final JLabel lblLanguage = new JLabel();
    private final JLabel errorLabel = new JLabel();
    private final JButton loginBtn;

    public ClassicDesignerSplash() {
        // The window title is the localized word for login, a dash, then the platform name.
        super(BundleUtil.i18n("words.login", new Object[0]) + " - " + BundleUtil.get().getPlatformName());

        // Every row added below spans both columns, so the form reads as one column of fields.
        JPanel login = new JPanel(new MigLayout("wrap 2, gapy 0, ins 0", "[grow,fill]"));
        login.setOpaque(false);

        for (JLabel label : Arrays.asList(lblUsername, lblPassword, lblLanguage)) {
            label.setForeground(theme.labelColor);
            label.setFont(LABEL_FONT);
        }
        usernameField.setName("designerLogin-username");
        passwordField.setName("designerLogin-password");

        login.add(lblUsername, "spanx 2");
        // "h 26!" fixes each text field at 26 pixels high.
        login.add(usernameField, "spanx 2, growx, pushx, h 26!, gapbottom 8");
        login.add(lblPassword, "spanx 2");
        login.add(passwordField, "spanx 2, growx, pushx, h 26!, gapbottom 8");

        // Overriding onLocaleChanged re-runs refreshText, so every label switches to the chosen
        // language at once.
        LocaleSelector localeSelector = new LocaleSelector(DesignerLocalizationManager.get()) {
            @Override
            protected void onLocaleChanged() {
                refreshText();
            }
        };
        localeSelector.setOpaque(false);
        localeSelector.setFont(localeSelector.getFont().deriveFont(12f));

        // As on the IdP splash: the language row shows only when there is a choice and the default
        // language is not English, or when I18N_DEBUG_WS forces it.
        boolean localeVisible = (
            localeSelector.getModel().getSize() > 1 &&
                !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())
        ) || (boolean) SystemProps.I18N_DEBUG_WS.getValue();
        localeSelector.setVisible(localeVisible);
        lblLanguage.setVisible(localeVisible);
        lblLanguage.setLabelFor(localeSelector);
        // With hidemode 3 a hidden row takes no space, so the form closes up when the language row
        // is not shown.
        login.add(lblLanguage, "spanx 2, hidemode 3");
        login.add(localeSelector, "spanx 2, growx, pushx, hidemode 3, gapbottom 8, h 22!");

        errorLabel.setForeground(new java.awt.Color(0xD13434));
        errorLabel.setFont(LABEL_FONT);
        errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        login.add(errorLabel, "spanx 2, growx, hidemode 3, gapbottom 4");
        // The error line stays hidden, taking no space, until a login fails.
        errorLabel.setVisible(false);

        // The button must exist before refreshText runs below, since refreshText sets its text.
        loginBtn = createLoginButton();
        loginBtn.setIcon(theme.loginBtnIcon);
        loginBtn.setHorizontalTextPosition(SwingConstants.LEFT);
        loginBtn.addActionListener(e -> doLogin());
        login.add(loginBtn, "spanx 2, ax 50%, growx 0");

        // The form is sized and placed explicitly. The language row makes it 46 pixels taller (226
        // against 180) and starts it 16 pixels higher (84 against 100).
        login.setSize(300, localeVisible ? 226 : 180);
        login.setLocation(140, localeVisible ? 84 : 100);
        pane.add(login);

        pane.add(licenseAndCopyrightLabel);

        refreshText();

        // Added last, so the logo sits beneath the form.
        pane.add(theme.logoImage);
    }

    private void refreshText() {
        lblUsername.setText(BundleUtil.i18n("words.username", new Object[0]));
        lblPassword.setText(BundleUtil.i18n("words.password", new Object[0]));
        lblLanguage.setText(BundleUtil.i18n("words.language", new Object[0]));
        loginBtn.setText(BundleUtil.i18n("words.login", new Object[0]));
        updateCopyrightLink();
    }

    @Override
    protected void onVisible() {
        usernameField.requestFocusInWindow();
    }

    /**
     * Sends the credentials from a worker thread; the form is disabled until the gateway answers.
     */
    private void doLogin() {
        // Both values are read on the event thread, before the worker starts.
        String username = usernameField.getText();
        char[] password = passwordField.getPassword();
        // Disabling the form stops a second login from being sent while one is still pending.
        setFormEnabled(false);
        errorLabel.setVisible(false);

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The gateway call runs off the event thread, so the splash keeps painting while
                // it waits.
                GatewayConnectionManager.getInstance()
                    .login(null, new SimpleAuthChallenge(username, new String(password)));
                return null;
            }

            @Override
            protected void done() {
                // The password array is zeroed in done on every outcome, once the background work
                // has finished with it.
                Arrays.fill(password, '\0');
                try {
                    get();
                    notifyLoginSuccess();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // The wrapped cause is unwrapped to reach the gateway's message; the exception
                    // itself is used if there is none.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    log.debug("Designer login failed", cause);
                    // A failure without a message shows its toString, so the error line is never
                    // left blank.
                    errorLabel.setText(cause.getMessage() == null ? cause.toString() : cause.getMessage());
                    errorLabel.setVisible(true);
                    // The username is kept and focus moves to the emptied password field, ready
                    // for another try.
                    passwordField.setText("");
                    setFormEnabled(true);
                    passwordField.requestFocusInWindow();
                }
            }
        }.execute();
    }

    private void setFormEnabled(boolean enabled) {
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        loginBtn.setEnabled(enabled);
    }
}
