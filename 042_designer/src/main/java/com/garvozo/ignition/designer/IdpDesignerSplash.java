/*
 * Builds the undecorated login splash window for identity-provider sign-in and drives the browser
 * login round trip. The constructor places panels by hand on a null-layout content pane, and the
 * login button calls doLogin. doLogin lazily creates and starts one IdpProxyWebServer, keeps it in
 * an AtomicReference, and asks it for a new login request on every click. When the proxy reports
 * completion, onLoginComplete finishes the Gateway login and raises this frame on the EDT before
 * the parent's success handling runs. It also empties the reference and schedules the old server's
 * shutdown ten seconds later.
 */
package com.garvozo.ignition.designer;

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
import com.garvozo.ignition.common.SystemProps;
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

/**
 * A {@link DesignerSplash} implementation used for IdP authentication.
 *
 * <p>
 * The login button starts an in-process {@link IdpProxyWebServer} (reused across
 * attempts) and issues a new login request through it. When the login completes,
 * the Gateway login is finished and the proxy server is shut down after a delay.
 * </p>
 */
public class IdpDesignerSplash extends DesignerSplash {

	private final JButton loginBtn;
	private final JLabel lblLanguage;

	/**
	 * Null until the first successful creation, and null again after each completed login, which
	 * is what makes doLogin build a new server. Both the button handler and the login-complete
	 * callback read and clear this reference.
	 */
	private final AtomicReference<IdpProxyWebServer> idpProxyWebServer = new AtomicReference<>();

	public IdpDesignerSplash() {
		// The window title is the localized login word, then " - ", then the platform name.
		super(BundleUtil.i18n("words.login", new Object[0]) + " - " + BundleUtil.get().getPlatformName());

		IgnitionLookAndFeel.setUndecorated(this);
		setBackground(Color.WHITE);

		// With a null layout, every child added below must be given an explicit size and location
		// within the fixed splash size.
		JPanel pane = new JPanel(null);
		setContentPane(pane);

		FrameDragger.install(pane);

		// Gateway information panel
		Color gwForeground = new Color(0xE7EDF1);
		JPanel gatewayVersionLabel = new JPanel(new MigLayout("ins 0 8 0 4, ay 50%"));
		gatewayVersionLabel.setBackground(theme.gwLabelColor);
		// The initial text shows the gateway name and version, each wrapped in angle brackets; the
		// worker started below runs only after this label has been assigned.
		gwInfoLabel = new JLabel(
			"<" + BundleUtil.get().getGatewayName() + "> | <" + BundleUtil.get().getPlatformVersionString() + ">",
			VectorIcons.get("gateway").setColor(gwForeground),
			JLabel.LEADING
		);
		gwInfoLabel.setForeground(gwForeground);
		gatewayVersionLabel.add(gwInfoLabel, "pushx");

		JButton closeButton = new JButton();
		closeButton.addActionListener(e -> {
			// System.exit ends the whole process, not just this window.
			dispose();
			System.exit(0);
		});
		closeButton.setBorder(BorderFactory.createEmptyBorder());
		closeButton.setBackground(theme.gwLabelColor);
		closeButton.setIcon(VectorIcons.get("frame-close").setColor(gwForeground));
		gatewayVersionLabel.add(closeButton);

		gatewayVersionLabel.setSize(580, 24);
		gatewayVersionLabel.setLocation(0, 0);
		new GwInfoWorker().execute();
		pane.add(gatewayVersionLabel);

		// Login form
		JPanel login = new JPanel(new MigLayout("wrap 2, gapy 0, ins 0"));
		login.setOpaque(false);

		JLabel loginMsg1 = new JLabel();
		loginMsg1.setText(BundleUtil.i18n("words.login.idp.continue", new Object[0]));
		loginMsg1.setForeground(theme.labelColor);
		loginMsg1.setFont(LABEL_FONT_16);
		login.add(loginMsg1, "spanx 2, pushx, ax 50%, h 60!");

		JLabel loginMsg2 = new JLabel();
		loginMsg2.setText(String.format("<html><body style=\"text-align: center;  text-justify: inter-word;\">%s</body></html>",
			BundleUtil.i18n("words.login.idp.browser.msg", new Object[0])
		));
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

		// The language picker appears only when more than one locale is offered and the default
		// language is not English, or when the I18N_DEBUG_WS property is on. For example, two
		// locales with a French default show it, while two locales with an English default hide it
		// unless the property is set.
		boolean localeVisible = (
			localeSelector.getModel().getSize() > 1 &&
			!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())
		) || (boolean) SystemProps.I18N_DEBUG_WS.getValue();

		lblLanguage = new JLabel();
		lblLanguage.setForeground(theme.labelColor);
		lblLanguage.setFont(LABEL_FONT);
		lblLanguage.setLabelFor(localeSelector);

		localeSelector.setVisible(localeVisible);
		lblLanguage.setVisible(localeVisible);

		login.add(lblLanguage, "spanx 2, hidemode 3");
		login.add(localeSelector, "spanx 2, growx, pushx, hidemode 3, gapbottom 8, h 22!");

		// When the language row is visible, the login panel grows from 170 to 222 pixels high and
		// moves up from y=120 to y=104 to fit the label and the 22-pixel selector.
		login.setSize(300, localeVisible ? 222 : 170);
		login.setLocation(140, localeVisible ? 104 : 120);
		pane.add(login);

		loginBtn = createLoginButton();
		loginBtn.setIcon(theme.loginBtnIcon);
		loginBtn.setHorizontalTextPosition(SwingConstants.LEFT);

		// Repeated clicks reuse the running proxy and only issue another login request.
		loginBtn.addActionListener(e -> doLogin());
		login.add(loginBtn, "spanx 2, ax 50%");

		// Copyright and licensing details at bottom
		pane.add(licenseAndCopyrightLabel);

		// This must run after loginBtn and lblLanguage are assigned, because refreshText writes to
		// both; the locale selector calls it again on every language change.
		refreshText();

		// Finally, the background image. Added last so it sits beneath the other components
		theme.logoImage.setLocation(0, 0);
		theme.logoImage.setSize(SPLASH_SIZE);
		pane.add(theme.logoImage);
	}

	private void refreshText() {
		loginBtn.setText(BundleUtil.i18n("words.login.idp", new Object[0]));
		lblLanguage.setText(BundleUtil.i18n("words.language", new Object[0]));
		updateCopyrightLink();
	}

	@Override
	protected void onVisible() {
		requestFocus(); // Give the frame initial focus
	}

	public static void main(String[] args) {
		IdpDesignerSplash ss = new IdpDesignerSplash();
		ss.setVisible(true);
	}

	private void doLogin() {
		IdpProxyWebServer idpProxyWebServer = this.idpProxyWebServer.get();
		// On the first click, or the first click after a completed login, the proxy is built with
		// a supplier that starts the Gateway IdP login and with onLoginComplete as its completion
		// callback.
		if (idpProxyWebServer == null) {
			try {
				idpProxyWebServer = new IdpProxyWebServer(
					() -> GatewayConnectionManager.getInstance().idpLoginStart(null),
					this::onLoginComplete
				);
			} catch (IOException e) {
				// If creation fails, the reference stays null, so the next click tries again from
				// scratch.
				ErrorUtil.showError("Unable to open login page.", e);
				return;
			}
			idpProxyWebServer.startup();
			// The server is published only after startup, so other readers of the reference see
			// either null or a started server.
			this.idpProxyWebServer.set(idpProxyWebServer);
		}

		try {
			// Every click, including the one that created the server, opens a new login request; a
			// failure here is shown to the user but leaves the server in place for another try.
			idpProxyWebServer.newLoginRequest();
		} catch (Exception e) {
			ErrorUtil.showError("Unable to open login page.", e);
		}
	}

	/**
	 * Passed to the proxy as its completion callback. If idpLoginFinish throws, the exception
	 * propagates to that caller before success is notified or the server reference is cleared.
	 */
	private void onLoginComplete() throws GatewayException {
		GatewayConnection gatewayConnection = GatewayConnectionManager.getInstance();
		gatewayConnection.idpLoginFinish(null);

		notifyLoginSuccess();

		// Make sure we have a reference, and that we have something to shut down.
		IdpProxyWebServer idpProxyWebServer = this.idpProxyWebServer.getAndSet(null);
		if (idpProxyWebServer != null && idpProxyWebServer.isRunning()) {
			// Shut the server down after a 10 second delay
			long t0 = System.nanoTime();
			Executor delayed = CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS);
			CompletableFuture
				.runAsync(idpProxyWebServer::shutdown, delayed)
				.whenComplete((v, t) -> {
					LoggerEx log = LoggerEx.newBuilder().build("designer.IdpDesignerSplash");
					if (t == null) {
						long t1 = System.nanoTime();
						long dMs = TimeUnit.NANOSECONDS.toMillis(t1 - t0);
						log.infof("IdP Proxy Web Server shut down in %s", FormatUtil.formatDuration(dMs));
					} else {
						log.warn("Unexpected problem shutting down IdP Proxy Web Server", t);
					}
				});
		}
	}

	/**
	 * Brings this frame to the front on the EDT, then hands off to the parent implementation.
	 */
	@Override
	protected void notifyLoginSuccess() {
		// SwingUtilities::invokeLater serves as the executor, so the window calls run on the EDT.
		// thenRunAsync then runs the parent's notifyLoginSuccess on the default async executor,
		// and only after the raise has completed without an exception.
		CompletableFuture.runAsync(() -> {
			setVisible(true);
			toFront();
			requestFocus();

			// Briefly toggle always-on-top to force the frame in front of other windows
			setAlwaysOnTop(true);
			repaint();
			setAlwaysOnTop(false);
		}, SwingUtilities::invokeLater).thenRunAsync(super::notifyLoginSuccess);
	}
}
