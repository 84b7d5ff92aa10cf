/*
 * Shows the screen used while the client tries to reach its Gateway again: a header, a red banner
 * row, a spinning indicator, a connection status panel registered with GatewayConnectionManager,
 * and the caller's footer buttons. If the launch context has a parent, start() loads local
 * fallback info in the background. Unless clear() has set the shared cancelFallback flag first,
 * setupFallbackAction then adds a fallback button and a countdown label and starts a one-second
 * Swing timer. When the count runs out, or the button is pressed, FallbackAction restarts the
 * parent against a Gateway on 127.0.0.1.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.LocalFallbackInfo;
import com.garvozo.ignition.client.util.gui.diagnostics.ConnectionStatusPanel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * The panel shown while reconnecting to the Gateway, which contains a header, connection status,
 * footer buttons and, when available, a countdown to a local fallback.
 */
@SuppressWarnings("WeakerAccess")
public class ReconnectPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final Logger log = Logger.getLogger(getClass());

    /**
     * Background of the countdown banner; setupFallbackAction draws the countdown label on it in
     * white.
     */
    private static final Color FALLBACK_BANNER = new Color(0x88, 0x00, 0x00);

    private static final ImageIcon LOADING_ICON = new ImageIcon(ReconnectPanel.class.getResource("/images/loading-orange.gif"));

    /**
     * Launch context attribute key; executeFallback casts its value to byte[] and passes it to
     * restart.
     */
    public static final String FALLBACK_PARAMS = "CLIENT.FALLBACK.PARAMS";

    private JButton[] buttons;

    private JPanel footerPanel;
    private LaunchContext launchContext;
    private JButton fallbackBtn;
    private JPanel fallbackCountdownPanel;
    private JLabel fallbackCountdownLbl;
    /**
     * Starts at the loaded info's value and drops by one on each timer tick; the label is
     * formatted from it.
     */
    private Integer secondsToFallback;
    private String countdownMessage;
    private Timer timer;
    /**
     * Volatile, like the flag below, so a write made by clear() or the loader callback is seen by
     * the other whichever thread it runs on.
     */
    private volatile FallbackAction fallbackAction;
    private volatile boolean cancelFallback = false;
    private ConnectionStatusPanel statusPanel;

    DateFormat dateFormat = new SimpleDateFormat("h:mm:ss a");


    /**
     * Constructor
     *
     * @param buttons The buttons to appear in the footer.
     */
    public ReconnectPanel(JButton... buttons) {
        // Passes a null launch context, so start() never begins a fallback for a panel built this
        // way.
        this(null, buttons);
    }

    public ReconnectPanel(LaunchContext launchContext, JButton... buttons) {
        this.launchContext = launchContext;
        this.buttons = buttons;
        // Only checked when assertions are enabled; the footer is expected to hold at least one
        // button.
        assert buttons.length >= 1;
        initComponents();
    }

    private void initComponents() {
        // One column fixed at 550px. The zero gap keeps the banner flush under the header, and the
        // fourth row, the status panel, takes any extra height; the footer falls into a fifth row
        // with default sizing.
        setLayout(new MigLayout("ins 0", "[550px!]", "[]0[][][grow]"));

        statusPanel = new ConnectionStatusPanel(false);
        GatewayConnectionManager.getInstance().addConnectionStatusListener(statusPanel);
        // Called right after registration, so any listeners this notifies include the new status
        // panel.
        GatewayConnectionManager.getInstance().triggerConnectionStatusListeners();

        //Build header.
        JComponent lblConnectionLost = new FancyHeaderPanel(
            ClientLocalizationManager.get().getStringForBundleKey("ReconnectPane.Title"),
            SvgIconUtil.getIcon("gw-connection-unknown")
        );
        add(lblConnectionLost, "growx, wrap");

        // Fallback countdown banner
        fallbackCountdownPanel = new JPanel(new MigLayout("insets 0 5 0 0"));
        fallbackCountdownPanel.setBackground(FALLBACK_BANNER);
        // Stays empty, and so shows no red, until setupFallbackAction adds the countdown label to
        // it.
        add(fallbackCountdownPanel, "gaptop 0, growx, wrap");

        // Label and progress indicator
        JPanel indicatorPanel = new JPanel(new MigLayout());
        add(indicatorPanel, "wrap");

        JLabel iconLbl = new JLabel();
        iconLbl.setIcon(LOADING_ICON);
        indicatorPanel.add(iconLbl);

        JLabel connectingLbl = new JLabel(ClientLocalizationManager.get().getStringForBundleKey("ReconnectPanel.Searching"));
        indicatorPanel.add(connectingLbl);

        add(statusPanel, "aligny top, grow, wrap");

        //Footer.
        footerPanel = new JPanel(new MigLayout("insets 0 0 5 0"));

        // Buttons are laid out left to right in the order the constructor received them.
        for (int i = 0; i < buttons.length; i++) {
            footerPanel.add(buttons[i]);
        }

        add(footerPanel, "align center");
    }

    // begin the logic to start counting down to a fallback
    public void start() {
        // Clears any earlier clear() so that a fresh start can run the countdown again.
        cancelFallback = false; // reset

        // only if there is a launch context with a parent
        // does it make sense to attempt a fallback
        if (launchContext != null && launchContext.getParent() != null) {
            new LocalFallbackInfo.Loader() {
                @Override
                protected void onInfoLoaded(LocalFallbackInfo info) {
                    // clear() ran while the info was still loading, so no button, label or timer
                    // is created.
                    if (cancelFallback) {
                        log.debug("Connection has been re-established with Gateway, local fallback countdown will not begin");
                    } else {
                        setupFallbackAction(info);
                    }
                }
            }.execute();
        }
    }

    public void clear() {
        cancelFallback = true; // signals the Loader to do nothing if it has not finished yet
        // The timer and the two components exist only after setupFallbackAction has run, so each
        // is null-checked.
        if (timer != null) {
            timer.stop();
        }

        if (fallbackCountdownLbl != null) {
            fallbackCountdownPanel.remove(fallbackCountdownLbl);
        }
        if (fallbackBtn != null) {
            footerPanel.remove(fallbackBtn);
        }
    }

    protected void setupFallbackAction(LocalFallbackInfo info) {
        // The button and the timer share this one action, so both paths end in executeFallback.
        fallbackAction = new FallbackAction(launchContext, info);

        // Build the fallback button
        fallbackBtn = new JButton(
            ClientLocalizationManager.get().getStringForBundleKey("LocalFallbackBtn.Text")
        );

        fallbackBtn.setIcon(new ImageIcon(getClass().getResource("/images/server_to_client_critical_16.png")));
        fallbackBtn.addActionListener(fallbackAction);

        // Read here, before the EDT runnable below, so the label first shows the full count.
        secondsToFallback = fallbackAction.getFallbackInfo().getSecondsToFallback();

        // This is queued before the timer starts, and the first tick comes a second later, so the
        // label exists before any tick updates it.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                footerPanel.add(fallbackBtn);

                countdownMessage = ClientLocalizationManager.get().getStringForBundleKey("LocalFallback.CountdownMessage");

                // The localized message is a format string whose %s receives the remaining seconds
                // as text.
                fallbackCountdownLbl = new AntialiasLabel(String.format(countdownMessage, secondsToFallback.toString()));
                fallbackCountdownLbl.setFont(new Font("Dialog", Font.BOLD, 12));
                fallbackCountdownLbl.setForeground(Color.WHITE);
                fallbackCountdownPanel.add(fallbackCountdownLbl);
                repaint();
            }
        });

        // Swing runs the tick on the EDT. Example with 3 seconds: the ticks at 1s, 2s and 3s show
        // 2, 1 and 0, and the tick at 4s takes the else branch and falls back, so the fallback
        // comes one tick after the label reaches zero.
        timer = new Timer(1000, e -> {
            if (secondsToFallback > 0) {
                secondsToFallback--;
                EventQueue.invokeLater(() -> {
                    fallbackCountdownLbl.setText(String.format(countdownMessage, secondsToFallback.toString()));
                    repaint();
                });
            } else {
                // executeFallback stops this timer, so later ticks do not fire the fallback again.
                EventQueue.invokeLater(() -> fallbackAction.executeFallback());
            }
        });

        timer.start();
    }

    private class FallbackAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private Logger log = Logger.getLogger(getClass());


        private final LaunchContext launchContext;
        private final LocalFallbackInfo fallbackInfo;

        public FallbackAction(LaunchContext launchContext, LocalFallbackInfo info) {
            this.launchContext = launchContext;
            this.fallbackInfo = info;
        }

        public LocalFallbackInfo getFallbackInfo() {
            return fallbackInfo;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            executeFallback();
        }

        public void executeFallback() {
            // Needed when the user presses the button, so the countdown cannot start a second
            // restart.
            if (timer != null) {
                timer.stop();
            }

            // Both schemes point at the same local port from the fallback info, with http listed
            // first; the log line shows only that first address.
            List<GatewayAddress> addresses = new ArrayList<>();
            addresses.add(new GatewayAddress("http", "127.0.0.1", fallbackInfo.getPort(), null));
            addresses.add(new GatewayAddress("https", "127.0.0.1", fallbackInfo.getPort(), null));
            log.debug(String.format("Retargeting to %s at Gateway address %s", fallbackInfo.getFallbackProjectName(), addresses.get(0).toParseableString()));
            // The new connection reuses the fallback params stored on the launch context.
            launchContext.getParent().restart(
                addresses, fallbackInfo.getFallbackProjectName(),
                "C", (byte[]) launchContext.getAttribute(FALLBACK_PARAMS)
            );
        }
    }
}
