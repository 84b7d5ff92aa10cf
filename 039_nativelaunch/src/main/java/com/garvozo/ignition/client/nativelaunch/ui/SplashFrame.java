package com.garvozo.ignition.client.nativelaunch.ui;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.config.GatewayInfoBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ProjectsConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ScreenBean;
import com.garvozo.ignition.client.nativelaunch.error.HttpResponseException;
import com.garvozo.ignition.client.nativelaunch.ui.component.Dragger;
import com.garvozo.ignition.client.nativelaunch.ui.component.IndeterminateIndicator;
import com.garvozo.ignition.client.nativelaunch.ui.component.ProgressBar;
import com.garvozo.ignition.client.nativelaunch.ui.component.SimpleLayout;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;
import com.garvozo.ignition.client.nativelaunch.util.Crc32InputStream;
import com.garvozo.ignition.client.nativelaunch.util.GatewayCommUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingWorker;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * SplashFrame is the frame that is initially seen by the user and shows the downloading progress bar.
 * It also holds the Configure Gateway button.  SplashFrame extends JFrame and relies on
 * CenteringPanel to manage correct window operation on multiple monitors.
 */
public class SplashFrame extends JFrame {
    /**
     * SerialVersion ID
     */
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(SplashFrame.class);

    public static final String FRAME_NAME = "GatewayPingFrame";

    public static final String SUCCESS = "SUCCESS";

    private static final String BG_IMAGE = "/images/splash/splash_background2.png";

    private static final ImageIcon CONFIG_BTN_ICON = new ImageIcon(SplashFrame.class.getResource("/images/splash/Splash_Configure_Gateway_Button.png"));
    private static final ImageIcon CONFIG_BTN_ROLLOVER_ICON = new ImageIcon(SplashFrame.class.getResource("/images/splash/Splash_Configure_Gateway_Button_ON.png"));
    
    private static final ImageIcon CLOSE_BTN_ICON = new ImageIcon(SplashFrame.class.getResource("/images/splash/Splash_Close_Button.png"));
    private static final ImageIcon CLOSE_BTN_ROLLOVER_ICON = new ImageIcon(SplashFrame.class.getResource("/images/splash/Splash_Close_Button_ON.png"));
    
    private static final int FRAME_W = 349;
    private static final int FRAME_H = 374;
    private static final Dimension SIZE = new Dimension(FRAME_W, FRAME_H);
    

    private static final int PBAR_X = 50;
    private static final int PBAR_Y = 250;
    private static final int PBAR_PADDING_Y = 15;
    private static final int PBAR_W = 249;
    private static final int PBAR_H = 5;
    private static final int INDICATOR_SIZE = 20;

    /**
     * JPanel on which most of the GUI content is drawn and the centering of the visible JFrame is managed
     */
    private JPanel pingPanel;

    /**
     * The downloading progress bar that visually indicates the progress of the downloads.
     */
    ProgressBar progressBar;
    
    /**
     * The "indeterminate indicator" 
     */
    IndeterminateIndicator indicator;

    /**
     * Background image
     */
    BufferedImage background;

    private CenteringPanel centerPanel;

    private SwingWorker<String, String> commWorker;

    private LaunchConfigBean config;

    private ResourceBundle bundle;

    private String message = "";

    /**
     * The splash frame constructor initializes the main SplashScreen.
     * 
     * @param bundle  the resource bundle for localization
     * @param config  the configuration
     */
    public SplashFrame(ResourceBundle bundle, LaunchConfigBean config) {
        this.bundle = bundle;
        this.config = config;

        setTitle(bundle.getString("ClientLauncher.FrameTitle"));
        setName(FRAME_NAME);
        setIconImage(ClientLauncher.ICON_16x16_IMAGE);
        setUndecorated(true);
        
        // Initialize with contacting message
        message = bundle.getString("SplashFrame.ContactingGateway");
        
        // Try loading the background image.
        InputStream resourceStream = this.getClass().getResourceAsStream(BG_IMAGE);
        // The assert applies only with assertions enabled. A failed read leaves background null,
        // and paintComponent then skips the image.
        assert resourceStream != null;
        try {
            background = ImageIO.read(resourceStream);
        } catch (IOException e) {
            logger.error("IOException thrown when reading " + BG_IMAGE, e);
        }

        setSize(SIZE);

        // Centerpanel manages the centering of the visible JFrame.
        centerPanel = new CenteringPanel(bundle);
        centerPanel.setPreferredSize(SIZE);

        setContentPane(centerPanel);

        // Dragging the window is enabled only outside full-screen mode.
        if (!config.isFullScreenMode()) {
            Dragger dragger = new Dragger(centerPanel);
            centerPanel.addMouseListener(dragger);
            centerPanel.addMouseMotionListener(dragger);
        }

        pingPanel = new JPanel() {
            /**
             * svuid
             */
            private static final long serialVersionUID = 1L;

            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                
                super.paintComponent(g2d); // call JPanel's paint so that we end up with the default panel background

                // Draw the background image, using ourself as the ImageObserver
                if (background != null) {
                    g2d.drawImage(background, 0, 0, this);
                }

                g2d.setFont(ClientLauncher.FONT_14_BOLD);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(ClientLauncherUtil.bundleColor(bundle, "SplashFrame.FontColor"));
                // The message baseline sits 15 px above the bar, at y 235; the percentage below it
                // is drawn at 250 + 15 + 16 = 281.
                g2d.drawString(message, PBAR_X, PBAR_Y - PBAR_PADDING_Y);
                
                // If the progress bar was displayed, draw a progress bar with percentage under the progress bar.
                if (progressBar.isEnabled()) {
                    int progressVal = progressBar.getProgress();
                    String progressStr = progressVal + "%";
                    g2d.drawString(progressStr, PBAR_X, PBAR_Y + PBAR_PADDING_Y + 16);
                }
            }
        };

        pingPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Re-apply the frame size and center it whenever the panel is shown
                SplashFrame.this.setSize(SIZE);
                // Re-applying size and centering on each show keeps the frame at the fixed 349 x
                // 374 on the configured screen.
                ClientLauncherUtil.centerComponent(SplashFrame.this, config.getScreenInfo());
            }
        });

        progressBar = new ProgressBar(bundle);
        progressBar.setEnabled(false);
        progressBar.setProgress(0);
        // The height is PBAR_H + 1, so 6 px.
        progressBar.setBounds(PBAR_X, PBAR_Y, PBAR_W, PBAR_H + 1);
        pingPanel.add(progressBar);
        
        indicator = new IndeterminateIndicator(ClientLauncherUtil.bundleColor(bundle, "SplashFrame.IndicatorColor"));
        // x 279 plus size 20 puts the indicator's right edge at 299, the same as the bar's (50 +
        // 249).
        indicator.setBounds(279, 220, INDICATOR_SIZE, INDICATOR_SIZE);
        indicator.setVisible(false);
        pingPanel.add(indicator);

        centerPanel.setChildPanel(pingPanel);
        pingPanel.setPreferredSize(SIZE);
        pingPanel.setLayout(new BorderLayout());

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new SimpleLayout(FRAME_W, 39));

        buttonPane.setOpaque(false);

        String version = bundle.getString("ClientLauncher.version");
        // The literal "dev" version shows as " (dev version)"; any other value is prefixed with "
        // v", so "8.1" shows " v8.1".
        if ("dev".equals(version)) {
            version = " (dev version)";
        } else {
            version = " v" + version;
        }
        JLabel productLabel = new JLabel(bundle.getString("ClientLauncher.Product.Label") + version);
        productLabel.setFont(ClientLauncher.FONT_10_BOLD);
        productLabel.setBounds(30, 17, 200, 15);
        productLabel.setForeground(ClientLauncherUtil.bundleColor(bundle, "SplashFrame.DarkFontColor"));

        buttonPane.add(productLabel);

        JButton configButton = new JButton() {
            /**
             * svuid
             */
            private static final long serialVersionUID = 1L;

            public JToolTip createToolTip() {
                return ClientLauncherUtil.createLauncherToolTip(bundle);
            }

            public Point getToolTipLocation(MouseEvent e) {
                return new Point(-80, -40);
            }
        };
        configButton.setToolTipText(bundle.getString("SplashFrame.ConfigButton.Tooltip"));

        configButton.setBorder(BorderFactory.createEmptyBorder());
        configButton.setIcon(CONFIG_BTN_ICON);
        configButton.setRolloverIcon(CONFIG_BTN_ROLLOVER_ICON);
        configButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showConfigDialog(null);
            }
        });

        buttonPane.add(configButton);

        JButton exitButton = new JButton() {
            /**
             * svuid
             */
            private static final long serialVersionUID = 1L;

            public JToolTip createToolTip() {
                return ClientLauncherUtil.createLauncherToolTip(bundle);
            }

            public Point getToolTipLocation(MouseEvent e) {
                return new Point(-10, -40);
            }
        };
        exitButton.setToolTipText(bundle.getString("SplashFrame.ExitButton.Tooltip"));

        exitButton.setBorder(BorderFactory.createEmptyBorder());
        exitButton.setIcon(CLOSE_BTN_ICON);
        exitButton.setRolloverIcon(CLOSE_BTN_ROLLOVER_ICON);
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                // Closing ends the whole JVM, not just this frame.
                System.exit(0);
            }
        });
        
        buttonPane.add(configButton);

        if (config.showCloseButton()) {
            // Now that we've loaded the close button we can calculate these exactly:
            configButton.setBounds(FRAME_W - 73, 9, CONFIG_BTN_ICON.getIconWidth(), CONFIG_BTN_ICON.getIconHeight());

            exitButton.setBounds(FRAME_W - 38, 9, CLOSE_BTN_ICON.getIconWidth(), CLOSE_BTN_ICON.getIconHeight());


            buttonPane.add(exitButton);
        } else {
            configButton.setBounds(FRAME_W - 38, 9, CONFIG_BTN_ICON.getIconWidth(), CONFIG_BTN_ICON.getIconHeight());
        }

        pingPanel.add(buttonPane, BorderLayout.PAGE_END);

        // If this is a fullscreen launch, set frame bounds to entire screen.
        if ("fullscreen".equals(config.getWindowMode())) {
            ScreenBean screenInfo = config.getScreenInfo();
            setBounds(screenInfo.getScreenBounds());
            setMaximizedBounds(screenInfo.getScreenBounds());
            setVisible(true);

            // Use full screen exclusive mode if requested
            if (config.getScreenInfo().isExclusiveFullscreen()){
                config.getScreenInfo().getScreen().setFullScreenWindow(this);
            }
        } else {
            setVisible(true);
            ClientLauncherUtil.centerComponent(this, config.getScreenInfo());
        }

        // If no gateway address is set, no need to ping first, just show config dialog.
        if (config.getGatewayAddr().length() == 0 && config.getGatewayBackupAddr().length() == 0) {
            showConfigDialog(null);
        } else {
            // The CommWorker starts the sequence of pings, configfile reads, and jar download steps.
            commWorker = new CommWorker(pingPanel, config);

            commWorker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only progress events update the bar; their values are 0 to 100 from
                    // setProgress. The repaint redraws the percentage text in paintComponent.
                    if ("progress".equals(evt.getPropertyName())) {
                        int progressVal = (Integer) evt.getNewValue();
                        progressBar.setProgress(progressVal);
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                pingPanel.repaint();
                            }
                        });
                    }
                }
            });
            commWorker.execute();
        }
    }

    /**
     * showConfigDialog tells the currently displayed frame to dispose and opens a new config dialog.  If errorMsg
     * is set, then the next frame that opens shows this message in an error dialog.   Even if there is a current
     * commWorker running and pinging the gateway, it is cancelled.
     * 
     * @param errorMsg An optional error message to show in addition to the config dialog.
     */
    private void showConfigDialog(String errorMsg) {
        // Cancelling interrupts the worker. Its done() then sees the cancellation and does not
        // open a config dialog of its own.
        if (commWorker != null) {
            commWorker.cancel(true);
        }

        // Full-screen mode keeps this frame open; other modes dispose it before the config frame
        // opens.
        if (!config.isFullScreenMode()) {
            dispose();
        }

        new GatewayConfigFrame(bundle, config, errorMsg);
    }

    /**
     * CommWorker is a background thread that will ping the gateway, read the configFile, and download the jars.
     * It tells the progress bar how far along the download is and updates the progress bar accordingly.
     */
    @SuppressWarnings("hiding")
    private class CommWorker extends SwingWorker<String, String> {
        private boolean isPrimaryConnected = false;
        private boolean isBackupConnected = false;
        private ProjectsConfigBean projects = null;
        private JPanel pingPanel;
        private LaunchConfigBean gwConfig;
        private int timeoutSecs;
        private int maxRetries;
        private String gatewayAddr;
        private String gatewayBackupAddr;
        private boolean unlimitedRetries = false;
        private GatewayInfoBean useableGatewayInfo = null;

        /**
         * CommWorker initializes the state of a work unit which will contact the gateway
         * 
         * @param pingPanel the panel to repaint when the status message changes.
         */
        public CommWorker(JPanel pingPanel, LaunchConfigBean gwConfig) {
            super();
            this.pingPanel = pingPanel;
            this.gwConfig = gwConfig;
            gatewayAddr = gwConfig.getGatewayAddr();
            gatewayBackupAddr = gwConfig.getGatewayBackupAddr();
            timeoutSecs = gwConfig.getTimeoutSecs();
            maxRetries = gwConfig.getRetries();
            // -1 means retry without limit. Each pass of initConnect then makes one attempt, and
            // the outer loop repeats after a delay until a gateway answers or the worker is
            // interrupted.
            if (maxRetries == -1) {
                unlimitedRetries = true;
                maxRetries = 0;
            } else {
                maxRetries = gwConfig.getRetries();
            }
        }

        /**
         * doInBackground contacts the Gateway, reads the configFile, and downloads the jars.
         * This method is executed on a background thread managed by SwingWorker.
         * 
         * @return SUCCESS to indicate success, or a String with an error message if it fails.
         */
        protected String doInBackground() throws Exception {
            String result = null;
            indicator.setVisible(true);
            result = initConnect();
            if (SUCCESS.equals(result)) {
                result = doDownloads();
            } else {
                // The fallback is tried only after both primary and backup fail, and only when a
                // fallback address is set; otherwise the error from initConnect is returned.
                String fallbackAddr = gwConfig.getGatewayFallbackAddr();
                if (fallbackAddr != null && fallbackAddr.length() > 0) {
                    result = connectFallbackGateway();
                }
                if (SUCCESS.equals(result)) {
                    result = doDownloads();
                }
            }
            return result;
        }

        /**
         * Process method is called with the published messages and updates the
         * status message that notifies the user of the steps the client launcher has completed.
         */
        protected void process(List<String> messages) {
            // Several publish calls can arrive in one batch, so only the latest message is shown.
            if (messages.size() > 0) {
                message = messages.get(messages.size() - 1);
                pingPanel.repaint();
            }
        }

        /**
         * done is called back on the main event dispatch thread after the worker thread completes its work.
         */
        @Override
        protected void done() {
            String result = null;
            try {
                // get() returns what doInBackground returned. Anything but SUCCESS, including
                // null, opens the config dialog with that text as the error message.
                result = get();
                if (result != null && SUCCESS.equals(result)) {
                    // In full-screen mode this frame is not disposed when the next frame opens.
                    if (!config.isFullScreenMode()) {
                        dispose();
                    }
                    new ClientLauncherFrame(bundle, projects, config, useableGatewayInfo);
                    return;
                }
            } catch (InterruptedException e) {
                logger.warn("InterruptedException thrown by CommWorker", e);
            } catch (CancellationException e) {
                logger.debug("CancellationException thrown by CommWorker", e);
            } catch (ExecutionException e) {
                // The general message replaces the exception as the error shown with the config
                // dialog. An interruption leaves result null, so the dialog opens without a
                // message.
                logger.error("ExecutionException thrown by CommWorker", e);

                String generalFailMsg = bundle.getString("SplashFrame.Error.GeneralGatewayError");
                logger.error(generalFailMsg, e);
                result = generalFailMsg;
            }

            //Don't show the config dialog if the commWorker was cancelled.
            if (!commWorker.isCancelled()) {
                showConfigDialog(result);
            }
        }

        /**
         * doDownloads happens after the worker is sure there is a good connection
         * to the gateway.  It downloads content from the gateway, first checking
         * for jar updates and then getting the configuration for available projects.
         * 
         * @return SUCCESS if the downloads were successful, or an error message if they failed
         * @throws Exception
         */
        private String doDownloads() throws Exception {
            String result = "";
            publish(bundle.getString("SplashFrame.CheckingLocalFiles"));
            result = maybeDownloadJars();
            if (SUCCESS.equals(result)) {
                publish(bundle.getString("SplashFrame.DownloadingProjects"));
                result = getProjects();
            }
            return result;
        }

        /**
         * initConnect does the actual work of pinging the gateway and definitely runs in the worker
         * thread, off the event dispatch thread.  It pings the gateway until it gets a response,
         * making as many attempts as specified by the config.
         * 
         * @return SUCCESS for success, String error message if it failed.
         * @throws Exception
         */
        private String initConnect() throws Exception {
            String result = null;

            // The reachability flags are cleared first, so a failed run never leaves flags set
            // from an earlier run.
            config.setPrimaryGatewayReachable(false);
            config.setBackupGatewayReachable(false);

            while (true) {
                // With retries N there are N + 1 attempts per pass and a sleep of timeoutSecs
                // between them; retries 2 and timeout 10 give three attempts and two 10000 ms
                // waits. Unlimited mode runs this with maxRetries 0, so one attempt per pass. Any
                // negative value other than -1 makes this loop run zero times and leaves result
                // null.
                for (int i = 0; i <= maxRetries; i++) {
                    try {
                        if (i > 0) {
                            publish(String.format(bundle.getString("SplashFrame.AttemptingAgain"), i));
                        } else {
                            publish(bundle.getString("SplashFrame.ContactingGateway"));
                        }
                        GatewayInfoBean gwInfo = GatewayCommUtil.pingGateway(gatewayAddr, timeoutSecs);
                        logger.debug("initConnect returned the following gwinfo:" + gwInfo.toString());
                        config.setPlatformEdition(gwInfo.getPlatformEdition());
                        config.setAllowDesignerSso(gwInfo.allowDesignerSso());

                        String redundantStatus = gwInfo.getRedundantNodeActiveStatus();
                        if (redundantStatus == null) {
                            //A gateway that reports no redundancy status is treated as active.
                            redundantStatus = "Active";
                        }

                        if ("RUNNING".equals(gwInfo.getContextStatus()) && "Active".equals(redundantStatus)) {
                            String baseAddr = gatewayAddr.split(":")[0];
                            String[] basePorts;
                            int slashIdx = gatewayAddr.indexOf("/");
                            if (slashIdx > -1) {
                                basePorts = gatewayAddr.substring(0, slashIdx).split(":");
                            } else {
                                basePorts = gatewayAddr.split(":");
                            }
                            String[] returnedAddrElements = gwInfo.getGatewayAddress().split(":");

                            //Respect the ports set on the configured gateway, if any, then fallback to those returned from ping
                            if (basePorts.length > 1) {
                                baseAddr += ":" + basePorts[1];
                                if (basePorts.length > 2) {
                                    baseAddr += ":" + basePorts[2];
                                }
                            } else {
                                if (returnedAddrElements.length > 1) {
                                    baseAddr = baseAddr + ":" + returnedAddrElements[1];
                                }
                                if (returnedAddrElements.length > 2) {
                                    baseAddr += ":" + returnedAddrElements[2];
                                }
                            }

                            result = SUCCESS;
                            isPrimaryConnected = true;
                            useableGatewayInfo = gwInfo;
                            useableGatewayInfo.setGatewayAddress(baseAddr);
                            config.setPrimaryGatewayReachable(true);
                            // A temporary connection leaves the saved configuration untouched.
                            // Otherwise the backup becomes the first redundant backup the primary
                            // reports, or empty when it reports none. That value reaches the
                            // config only when the user has not overridden the backup, and the
                            // config is saved either way.
                            if (!config.isTempConnection()) {
                                if (gwInfo.getRedundantBackups().size() > 0) {
                                    gatewayBackupAddr = gwInfo.getRedundantBackups().get(0);
                                } else {
                                    gatewayBackupAddr = "";
                                }
                                if (!config.wasGatewayBackupOverridden()) {
                                    config.setGatewayBackupAddr(gatewayBackupAddr, false);
                                }
                                ClientLauncherUtil.saveLaunchConfig(config);
                            }
                            // Leaves the retry loop; the SUCCESS check below then leaves the outer
                            // loop.
                            break;
                        }

                        if (!"Active".equals(redundantStatus)) {
                            result = "Gateway is running, but is not active. Status is: " + redundantStatus;
                        } else {
                            result = "Gateway did not return a status of RUNNING: " + gwInfo.getContextStatus();
                        }
                        logger.error(result);

                    } catch (Exception e) {
                        result = handleConnectException(e);
                    }

                    //Try the backup gateway if the primary could not be used.
                    if (!isPrimaryConnected && config.getGatewayBackupAddr().length() > 0) {
                        try {
                            GatewayInfoBean gwInfo = GatewayCommUtil.pingGateway(gatewayBackupAddr, timeoutSecs);
                            String redundantStatus = gwInfo.getRedundantNodeActiveStatus();
                            config.setPlatformEdition(gwInfo.getPlatformEdition());
                            config.setAllowDesignerSso(gwInfo.allowDesignerSso());

                            if (redundantStatus == null) {
                                //A gateway that reports no redundancy status is treated as active.
                                redundantStatus = "Active";
                            }

                            if ("RUNNING".equals(gwInfo.getContextStatus()) && "Active".equals(redundantStatus)) {
                                // Same host and port merge as for the primary, applied to the
                                // backup address.
                                String baseAddr = gatewayBackupAddr.split(":")[0];
                                String[] basePorts;
                                int slashIdx = gatewayBackupAddr.indexOf("/");

                                if (slashIdx > -1) {
                                    basePorts = gatewayBackupAddr.substring(0, slashIdx).split(":");
                                } else {
                                    basePorts = gatewayBackupAddr.split(":");
                                }
                                String[] returnedAddrElements = gwInfo.getGatewayAddress().split(":");
                                //Respect the ports set on the configured gateway, if any, then fallback to those returned from ping
                                if (basePorts.length > 1) {
                                    baseAddr += ":" + basePorts[1];
                                    if (basePorts.length > 2) {
                                        baseAddr += ":" + basePorts[2];
                                    }
                                } else {
                                    if (returnedAddrElements.length > 1) {
                                        baseAddr += ":" + returnedAddrElements[1];
                                    }
                                    if (returnedAddrElements.length > 2) {
                                        baseAddr += ":" + returnedAddrElements[2];
                                    }
                                }

                                isBackupConnected = true;
                                result = SUCCESS;
                                useableGatewayInfo = gwInfo;
                                useableGatewayInfo.setGatewayAddress(baseAddr);
                                config.setBackupGatewayReachable(true);
                                break;
                            }

                            if (!"Active".equals(redundantStatus)) {
                                result = "Backup Gateway is running, but is not active. Status is: " + redundantStatus;
                            } else {
                                result = "Backup Gateway did not return a status of RUNNING: " + gwInfo.getContextStatus();
                            }
                            logger.error(result);
                        } catch (Exception e) {
                            result = handleConnectException(e);
                        }
                        if (isBackupConnected) {
                            break;
                        }
                    }

                    //If we have retries left, let's wait a bit.
                    if (i < maxRetries) {
                        // Sleeps timeoutSecs seconds between attempts in the same pass, but not
                        // after the last one.
                        Thread.sleep(timeoutSecs * 1000);
                    }
                }

                //Definitely break out if we got a successful connection to one gateway.
                if (SUCCESS.equals(result)) {
                    break;
                }

                //No gateway reached; keep trying only if unlimited retries has been set.
                if (unlimitedRetries) {
                    logger.debug("No gateways available, retry count is set to unlimited. Will try again after delay.");
                    publish(bundle.getString("SplashFrame.AttemptingAgain.Unlimited"));
                    Thread.sleep(timeoutSecs * 1000);
                } else {
                    //unlimitedRetries=false, we have no successful attempts, end the while loop at this point
                    break;
                }
            }

            return result;
        }

        /**
         * Turns a ping failure into the error text shown with the config dialog; HTTP 503 gets its
         * own wording.
         */
        private String handleConnectException(Exception e) {
            String result;

            if (e instanceof HttpResponseException) {
                HttpResponseException hre = (HttpResponseException) e;

                if (503 == hre.getResponseCode()) {
                    result = String.format("Gateway reported a temporary overload (http status code 503)");

                    logger.error(result);
                } else {
                    result = String.format("Gateway is unavailable (http status code %d, %s)", hre.getResponseCode(), hre.getResponseMessage());

                    logger.error(result);
                }
            } else {
                result = "Connection exception: " + e.getMessage();
            }

            return result;
        }

        private String connectFallbackGateway() {
            String result = "";
            String fallbackAddr = gwConfig.getGatewayFallbackAddr();
            GatewayInfoBean gwInfo = null;

            for (int i = 0; i <= maxRetries; i++) {
                if (i > 0) {
                    publish(String.format(bundle.getString("SplashFrame.AttemptingAgain"), i));
                } else {
                    publish(bundle.getString("SplashFrame.AttemptingFallback"));
                }
                try {
                    gwInfo = GatewayCommUtil.pingGateway(fallbackAddr, timeoutSecs);
                    logger.debug("connectFallbackGateway() returned the following gwinfo:" + gwInfo.toString());

                    // Unlike primary and backup, the fallback only needs a RUNNING status. The
                    // redundancy status is not checked, and the configured address is used as is,
                    // with no port merging.
                    if ("RUNNING".equals(gwInfo.getContextStatus())) {
                        config.setAllowDesignerSso(gwInfo.allowDesignerSso());
                        useableGatewayInfo = gwInfo;
                        useableGatewayInfo.setGatewayAddress(fallbackAddr);
                        config.setFallbackGatewayReachable(true);
                        result = SUCCESS;
                        break;
                    }
                } catch (Exception e) {
                    result = handleConnectException(e);
                }

                if (i < maxRetries) {
                    try {
                        Thread.sleep(timeoutSecs * 1000);
                    } catch (InterruptedException e) {
                        result = "Thread sleep interrupted";
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * maybeDownloadJars is called to make sure the jars stored locally match the jars served on the gateway.
         * It detects if a download is needed to get the latest jars, and if a download is needed it performs the
         * necessary request to the gateway to get the jars.
         * 
         * @return SUCCESS if the jars were downloaded successfully, and a string describing the error message otherwise.
         */
        private String maybeDownloadJars() throws Exception {
            String result = null;
            int jarCount = 1;
            for (int i = 0; i <= 5; i++) {
                try {
                	// TODO: FIXME, stop using the number of jars in here.
                    publish(String.format(bundle.getString("SplashFrame.DownloadingPackages"), 1, jarCount));
                    boolean launchClientSuccess = maybeDownloadLaunchClient(useableGatewayInfo.getGatewayAddress(),
                            timeoutSecs);
                    if (launchClientSuccess) {
                        result = SUCCESS;
                        break;
                    }
                } catch (Exception e) {
                    // An HTTP 503 is retried, and any other HTTP status ends the attempts at once.
                    // Other exceptions are retried. There are at most six attempts, with a
                    // timeoutSecs sleep after each failed one except the last.
                    if (e instanceof HttpResponseException) {
                        HttpResponseException hre = (HttpResponseException) e;

                        if (503 == hre.getResponseCode()) {
                            result = String.format("Jar download: Gateway %s reported a temporary overload (http status code 503)", hre.getUrl());

                            logger.info(result);
                        } else {
                            result = String.format("Caught exception during jar download: Gateway returned status code %d, %s", hre.getResponseCode(), hre.getResponseMessage());
                            logger.error(result);
                            break;
                        }
                    } else {
                        result = "Caught Exception during jar download:" + e.getMessage();
                        logger.error("Caught Exception during jar download", e);
                    }
                }

                if (i < 5) {
                    Thread.sleep(timeoutSecs * 1000);
                }
            }

            return result;
        }

        /**
         * getProjects is called to request a list of the projects available on the gateway.
         * 
         * @return SUCCESS if the project info is retrieved successfully and a string describing the error if not.
         */
        private String getProjects() throws Exception {
            String result = null;

            for (int i = 0; i <= 5; i++) {
                try {
                    publish(bundle.getString("SplashFrame.DownloadingProjects"));

                    projects = GatewayCommUtil.getProjects(gwConfig, useableGatewayInfo.getGatewayAddress(), timeoutSecs);

                    if (projects != null) {
                        result = SUCCESS;
                        break;
                    }
                } catch (Exception e) {
                    // Same retry rule as the jar download: 503 and non-HTTP failures retry, other
                    // HTTP statuses stop, and there are at most six attempts.
                    if (e instanceof HttpResponseException) {
                        HttpResponseException hre = (HttpResponseException) e;

                        if (503 == hre.getResponseCode()) {
                            result = String.format("Jar download: Gateway reported a temporary overload (http status code 503)");
                            logger.info(result);
                        } else {
                            result = String.format("Exception during project info download: Gateway is unavailable (http status code %d, %s)",
                                    hre.getResponseCode(), hre.getResponseMessage());
                            logger.error(result);
                            break;
                        }
                    } else {
                        result = "Exception during project downloads: " + e.getMessage();
                        logger.error("Exception during project downloads", e);
                    }
                }

                if (i < 5) {
                    Thread.sleep(timeoutSecs * 1000);
                }
            }

            // A non-null projects result counts as success even if an earlier attempt left an
            // error message in result.
            if (projects != null) {
                result = SUCCESS;
            }

            return result;
        }

        /**
         * maybeDownloadLaunchClient downloads launchclient.jar if necessary.
         *
         * @param gatewayAddr the address of the gateway to get the jars from
         * @param timeoutSecs the IO timeout to use for requests
         * @return true if a valid local launchclient.jar is available
         * @throws MalformedURLException if the gatewayAddr is malformed
         * @throws IOException if there is an error reading or writing during the download operation
         */
        private boolean maybeDownloadLaunchClient(String gatewayAddr, int timeoutSecs) throws MalformedURLException, IOException {
            boolean success = false;

            String response = GatewayCommUtil.getGatewayRawResponse(gatewayAddr, "/system/launchclient-info", timeoutSecs, null);
            if (response != null && response.contains(",")) {
                // The response is read as two comma-separated key=value parts, and only the text
                // after the first '=' in each is used: "x=1048576,y=305419896" gives length
                // 1048576 and checksum 305419896. A missing '=' or a non-numeric value throws, and
                // maybeDownloadJars retries that as a general exception.
                String[] responseParts = response.split(",");
                String expectedLengthStr = responseParts[0].split("=")[1];
                String expectedChecksumStr = responseParts[1].split("=")[1];
                long expectedLength = Long.valueOf(expectedLengthStr);
                long expectedChecksum = Long.valueOf(expectedChecksumStr);
                logger.debug(String.format("Expected length=%s, expected CRC=%s", expectedLengthStr, expectedChecksumStr));

                String dataFolder = config.getDataFolder();
                // dataFolder is joined without a separator, so it must already end with one.
                File localJar = new File(dataFolder + "launchclient.jar");
                File chkFile = new File(dataFolder + "launchclient.jar" + ".chk");

                // Download if one of the launchclient.jar file or chk file does not exist,
                // OR if the chk file does not have the correct checksum
                boolean needToDownload = true;
                // Only the stored checksum is compared with the server's; the expected length is
                // used for logging alone. The .chk file holds one 8-byte long as written by
                // DataOutputStream, and a shorter file makes readLong throw.
                if (localJar.exists() && chkFile.exists()) {
                    DataInputStream dis = null;
                    try {
                        dis = new DataInputStream(new FileInputStream(chkFile));
                        long checksum = dis.readLong();
                        if (checksum == expectedChecksum) {
                            needToDownload = false;
                            success = true;
                            logger.debug("Local file checksum and server checksum match, local launchclient.jar will be used");
                        } else {
                            logger.info("Local file checksum and server checksum do not match, launchclient.jar needs to be downloaded");
                        }
                    } finally {
                        IOUtils.closeQuietly(dis);
                    }
                }


                if (needToDownload) {
                	// During the download the busy indicator is hidden and the percentage bar
                	// shown instead.
                	indicator.setVisible(false);
                	progressBar.setEnabled(true);
                    progressBar.setProgress(0);
                    // Download and unpack this launchclient.jar
                    String url = "http://" + GatewayCommUtil.removeExtraneous(gatewayAddr) + "/system/launchbin/" + "launchclient.jar";
                    logger.info(String.format("Downloading \"%s\" (timeout=%d)...", url, timeoutSecs));
                    HttpURLConnection con = GatewayCommUtil.getGatewayConnection(url, timeoutSecs, null);
                    int len = con.getContentLength();
                    InputStream input = con.getInputStream();

                    long start = System.currentTimeMillis();
                    logger.info(String.format("Starting download of %d bytes", len));
                    long totalRead = 0;
                    Crc32InputStream unpackedInput = new Crc32InputStream(new ProgressInputStreamWrapper(input, len));
                    FileOutputStream unpackedOutput = new FileOutputStream(localJar);

                    try {
                        byte[] buf = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = unpackedInput.read(buf)) != -1) {
                            totalRead += bytesRead;
                            unpackedOutput.write(buf, 0, bytesRead);
                        }
                        unpackedInput.close();
                    }
                    finally {
                        unpackedOutput.close();
                        // This check runs in finally, after the output file is closed. When fewer
                        // bytes arrive than the Content-Length header gave, the partial jar stays
                        // on disk and no new .chk file is written.
                        if (totalRead < len) {
                            throw new IOException(String.format("Only read %d bytes in %dms!", totalRead, System.currentTimeMillis() - start));
                        }
                    }

                    long checksum = unpackedInput.getChecksum();
                    long fileSize = unpackedInput.getByteCount(); // total bytes read from the stream
                    logger.debug("Local checksum is " + checksum);

                    if (expectedChecksum != checksum) {
                        throw new IOException(String.format("Error after downloading! Server reported file size=%d and checksum=%d, but downloaded file has file size=%d and checksum=%d",
                                expectedLength, expectedChecksum, fileSize, checksum));
                    }

                    // The checksum file is written only after the downloaded CRC matches the
                    // server's, so a later launch skips the download only when this file holds the
                    // expected value.
                    DataOutputStream chkOutput = new DataOutputStream(new FileOutputStream(chkFile));
                    try {
                        chkOutput.writeLong(unpackedInput.getChecksum());
                        success = true;
                    } finally {
                        chkOutput.close();
                    }


                    // Resets the worker's progress property, and through the listener the bar,
                    // before the bar is disabled and the busy indicator shown again.
                    setProgress(0);
                    progressBar.setEnabled(false);
                    indicator.setVisible(true);
                }
            } else {
                throw new IOException("launchclient.jar could not be downloaded");
            }

            return success;
        }

        /**
         * Wraps an input stream and updates the instance progress variable with the percent
         * of a file that has been read.
         * 
         */
        private class ProgressInputStreamWrapper extends FilterInputStream {
            int total;
            int count;

            public ProgressInputStreamWrapper(InputStream in, int totalLength) {
                super(in);
                total = totalLength;
                count = 0;
            }

            /**
             * read() must be overridden to determine the current progress.
             */
            @Override
            public int read() throws IOException {
                int ret = super.read();
                // SwingWorker.setProgress accepts only 0 to 100, so total must be the positive
                // content length; for example 4096 of 200000 bytes gives 4096 * 100 / 200000 = 2.
                setProgress(++count * 100 / total);
                return ret;
            }

            /**
             * read(byte[] b, int off, int len) must be overridden to determine the current progress.
             */
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int ret = super.read(b, off, len);
                if (ret > 0) {
                    // Progress is reported before count is advanced, so each value reflects the
                    // bytes read before this chunk, and the first chunk reports 0.
                    setProgress(count * 100 / total);
                    count += ret;
                }
                return ret;
            }

        }
    }
}
