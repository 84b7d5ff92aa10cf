/*
 * Shows a scrollable, vertically stacked welcome page. A header row holds the title and, when
 * their hrefs exist, a help link and a gateway-status button. The components returned by
 * createPanels follow, each placed by addToStack. Subclasses supply content by overriding
 * createPanels or the link hooks, which the constructor calls while it builds the stack.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.designer.gui.LearnMoreLabel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class WorkspaceWelcomePanel extends JPanel {

    public static final Font HEADER_FONT =
        UIManager.getDefaults().getFont("Label.font").deriveFont(Font.BOLD, 13);

    public static JLabel newHeaderLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(HEADER_FONT);
        return label;
    }

    private final @NonNull String title;
    private final @Nullable String statusLink;
    private final @Nullable String helpLink;
    private final @NonNull ScrollablePanel centerStack;

    public WorkspaceWelcomePanel(String title) {
        this(title, null, null);
    }

    public WorkspaceWelcomePanel(@NonNull String title, @Nullable String statusLink, @Nullable String helpLink) {
        super(new BorderLayout());

        this.title = title;
        this.statusLink = statusLink;
        this.helpLink = helpLink;

        // Tracking the viewport width means the page scrolls only vertically, 16 pixels per unit
        // step and 96 per block.
        centerStack = new ScrollablePanel(new MigLayout());
        centerStack.setScrollableTracksViewportWidth(true);
        centerStack.setScrollableUnitIncrement(16);
        centerStack.setScrollableBlockIncrement(96);
        centerStack.setOpaque(true);
        centerStack.setBackground(IgnitionLookAndFeel.Colors.Base100);

        // createHeader and createPanels run inside this constructor, before any subclass
        // constructor body, so overrides must not rely on fields a subclass sets there.
        Stream.concat(Stream.of(createHeader()), createPanels().stream()).forEach(this::addToStack);

        JScrollPane scrollPane = new JScrollPane(centerStack);
        scrollPane.setBorder(null);

        add(scrollPane, BorderLayout.CENTER);
    }

    protected JComponent createHeader() {
        JPanel top = new JPanel(new MigLayout("ins 16px 0 16px 0"));
        top.add(newHeaderLabel(title), "pushx");
        createHelpLink().ifPresent(link -> top.add(link, "gapright 16px"));
        createGatewayStatusLinkAction().ifPresent(action -> top.add(new JButton(action)));

        return top;
    }

    /**
     * By default the stack holds only the header.
     */
    protected List<JComponent> createPanels() {
        return Collections.emptyList();
    }

    public void addToStack(JComponent component) {
        // Each component fills the width up to 722 pixels, is centred when the view is wider, and
        // is followed by a 16-pixel gap.
        centerStack.add(component, "pushx, growx, wmax 722px, ax 50%, wrap 16px");
    }

    protected Optional<Action> createGatewayStatusLinkAction() {
        // Offered only when a status href exists. The href is appended to the gateway address,
        // which is rendered in its https form when the connection scheme is https.
        return getStatusLinkHref().map(href ->
            new AbstractAction(BundleUtil.i18n("Designer.WorkspaceWelcome.GatewayStatus"), VectorIcons.get("open-new")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String scheme = GatewayConnectionManager.getInstance().getScheme();
                    HttpURL gwAddr = GatewayConnectionManager.getInstance().getGatewayAddress();
                    try {
                        // If the browser cannot be opened, the IOException is swallowed and the
                        // click has no effect.
                        BrowserLauncher.openURL(gwAddr.toString("https".equals(scheme)) + href);
                    } catch (IOException e1) {
                        // no-op
                    }
                }
            }
        );
    }

    protected Optional<String> getStatusLinkHref() {
        return Optional.ofNullable(statusLink);
    }

    protected Optional<String> getHelpLinkHref() {
        return Optional.ofNullable(helpLink);
    }

    protected Optional<JComponent> createHelpLink() {
        return getHelpLinkHref().map(LearnMoreLabel::new);
    }
}
