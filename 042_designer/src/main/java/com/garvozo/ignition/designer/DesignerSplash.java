/*
 * Abstract undecorated splash and login frame whose constructor picks colours and a logo by
 * platform edition, then builds an absolute-layout content pane. That pane has a draggable header
 * showing the gateway name and version plus a close button, and the constructor also prepares a
 * license pane whose link opens the gateway's license page. A background worker replaces the
 * header text with values fetched from the gateway, and updateCopyrightLink fills the license
 * text. Showing the frame centres it and then queues the subclass's onVisible on the event
 * dispatch thread. Other threads block in waitForLogin until notifyLoginSuccess flips a shared
 * flag under loginLock.
 */
package com.garvozo.ignition.designer;

import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Base000;
import static com.garvozo.ignition.client.icons.SvgIconUtil.getIcon;
import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LogoImage;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.designer.gui.BrandedFrame;

import de.javasoft.plaf.synthetica.util.Synthetica2DUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public abstract class DesignerSplash extends BrandedFrame {
    /**
     * Base size of the splash content; setVisible enlarges the frame by the window insets so this
     * whole area stays visible, and each theme's logo is sized to it.
     */
    protected static final Dimension SPLASH_SIZE = new Dimension(580, 365);

    /**
     * These fonts are derived once, at class initialization, from whatever Label.font the
     * UIManager holds at that moment.
     */
    protected static final Font LABEL_FONT = UIManager.getFont("Label.font").deriveFont(10.0f);
    protected static final Font LABEL_FONT_14 = UIManager.getFont("Label.font").deriveFont(14f);
    protected static final Font LABEL_FONT_16 = UIManager.getFont("Label.font").deriveFont(16f);

    /**
     * Monitor guarding loginSuccessful; waitForLogin waits on it, and notifyLoginSuccess sets the
     * flag and wakes every waiter.
     */
    protected final Object loginLock = new Object();
    protected JLabel gwInfoLabel;
    protected boolean loginSuccessful;
    protected final JPanel pane;
    protected final JEditorPane licenseAndCopyrightLabel;

    protected SplashTheme theme;

    protected DesignerSplash(String title) {
        super(title);

        // Any edition not listed takes the default branch, which shares its colours and icon with
        // CLOUD and differs only in the logo.
        switch (PlatformEdition.get()) {
            case EDGE:
                theme = new SplashTheme(
                    new Color(0x1E2528),
                    new Color(0x78D175),
                    new Color(0xE7EDF1),
                    Base000,
                    new Color(0x1E2528),
                    getIcon("open-new-dark"),
                    new LogoImage(getIcon("ignition-designer-edge-logo", 380, 64), 35)
                );
                break;
            case MAKER:
                theme = new SplashTheme(
                    new Color(0x65A),
                    new Color(0x65A),
                    new Color(0x21272A),
                    new Color(0x4D5358),
                    Color.WHITE,
                    getIcon("open-new-white"),
                    new LogoImage(getIcon("ignition-designer-maker-logo", 380, 64), 30)
                );
                break;
            case CLOUD:
                theme = new SplashTheme(
                    new Color(0x002143),
                    new Color(0x0C7BB3),
                    new Color(0xE7EDF1),
                    Base000,
                    Color.WHITE,
                    getIcon("open-new-white"),
                    new LogoImage(getIcon("ignition-designer-cloud-logo", 380, 64), 35)
                );
                break;
            default:
                theme = new SplashTheme(
                    new Color(0x002143),
                    new Color(0x0C7BB3),
                    new Color(0xE7EDF1),
                    Base000,
                    Color.WHITE,
                    getIcon("open-new-white"),
                    new LogoImage(getIcon("ignition-designer-logo", 380, 64), 35)
                );
        }

        IgnitionLookAndFeel.setUndecorated(this);

        setBackground(Color.WHITE);

        // With a null layout, every child must be placed by explicit setSize and setLocation, as
        // the header strip and the license pane below are.
        pane = new JPanel(null);
        setContentPane(pane);

        // Lets the user move the undecorated frame by pressing and dragging on the content pane
        // itself.
        FrameDragger.install(pane);

        JPanel gatewayVersionLabel = new JPanel(new MigLayout("ins 0 8 0 4, ay 50%"));
        gatewayVersionLabel.setBackground(theme.gwLabelColor);

        // Starts with the locally bundled gateway name and platform version in angle brackets;
        // GwInfoWorker replaces this text when the gateway reports its own values.
        gwInfoLabel = new JLabel(
            "<" + BundleUtil.get().getGatewayName() + "> | <" + BundleUtil.get().getPlatformVersionString() + ">",
            VectorIcons.get("gateway").setColor(theme.gwForeground),
            SwingConstants.LEADING
        );
        gwInfoLabel.setForeground(theme.gwForeground);
        gatewayVersionLabel.add(gwInfoLabel, "pushx");

        JButton closeButton = new JButton();
        // Closing the splash disposes the frame and ends the JVM with status 0.
        closeButton.addActionListener(e -> {
            dispose();
            System.exit(0);
        });
        closeButton.setBorder(BorderFactory.createEmptyBorder());
        closeButton.setBackground(theme.gwLabelColor);
        closeButton.setIcon(VectorIcons.get("frame-close").setColor(theme.gwForeground));
        gatewayVersionLabel.add(closeButton);

        // Spans the full splash width along the top edge, matching SPLASH_SIZE.width.
        gatewayVersionLabel.setSize(580, 24);
        gatewayVersionLabel.setLocation(0, 0);
        // The gateway-info fetch runs off the event dispatch thread, and its result is applied in
        // GwInfoWorker.done.
        new GwInfoWorker().execute();
        pane.add(gatewayVersionLabel);

        licenseAndCopyrightLabel = new JEditorPane();
        licenseAndCopyrightLabel.setContentType("text/html");
        // Starts empty; updateCopyrightLink supplies the HTML later.
        licenseAndCopyrightLabel.setText("");
        licenseAndCopyrightLabel.setEditable(false);
        licenseAndCopyrightLabel.setBackground(null);
        IgnitionLookAndFeel.setOpaque(licenseAndCopyrightLabel, false);
        licenseAndCopyrightLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
        licenseAndCopyrightLabel.setForeground(theme.licenseBody);

        // Any activated link, whatever its href, opens the license page under the connection
        // manager's gateway web URL; if the browser cannot be launched, an error dialog shows the
        // failure.
        licenseAndCopyrightLabel.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String gwAddr = GatewayConnectionManager.getInstance().getGatewayWebURL();
                try {
                    BrowserLauncher.openURL(gwAddr + "/res/sys/license.html");
                } catch (IOException ex) {
                    ErrorUtil.showError(ex);
                }
            }
        });

        licenseAndCopyrightLabel.setSize(516, 46);
        licenseAndCopyrightLabel.setLocation(32, 310);
    }

    protected void updateCopyrightLink() {
        String copyright = i18n("Copyright", Calendar.getInstance().get(Calendar.YEAR));
        String company = BundleUtil.get().getCompanyName();
        String by;
        // Any company name other than the one fixed name gets the localized "licensed to"
        // phrasing; the fixed name is shown bare.
        if (!company.equals("Northwind Controls Inc")) {
            by = i18n("Copyright.LicensedTo", company);
        } else {
            by = company;
        }
        // Wraps the pieces in HTML whose style centres the paragraph and colours links with the
        // theme's licenseBody colour, so the link matches the body text colour set on the pane.
        copyright = "<html><head><style type=\"text/css\">p {text-align: center;} a {text-decoration: underline; color: " +
            TypeUtilities.colorToHex(theme.licenseBody) +
            ";}</style></head><body><p>" +
            i18n("SplashScreen.LicenseBlurb") + ". " + copyright + " " + by + ". " + i18n("Copyright.End") +
            "</p></body></html>";

        licenseAndCopyrightLabel.setText(copyright);
    }

    public void waitForLogin() {
        synchronized (loginLock) {
            // Waits in a loop on the flag, so a wakeup that arrives before the flag is set does
            // not release the caller.
            while (!loginSuccessful) {
                try {
                    loginLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void notifyLoginSuccess() {
        synchronized (loginLock) {
            loginSuccessful = true;
            // notifyAll releases every thread blocked in waitForLogin, and since the flag is never
            // reset, later calls return at once.
            loginLock.notifyAll();
        }
    }

    @Override
    public void setVisible(boolean val) {
        if (val) {
            setSize(SPLASH_SIZE);
            // The frame is shown first at an off-screen spot so its insets are known before the
            // final size and position are set.
            setLocation(-500, -500);

            super.setVisible(true);

            //position the window ourselves
            Dimension d = getToolkit().getScreenSize();
            Insets i = getInsets();
            // Example: on a 1920x1080 screen with zero insets, w is 580 and h is 365, so integer
            // division places the frame at (670, 358).
            int w = SPLASH_SIZE.width + i.left + i.right;
            int h = SPLASH_SIZE.height + i.top + i.bottom;
            setSize(w, h);
            setLocation(d.width / 2 - w / 2, d.height / 2 - h / 2);

            // onVisible is queued on the event dispatch thread, so it runs after the frame has
            // been shown and positioned.
            EventQueue.invokeLater(this::onVisible);
        } else {
            super.setVisible(false);
        }
    }

    protected JButton createLoginButton() {
        JButton button = new JButton();
        button.setName("designerLogin-loginButton");
        button.setForeground(theme.loginBtnTextColor);
        button.setBackground(theme.loginBackground);
        button.setFont(LABEL_FONT_14);
        button.setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 16));
        // Makes this the root pane's default button so that Enter activates it; each later call
        // replaces the previous default.
        getRootPane().setDefaultButton(button);
        IgnitionLookAndFeel.setBlendMode(button, Synthetica2DUtils.BlendMode.ALPHA);
        return button;
    }

    protected abstract void onVisible();

    /**
     * Fetches the platform name and version from the gateway's gwinfo endpoint in the background
     * and writes them into gwInfoLabel on the event dispatch thread.
     */
    protected class GwInfoWorker extends SwingWorker<String, Void> {
        @Override
        protected String doInBackground() throws Exception {
            try {
                String gwAddr = GatewayConnectionManager.getInstance().getGatewayWebURL();
                GatewayAddress address = GatewayAddress.parse(gwAddr);
                String addr = address + "/system/gwinfo";
                HttpURLConnection con = (HttpURLConnection) new URL(addr).openConnection();
                // Connecting times out after 5 seconds and reading after 25; any status other than
                // 200, or any exception, yields null instead of an error.
                con.setConnectTimeout(5000);
                con.setReadTimeout(25000);
                con.setUseCaches(false);
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-type", "text/xml;charset=utf-8");
                con.connect();
                int responseCode = con.getResponseCode();
                if (responseCode != 200)
                    return null;

                StringBuilder stringBuffer = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                String inputLine;
                // readLine strips the line breaks, so a multi-line response is joined with nothing
                // between the lines.
                while ((inputLine = in.readLine()) != null) {
                    stringBuffer.append(inputLine);
                }
                in.close();
                return stringBuffer.toString();
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void done() {
            try {
                String responseString = get();
                if (!responseString.isEmpty()) {
                    // The body is read as semicolon-separated key=value pairs, and only
                    // PlatformName and Version are used; for example
                    // "PlatformName=Plant;Version=V2;Edition=x" gives "Plant | V2". A missing key
                    // keeps the bracketed bundle default.
                    String[] args = responseString.split(";");
                    String platformName = "<" + BundleUtil.get().getGatewayName() + ">";
                    String version =  "<" + BundleUtil.get().getPlatformVersionString() + ">";
                    for (String arg : args) {
                        String[] field = arg.split("=");
                        if ("PlatformName".equals(field[0])) {
                            platformName = field[1];
                        } else if ("Version".equals(field[0])) {
                            version = field[1];
                        }
                    }
                    gwInfoLabel.setText(platformName + " | " + version);
                }
            } catch (Exception ex) {
                // Failures are only logged at debug level, and the label keeps its existing text.
                LogUtil.getLogger("DesignerSplash").debug("Unable to retrieve platform name and version", ex);
            }
        }
    }

    /**
     * Moves the window with the mouse: a press records the screen point, each drag shifts the
     * window by the change since the last point, and a release clears it.
     */
    public static class FrameDragger extends MouseAdapter implements MouseMotionListener {
        Point start = null;
        JComponent splash;

        public static void install(JComponent component) {
            FrameDragger dragger = new FrameDragger(component);
            component.addMouseListener(dragger);
            component.addMouseMotionListener(dragger);
        }

        public FrameDragger(JComponent splash) {
            this.splash = splash;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            Window w = SwingUtilities.getWindowAncestor(splash);
            // start is null before any press and after a release, so a drag without a recorded
            // press is ignored.
            if (start != null && w != null) {
                Point p = e.getPoint();
                // Screen coordinates are used because the component moves with the window, so its
                // own coordinates would not follow the pointer.
                SwingUtilities.convertPointToScreen(p, splash);

                // Example: a press at screen (100, 100) followed by a drag to (110, 95) moves the
                // window by (10, -5), and (110, 95) becomes the new start.
                int dX = p.x - start.x;
                int dY = p.y - start.y;

                Point location = w.getLocation();
                location.x += dX;
                location.y += dY;

                w.setLocation(location);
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

    /**
     * Holds the per-edition colours, login icon and logo; gwForeground is the same for every
     * edition rather than passed in.
     */
    protected static class SplashTheme {
        Color gwLabelColor, loginBackground, labelColor, licenseBody, loginBtnTextColor;
        Color gwForeground = new Color(15_199_729);
        Icon loginBtnIcon;
        LogoImage logoImage;

        public SplashTheme(Color gwLabelColor, Color loginBackground, Color labelColor, Color licenseBody, Color loginBtnTextColor, Icon loginBtnIcon, LogoImage logoImage) {
            this.gwLabelColor = gwLabelColor;
            this.loginBackground = loginBackground;
            this.labelColor = labelColor;
            this.licenseBody = licenseBody;
            this.loginBtnTextColor = loginBtnTextColor;
            this.loginBtnIcon = loginBtnIcon;
            // The logo is pinned to the top-left corner and sized to the whole splash area as the
            // theme is built.
            logoImage.setLocation(0, 0);
            logoImage.setSize(SPLASH_SIZE);
            this.logoImage = logoImage;
        }
    }

}
