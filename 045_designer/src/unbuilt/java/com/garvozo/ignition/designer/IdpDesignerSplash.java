/*
 * An undecorated login splash for identity-provider sign-in, laid out by hand on a content pane
 * that has no layout manager. It stacks a header bar with gateway details and a close button, a
 * centred login panel with messages, an optional language selector and the login button, and the
 * logo image. The login button lazily starts a local IdpProxyWebServer held in an AtomicReference
 * and asks it for a new login request. When the proxy reports completion, the gateway login is
 * finished, the window is raised on the EDT, the superclass is notified, and the proxy is shut
 * down after a delay. refreshText reapplies the localised strings whenever the selected locale
 * changes.
 */
package com.garvozo.ignition.designer;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.auth.IdpProxyWebServer;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LocaleSelector;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;

import java.awt.Color;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("unused")
public class IdpDesignerSplash extends DesignerSplash {

    private final JButton loginBtn;
    private final JLabel lblLanguage;
    /**
     * onLoginComplete takes the server out with getAndSet(null), so only one caller shuts a given
     * server down and the next click builds a fresh one.
     */
    private final AtomicReference<IdpProxyWebServer> idpProxyWebServer = new AtomicReference<>();

    public IdpDesignerSplash() {
        super(i18n("words.login") + " - " + BundleUtil.get().getPlatformName());
        IgnitionLookAndFeel.setUndecorated(this);

        setBackground(Color.WHITE);
        // With a null layout every child needs an explicit setSize and setLocation, as the header,
        // login panel and logo receive below.
        JPanel pane =  new JPanel(null);
        setContentPane(pane);
        FrameDragger.install(pane);

        final Color gwForeground = new Color(0xE7EDF1);
        JPanel gatewayVersionLabel = new JPanel(new MigLayout("ins 0 8 0 4, ay 50%"));
        gatewayVersionLabel.setBackground(theme.gwLabelColor);

        gwInfoLabel = new JLabel("<" + BundleUtil.get().getGatewayName() + "> | " +
            "<" + BundleUtil.get().getPlatformVersionString() + ">",
            VectorIcons.get("gateway").setColor(gwForeground),
            SwingConstants.LEADING);
        gwInfoLabel.setForeground(gwForeground);
        gatewayVersionLabel.add(gwInfoLabel, "pushx");

        JButton closeButton = new JButton();
        // Closing the splash ends the whole JVM, not just this window.
        closeButton.addActionListener(e -> {
            dispose();
            System.exit(0);
        });
        closeButton.setBorder(BorderFactory.createEmptyBorder());
        closeButton.setBackground(theme.gwLabelColor);
        closeButton.setIcon(VectorIcons.get("frame-close").setColor(gwForeground));
        gatewayVersionLabel.add(closeButton);

        gatewayVersionLabel.setSize(580, 24);
        gatewayVersionLabel.setLocation(0, 0);

        DesignerSplash.GwInfoWorker worker = new DesignerSplash.GwInfoWorker();
        worker.execute();

        pane.add(gatewayVersionLabel);

        JPanel login = new JPanel(new MigLayout("wrap 2, gapy 0, ins 0"));
        login.setOpaque(false);

        JLabel loginMsg1 = new JLabel();
        loginMsg1.setText(i18n("words.login.idp.continue"));
        loginMsg1.setForeground(theme.labelColor);
        loginMsg1.setFont(LABEL_FONT_16);
        login.add(loginMsg1, "spanx 2, pushx, ax 50%, h 60!");

        JLabel loginMsg2 = new JLabel();
        loginMsg2.setText(String.format("<html><body style=\"text-align: " +
                "center;  text-justify: inter-word;\">%s</body></html>",
            i18n("words.login.idp.browser.msg")));
        loginMsg2.setForeground(theme.labelColor);
        loginMsg2.setFont(LABEL_FONT_14);
        login.add(loginMsg2, "spanx2, pushx, ax 50%, gapbottom 20");


        LocaleSelector localeSelector = new LocaleSelector(DesignerLocalizationManager.get()) {
            @Override
            protected void onLocaleChanged() {
                refreshText();
            }
        };
        localeSelector.setOpaque(false);
        localeSelector.setFont(localeSelector.getFont().deriveFont(12f));

        // The selector shows when more than one locale is offered and the default language is not
        // English, or when the system property javaws.ignition.i18n.debug is "true". For example,
        // two locales with German as default shows it, while two locales with English as default
        // hides it unless the property is set.
        boolean localeVisible = (localeSelector.getModel().getSize() > 1
            && !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
            || Boolean.getBoolean("javaws.ignition.i18n.debug");
        lblLanguage = new JLabel();
        lblLanguage.setForeground(theme.labelColor);
        lblLanguage.setFont(LABEL_FONT);
        lblLanguage.setLabelFor(localeSelector);

        localeSelector.setVisible(localeVisible);
        lblLanguage.setVisible(localeVisible);
        login.add(lblLanguage, "spanx 2, hidemode 3");
        login.add(localeSelector, "spanx 2, growx, pushx, hidemode 3, gapbottom 8, h 22!");

        // Content pane has no layout manager, so size and place the panel explicitly
        login.setSize(300, localeVisible ? 222 : 170);
        // With the selector shown, the panel is 52 px taller (222 vs 170) and starts 16 px higher
        // (104 vs 120), so it stays roughly centred.
        login.setLocation(140, localeVisible ? 104 : 120);
        pane.add(login);


        loginBtn = createLoginButton();
        loginBtn.setIcon(theme.loginBtnIcon);
        loginBtn.setHorizontalTextPosition(SwingConstants.LEFT);
        loginBtn.addActionListener(e -> doLogin());
        login.add(loginBtn, "spanx 2, ax 50%");

        pane.add(licenseAndCopyrightLabel);

        // This runs only after loginBtn and lblLanguage are assigned, because refreshText
        // dereferences both.
        refreshText();

        // The logo is added last, so it has the highest child index, which Swing paints beneath
        // the earlier children and so acts as the background.
        theme.logoImage.setLocation(0, 0);
        theme.logoImage.setSize(SPLASH_SIZE);
        pane.add(theme.logoImage);
    }

    private void refreshText() {
        loginBtn.setText(i18n("words.login.idp"));
        lblLanguage.setText(i18n("words.language"));
        updateCopyrightLink();
    }

    @Override
    protected void onVisible() {
        requestFocus();
    }

    /** Main entry point; shows the splash on its own. */
    public static void main(String[] args) {
        IdpDesignerSplash ss = new IdpDesignerSplash();
        ss.setVisible(true);
    }

    private void doLogin() {
        IdpProxyWebServer idpProxyWebServer = this.idpProxyWebServer.get();
        if (idpProxyWebServer == null) {
            try {
                // If construction throws, an error is shown and the reference stays empty, so the
                // next click tries again from scratch.
                idpProxyWebServer = new IdpProxyWebServer(
                    () -> GatewayConnectionManager.getInstance().idpLoginStart(null),
                    this::onLoginComplete);
            } catch (IOException e) {
                ErrorUtil.showError("Unable to open login page.", e);
                return;
            }
            idpProxyWebServer.startup();
            this.idpProxyWebServer.set(idpProxyWebServer);
        }

        // Go ahead and initiate login request
        try {
            // A new request is issued on every click, even when the server is reused; a failure is
            // reported, but the running server is kept for a retry.
            idpProxyWebServer.newLoginRequest();
        } catch (Exception e) {
            ErrorUtil.showError("Unable to open login page.", e);
        }
    }

    /**
     * If idpLoginFinish throws, the success notification and the proxy shutdown are both skipped,
     * and the server stays in the reference.
     */
    private void onLoginComplete() throws GatewayException {
        GatewayConnection gatewayConnection = GatewayConnectionManager.getInstance();
        gatewayConnection.idpLoginFinish(null);
        notifyLoginSuccess();

        IdpProxyWebServer idpProxyWebServer = this.idpProxyWebServer.getAndSet(null);
        if (idpProxyWebServer != null && idpProxyWebServer.isRunning()) {
            long t0 = System.nanoTime();
            // Shutdown runs 10 seconds later off the calling thread; because t0 is taken before
            // the delay, the logged duration includes those 10 seconds.
            Executor delayed = CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS);

            CompletableFuture.runAsync(idpProxyWebServer::shutdown, delayed)
                .whenComplete((v, t) -> {
                    LoggerEx log = LoggerEx.newBuilder().build("designer.IdpDesignerSplash");
                    if (t == null) {
                        long t1 = System.nanoTime();
                        log.infof("IdP Proxy Web Server shut down in %s",
                            FormatUtil.formatDuration(TimeUnit.NANOSECONDS.toMillis(t1 - t0)));
                    } else {
                        log.warn("Unexpected problem shutting down IdP Proxy Web Server", t);
                    }
                });
        }
    }

    protected void notifyLoginSuccess() {
        // The window work runs on the EDT through invokeLater, and only once it finishes does
        // thenRunAsync call the superclass notification on the common pool, off the EDT.
        CompletableFuture
            .runAsync(() -> {
                // take focus from the web browser
                setVisible(true);
                toFront();
                requestFocus();

                // try to force the frame to the top of zorder
                setAlwaysOnTop(true);
                repaint();
                setAlwaysOnTop(false);
            }, SwingUtilities::invokeLater)
            .thenRunAsync(super::notifyLoginSuccess);
    }

}
