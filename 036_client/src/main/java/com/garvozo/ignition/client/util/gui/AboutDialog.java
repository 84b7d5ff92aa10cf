/*
 * Popup panel that shows product, module and runtime details as generated HTML beneath an
 * edition-specific logo. The constructor installs the panel into the given parent, builds the page
 * through genPage, and picks a logo by platform edition and designer flag. It then lays out the
 * logo and the scrolling page, and titles, sizes and centers the parent. genPage reads the
 * resource bundle, the gateway connection manager, the client context's modules and the JVM at
 * call time. setVisible regenerates the page each time the panel is shown, so memory and module
 * figures are current, and activated links open in the system browser.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class AboutDialog extends JPanel implements PopupWindowContents {
    private final JEditorPane pageLabel;
    /**
     * Created lazily by genPage on first use and reused afterwards, fixed at exactly one fraction
     * digit.
     */
    private NumberFormat doubleFormatter;
    private final boolean designer;
    private final JComponent logoPanel;
    private final ClientContext context;
    private final String header;

    public AboutDialog(PopupWindowParent parent, final ClientContext context, boolean designer, String title, String header) {

        // The parent receives this panel before anything is built; title, size and centering are
        // applied to it at the end.
        parent.setContents(this);

        // These fields must be set before genPage runs during the editor pane's creation, since
        // genPage reads header and the modules from context.
        this.designer = designer;
        this.context = context;
        this.header = header;

        setBackground(Color.white);
        pageLabel = new JEditorPane("text/html", genPage(designer)) {
            @Override
            protected void paintComponent(Graphics g) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                super.paintComponent(g);
            }
        };

        pageLabel.setEditable(false);
        pageLabel.addHyperlinkListener(new AboutHyperlinkListener());
        pageLabel.setBackground(getBackground());
        // Putting the caret at position 0 keeps the scroll pane at the top of the page rather than
        // at the end of the inserted text.
        pageLabel.setCaretPosition(0);
        pageLabel.setMargin(new Insets(16, 16, 16, 16));

        // Edge and Maker each get their own designer SVG logo; outside the designer only Edge has
        // its own PNG, and Maker shares the default one.
        switch (PlatformEdition.get()) {
            case EDGE:
                if (designer) {
                    logoPanel = new LogoImage(
                        SvgIconUtil.getIcon("ignition-designer-edge-logo", 464, 80),
                        35);
                } else {
                    logoPanel = new LogoImage("Logo_edge.png", 35);
                }
                break;

            case MAKER:
                if (designer) {
                    logoPanel = new LogoImage(
                        SvgIconUtil.getIcon("ignition-designer-maker-logo", 343, 96),
                        20);
                } else {
                    logoPanel = new LogoImage("Logo.png", 35);
                }
                break;

            default:
                if (designer) {
                    logoPanel = new LogoImage(
                        SvgIconUtil.getIcon("ignition-designer-logo", 366, 80),
                        35);
                } else {
                    logoPanel = new LogoImage("Logo.png", 35);
                }
                break;
        }

        // Matching preferred and minimum sizes keep the logo row at 137 pixels high when the panel
        // shrinks.
        logoPanel.setPreferredSize(new Dimension(450, 137));
        logoPanel.setMinimumSize(new Dimension(450, 137));

        initLayout();

        parent.setTitle(title);

        parent.getComponent().setSize(new Dimension(550, 600)); // *magic number*
        parent.center();
    }

    protected void initLayout() {

        JScrollPane scroller = new JScrollPane(pageLabel);
        scroller.setBorder(null);
        scroller.setPreferredSize(new Dimension(550, 600)); // *magic number*

        // No insets and no gaps; the logo spans both columns of row 0, the page sits in column 1
        // of row 1 and takes the growing space, and column 0 and row 2 stay empty.
        setLayout(new MigLayout("ins 0", "[]0[grow]", "[]0[grow]0[]"));

        add(logoPanel, "cell 0 0 2 1, growx");

        add(scroller, "cell 1 1, growx, aligny top");
    }

    public String genPage(boolean designer) {
        StringBuilder info = new StringBuilder();
        info.append("<html><head><style type=\"text/css\">")
            .append("body {font-family:sans-serif;}\n")
            .append("a {color: #47A9E6; text-decoration: none;}")
            .append("a:HOVER {text-decoration: underline;}")
            .append("</style></head>")
            .append("<body><h1>").append(header).append("</h1>");

        String copyright = BundleUtil.get().getString("Copyright", Calendar.getInstance().get(Calendar.YEAR));

        String company = BundleUtil.get().getCompanyName();
        String by;
        // When the bundle's company name differs from the built-in vendor name, the licensed-to
        // text is used; otherwise the line ends with the name and a period.
        if (!company.equals("Inductive Automation")) {
            by = BundleUtil.get().getString("Copyright.LicensedTo", company);
        } else {
            by = company + ".";
        }

        info.append("<p>").append(copyright).append(" ").append(by).append(" ").append(BundleUtil.get().getString("Copyright.End"));

        if (!designer) {
            info.append(BundleUtil.get().getString("AboutDialog.PromoBlurb.DesignedUsing"));
        }
        info.append(BundleUtil.get().getString("AboutDialog.PromoBlurb.AboutPlatform"));

        // The gateway scheme decides whether the address renders as https, both for the license
        // link and for the connected-to link.
        String scheme = GatewayConnectionManager.getInstance().getScheme();
        HttpURL gwAddr = GatewayConnectionManager.getInstance().getGatewayAddress();
        String role = GatewayConnectionManager.getInstance().getGatewayNodeRole();

        // The license page path is appended to the gateway address, so the link points at the same
        // gateway the client is connected to.
        String licenseHref = gwAddr.toString("https".equals(scheme)) + "/web/license.html";

        info.append(BundleUtil.get().getString("AboutDialog.PromoBlurb.License", licenseHref));

        // The first header cell is blank, the platform row leaves the license column blank, and
        // each module row fills name, version and license mode.
        info.append("<table border=\"0\" cellspacing=\"1\" cellpadding=\"1\" style=\"margin-top: 10px;\">");
        info.append("<tr>");
        appendTD(info, "&nbsp;");
        appendTD(info, BundleUtil.get().getString("words.version"), "b");
        appendTD(info, BundleUtil.get().getString("words.license"), "b");
        info.append("</tr>");
        info.append("<tr>");
        appendTD(info, BundleUtil.get().getString("platform.verbose"), "b");
        appendTD(info, BundleUtil.get().getPlatformVersion().getVerboseString(), "code");
        appendTD(info, "&nbsp;");
        info.append("</tr>");

        List<ModuleInfo> modules = context.getModules();
        // With no module list, only the platform row appears.
        if (modules != null) {
            for (ModuleInfo module : modules) {
                info.append("<tr>");
                appendTD(info, BundleUtil.get().getString("module.verbose", module.getName()), "b");
                appendTD(info, module.getVersion().getVerboseString(), "code");
                appendTD(info, module.getLicenseState().getLicenseMode().toString());
                info.append("</tr>");
            }
        }

        info.append("</table>").append("<ul>");

        String connectedTo = link(gwAddr, scheme);
        // The node role is shown in parentheses unless it is exactly "Independent".
        if (!"Independent".equals(role)) {
            connectedTo += "&nbsp;(" + role + ")";
        }
        appendLI(info, BundleUtil.get().getString("AboutDialog.ConnectedTo"), connectedTo);
        appendLI(info, "Java " + BundleUtil.get().getString("words.version"), System.getProperty("java.vendor") + " " + System.getProperty("java.version"));

        if (doubleFormatter == null) {
            doubleFormatter = FormatUtil.getNumberInstance(Locale.getDefault());
            doubleFormatter.setMinimumFractionDigits(1);
            doubleFormatter.setMaximumFractionDigits(1);
        }
        Runtime rt = Runtime.getRuntime();
        // Shows total and max heap in MiB; 268435456 bytes total gives 256.0.
        appendLI(info, BundleUtil.get().getString("AboutDialog.JVMMemory"), "<tt>" + doubleFormatter.format(rt.totalMemory() / 1048576.0) + "&nbsp;/&nbsp;" + doubleFormatter.format(rt.maxMemory() / 1048576.0) + "</tt>");

        TimeZone tz = TimeZone.getDefault();
        // Integer division truncates toward zero, so hours keep the sign and minutes come from
        // absolute values: a raw offset of -12600000 ms gives -3 hours and (12600000 - 10800000) /
        // 60000 = 30 minutes.
        int offset = tz.getRawOffset() / (60 * 60 * 1000);
        int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * 60 * 60 * 1000)) / (60 * 1000);
        // The zone ID is left-justified to 20 characters before the bracketed offset, so the
        // example above prints as GMT-3:30.
        appendLI(info, BundleUtil.get().getClientName() + " " + BundleUtil.get().getString("words.timezone"),
                String.format("%-20s [GMT%+d:%02d]", tz.getID(), offset, minutes));

        // The gateway's zone is formatted the same way, so client and gateway offsets can be
        // compared side by side.
        tz = GatewayConnectionManager.getInstance().getGatewayTimeZone();
        offset = tz.getRawOffset() / (60 * 60 * 1000);
        minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * 60 * 60 * 1000)) / (60 * 1000);
        appendLI(info, BundleUtil.get().getGatewayName() + " " + BundleUtil.get().getString("words.timezone"),
                String.format("%-20s [GMT%+d:%02d]", tz.getID(), offset, minutes));

        info.append("</ul>");

        // Only the designer page ends with contact text built from the company URL and phone
        // entries.
        if (designer) {
            info.append(
                BundleUtil.get().getString(
                    "AboutDialog.ContactUs",
                    BundleUtil.get().getString("company.url"),
                    BundleUtil.get().getString("company.phone")
                )
            );
        }

        return info.toString();
    }

    /**
     * The link text and its target are the same rendered address.
     */
    private static String link(HttpURL addr, String scheme) {
        String url = addr.toString("https".equals(scheme));
        return "<a href='" + url + "'>" + url + "</a>";
    }

    private static void appendTD(StringBuilder sb, String value) {
        sb.append("<td>").append(value).append("</td>");
    }

    /**
     * surround is a tag name that wraps the value, so "b" gives <td><b>value</b></td>.
     */
    private static void appendTD(StringBuilder sb, String value, String surround) {
        sb.append("<td><").append(surround).append(">");
        sb.append(value);
        sb.append("</").append(surround).append("></td>");
    }

    private static void appendLI(StringBuilder sb, String title, String value) {
        sb.append("<li><b>").append(title).append("</b>:&nbsp;").append(value).append("</li>");
    }

    static class AboutHyperlinkListener implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent evt) {
            // Only clicks act; entered and exited events, which fire on hover, are ignored.
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    BrowserLauncher.openURL(evt.getURL().toExternalForm());
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void setVisible(boolean vis) {
        // The page is rebuilt on each show so memory, modules and connection details are current,
        // and the caret reset returns the view to the top.
        if (vis) {
            pageLabel.setText(genPage(designer));
            pageLabel.setCaretPosition(0);
        }

        super.setVisible(vis);
    }

    @Override
    public void notifyClosed() {
        // Do nothing
    }

    @Override
    public JComponent getComponent() {
        // The panel itself serves as the popup's content.
        return this;
    }
}
