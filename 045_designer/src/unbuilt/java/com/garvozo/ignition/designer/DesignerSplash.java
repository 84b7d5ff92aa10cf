package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.SvgIconUtil;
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

    protected static final Dimension SPLASH_SIZE =
        new Dimension(580, 365);

    /**
     * Derived from the look and feel's Label.font once, when the class is initialized, so a look
     * and feel installed afterwards does not change these fonts.
     */
    protected static final Font LABEL_FONT =
        UIManager.getFont("Label.font").deriveFont(10f);
    protected static final Font LABEL_FONT_14 =
        UIManager.getFont("Label.font").deriveFont(14f);
    protected static final Font LABEL_FONT_16 =
        UIManager.getFont("Label.font").deriveFont(16f);

    /**
     * Monitor for both waitForLogin and notifyLoginSuccess; loginSuccessful is read and written
     * only while holding it.
     */
    protected final Object loginLock = new Object();
    protected JLabel gwInfoLabel;
    protected boolean loginSuccessful;

    protected final JPanel pane;
    protected final JEditorPane licenseAndCopyrightLabel;
    protected SplashTheme theme;

    protected DesignerSplash(String title) {
        super(title);

        // The edition decides every color, the login icon and the logo; any edition other than
        // EDGE and MAKER falls to the default theme.
        switch (PlatformEdition.get()) {
            case EDGE -> theme = new SplashTheme(
                new Color(0x1E2528),
                new Color(0x78D175),
                new Color(0xE7EDF1),
                IgnitionLookAndFeel.Colors.Base000,
                new Color(0x1E2528),
                SvgIconUtil.getIcon("open-new-dark"),
                new LogoImage(
                    SvgIconUtil.getIcon("ignition-designer-edge-logo", 380, 64),
                    35
                )
            );
            case MAKER -> theme = new SplashTheme(
                new Color(0x65A),
                new Color(0x65A),
                new Color(0x21272A),
                new Color(0x4D5358),
                Color.WHITE,
                SvgIconUtil.getIcon("open-new-white"),
                new LogoImage(
                    SvgIconUtil.getIcon("ignition-designer-maker-logo", 380, 64),
                    30
                )
            );
            default -> theme = new SplashTheme(
                new Color(0x2143),
                new Color(0xC7BB3),
                new Color(0xE7EDF1),
                IgnitionLookAndFeel.Colors.Base000,
                Color.WHITE,
                SvgIconUtil.getIcon("open-new-white"),
                new LogoImage(
                    SvgIconUtil.getIcon("ignition-designer-logo", 380, 64),
                    35
                )
            );
        }
        IgnitionLookAndFeel.setUndecorated(this);
        setBackground(Color.WHITE);

        // A null layout means each child is placed by explicit setSize and setLocation, as the
        // strip and license pane below are.
        pane = new JPanel(null);
        setContentPane(pane);
        // The window is undecorated, so dragging the content pane is what lets the user move it.
        FrameDragger.install(pane);

        // Gateway version label + close button

        // version is a bit of a misnomer; its the whole label, including the gateway name.
        JPanel gatewayVersionLabel = new JPanel(new MigLayout("ins 0 8 0 4, ay 50%"));
        gatewayVersionLabel.setBackground(theme.gwLabelColor);

        // Starts with the local bundle's gateway name and version in angle brackets;
        // GwInfoWorker.done overwrites this once the gateway answers.
        gwInfoLabel = new JLabel(
            "<" + BundleUtil.get().getGatewayName() + "> | <" + BundleUtil.get().getPlatformVersionString() + ">",
            VectorIcons.get("gateway").setColor(theme.gwForeground), SwingConstants.LEADING
        );
        gwInfoLabel.setForeground(theme.gwForeground);
        gatewayVersionLabel.add(gwInfoLabel, "pushx");

        JButton closeButton = new JButton();
        // Closing the splash ends the whole JVM with status 0, not just this window.
        closeButton.addActionListener(e -> {
            dispose();
            System.exit(0);
        });
        closeButton.setBorder(BorderFactory.createEmptyBorder());
        closeButton.setBackground(theme.gwLabelColor);

        closeButton.setIcon(VectorIcons.get("frame-close").setColor(theme.gwForeground));

        gatewayVersionLabel.add(closeButton);

        // Spans the full 580-pixel width of SPLASH_SIZE as a 24-pixel strip along the top edge.
        gatewayVersionLabel.setSize(580, 24);
        gatewayVersionLabel.setLocation(0, 0);

        new GwInfoWorker().execute(); // Do this asynchronously in a swing worker
        pane.add(gatewayVersionLabel);


        // License label / copyright
        licenseAndCopyrightLabel= new JEditorPane();
        licenseAndCopyrightLabel.setContentType("text/html");
        // Stays empty until updateCopyrightLink supplies the HTML.
        licenseAndCopyrightLabel.setText("");
        licenseAndCopyrightLabel.setEditable(false);
        licenseAndCopyrightLabel.setBackground(null);
        IgnitionLookAndFeel.setOpaque(licenseAndCopyrightLabel, false);
        licenseAndCopyrightLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        licenseAndCopyrightLabel.setForeground(theme.licenseBody);
        // Whatever link is activated, the handler opens the connected gateway's /web/license.html;
        // an IOException from the browser launch is shown in an error dialog.
        licenseAndCopyrightLabel.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String gwAddr = GatewayConnectionManager.getInstance().getGatewayWebURL();
                try {
                    BrowserLauncher.openURL(gwAddr + "/web/license.html");
                } catch (IOException ex) {
                    ErrorUtil.showError(ex);
                }
            }
        });
        licenseAndCopyrightLabel.setSize(516, 46);
        licenseAndCopyrightLabel.setLocation(32, 310);
    }

    /**
     * Builds the centered HTML blurb with the current year and the company from the bundle, and
     * colors links with licenseBody so they match the body text.
     */
    protected void updateCopyrightLink() {
        String copyright = BundleUtil.i18n("Copyright", Calendar.getInstance().get(Calendar.YEAR));
        String company = BundleUtil.get().getCompanyName();
        String by;
        // Any company other than this fixed name gets the localized licensed-to wording; the fixed
        // name is shown on its own.
        if (!company.equals("Inductive Automation")) {
            by = BundleUtil.i18n("Copyright.LicensedTo", company);
        } else {
            by = company;
        }

        copyright = "<html><head>" +
            "<style type=\"text/css\">" +
            "p {text-align: center;}" +
            " a {text-decoration: underline; color: " + TypeUtilities.colorToHex(theme.licenseBody) + ";}" +
            "</style></head>" +
            "<body><p>" +
            BundleUtil.i18n("SplashScreen.LicenseBlurb") + ". " +
            copyright + " " + by + ". " +
            BundleUtil.i18n("Copyright.End") +
            "</p></body>" + "</html>";

        licenseAndCopyrightLabel.setText(copyright);
    }

    // Blocks until notifyLoginSuccess() has set loginSuccessful.
    public void waitForLogin() {
        synchronized (loginLock) {
            // The while loop re-checks the flag after every wakeup, so a spurious wakeup or an
            // interrupt only sends the thread back into wait.
            while (!loginSuccessful) {
                try {
                    loginLock.wait();
                } catch (InterruptedException e) {
                    // The interrupt is printed and swallowed, so waiting goes on until
                    // notifyLoginSuccess runs.
                    e.printStackTrace();
                }
            }
        }
    }

    protected void notifyLoginSuccess() {
        synchronized (loginLock) {
            // The flag is set before notifyAll so every woken waiter sees it true and leaves its
            // loop.
            loginSuccessful = true;
            loginLock.notifyAll();
        }
    }

    // sizes the splash to account for insets and centers it on screen
    @Override
    public void setVisible(boolean val) {
        if (val) {
            Dimension d;
            setSize(SPLASH_SIZE);
            // The window is first shown far off screen because its insets are only reliable once
            // it is displayed; it is then grown and moved into place.
            setLocation(-500, -500);
            super.setVisible(true);
            d = getToolkit().getScreenSize();

            Insets i = getInsets();
            // Adds the insets so the content area stays 580 by 365. With zero insets on a 1920 by
            // 1080 screen, w is 580 and h is 365, and the window lands at (670, 358).
            int w = SPLASH_SIZE.width + i.left + i.right;
            int h = SPLASH_SIZE.height + i.top + i.bottom;

            setSize(w, h);
            setLocation((d.width / 2) - w / 2, (d.height / 2) - h / 2); // centers the window on screen

            // Queued rather than called directly so the subclass hook runs after the resize and
            // move have been processed.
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
        // Makes Enter press this button; each call makes the newest button the root pane's
        // default.
        getRootPane().setDefaultButton(button);

        IgnitionLookAndFeel.setBlendMode(button, Synthetica2DUtils.BlendMode.ALPHA);
        return button;
    }

    protected abstract void onVisible();


    // swingworker to ping the gateway for a response to get the version and display that in the login
    protected class GwInfoWorker extends SwingWorker<String, Void> {
        @Override
        protected String doInBackground() throws Exception {
            try {
                String gwAddr = GatewayConnectionManager.getInstance().getGatewayWebURL();
                GatewayAddress address = GatewayAddress.parse(gwAddr);
                String addr = address + "/system/gwinfo";

                HttpURLConnection con = (HttpURLConnection) new URL(addr).openConnection();
                // Waits at most 5 seconds to connect and 25 seconds for each read before giving
                // up.
                con.setConnectTimeout(5000);
                con.setReadTimeout(25000);
                con.setUseCaches(false);
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-type", "text/xml;charset=utf-8");
                con.connect();

                int responseCode = con.getResponseCode();

                if (responseCode != 200) {
                    // invalid response
                    return null;
                }

                StringBuilder stringBuffer = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                String inputLine;
                // Lines are joined with no separator, so the body is treated as one
                // semicolon-separated string.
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
                // A null result from a failed request throws here, and a pair with no equals sign
                // throws at field[1]; both land in the catch below and leave the label as it was.
                if (!responseString.isEmpty()) {
                    String[] args = responseString.split(";");
                    String platformName = "<" + BundleUtil.get().getGatewayName() + ">";
                    String version = "<" + BundleUtil.get().getPlatformVersionString() + ">";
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
                LogUtil.getLogger("DesignerSplash").debug("Unable to retrieve platform name and version", ex);
            }
        }
    }


    /**
     * Moves the enclosing window by the distance the mouse travels while a button is held, using
     * screen coordinates so the moving window does not skew the math.
     */
    public static class FrameDragger extends MouseAdapter implements MouseMotionListener {
        /**
         * Screen point of the last press or drag step; null when no button is held.
         */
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

        /**
         * Moves the window by the delta since the last point and then makes that point the new
         * start. A press at screen (100, 100) and a drag to (110, 95) moves the window 10 right
         * and 5 up.
         */
        public void mouseDragged(MouseEvent e) {
            Window w = SwingUtilities.getWindowAncestor(splash);
            // Does nothing without a recorded press or while the component has no window.
            if (start != null && w != null) {
                Point p = e.getPoint();
                SwingUtilities.convertPointToScreen(p, splash);

                int dX = p.x - start.x;
                int dY = p.y - start.y;

                Point location = w.getLocation();
                location.x += dX;
                location.y += dY;

                w.setLocation(location);

                start = p;
            }
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            Point p = e.getPoint();
            SwingUtilities.convertPointToScreen(p, splash);
            start = p;
        }

        public void mouseReleased(MouseEvent e) {
            start = null;
        }
    }

    /**
     * Bundles the colors, login icon and logo chosen by the constructor for one edition.
     */
    protected static class SplashTheme {
        Color gwLabelColor; //gw version/version#
        Color loginBackground; // login button background
        Color labelColor; // Labels
        Color licenseBody; // licenseAndCopyrightLabel
        Color loginBtnTextColor;
        Color gwForeground;
        Icon loginBtnIcon;
        LogoImage logoImage;

        public SplashTheme(
            Color gwLabelColor,
            Color loginBackground,
            Color labelColor,
            Color licenseBody,
            Color loginBtnTextColor,
            Icon loginBtnIcon,
            LogoImage logoImage) {
            // Fixed for every theme rather than taken from a parameter, so the top strip's text
            // and icons look the same in each edition.
            this.gwForeground = new Color(0xE7EDF1);
            this.gwLabelColor = gwLabelColor;
            this.loginBackground = loginBackground;
            this.labelColor = labelColor;
            this.licenseBody = licenseBody;
            this.loginBtnTextColor =  loginBtnTextColor;
            this.loginBtnIcon = loginBtnIcon;
            // The logo is placed at the origin and sized to cover the whole splash area.
            logoImage.setLocation(0, 0);
            logoImage.setSize(SPLASH_SIZE);
            this.logoImage = logoImage;
        }
    }
}
