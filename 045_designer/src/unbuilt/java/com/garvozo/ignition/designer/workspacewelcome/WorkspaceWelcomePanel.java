/*
 * Builds a welcome screen: a header row with a title, an optional help link and an optional
 * gateway status button, followed by a vertically scrolling stack of panels centered at most 722px
 * wide. The constructor fills the stack from createHeader and then createPanels, and subclasses
 * override these hooks to add content; addToStack can also append components later.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class WorkspaceWelcomePanel extends JPanel {

    /**
     * Bold 13pt version of the look-and-feel label font, shared by headers here and in
     * ResourceBuilderPanel.
     */
    public final static Font HEADER_FONT = UIManager.getDefaults().getFont("Label.font").deriveFont(Font.BOLD, 13f);

    public static JLabel newHeaderLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(HEADER_FONT);
        return label;
    }

    @Nonnull
    private final String title;

    @Nullable
    private final String statusLink;

    @Nullable
    private final String helpLink;

    @Nonnull
    private final ScrollablePanel centerStack;


    public WorkspaceWelcomePanel(String title) {
        this(title, null, null);
    }

    public WorkspaceWelcomePanel(@Nonnull String title, @Nullable String statusLink, @Nullable String helpLink) {
        super(new BorderLayout());
        this.title = title;
        this.statusLink = statusLink;
        this.helpLink = helpLink;

        centerStack = new ScrollablePanel(new MigLayout());
        // Tracking the viewport width stops horizontal scrolling, so the width cap and centering
        // apply within the visible area.
        centerStack.setScrollableTracksViewportWidth(true);
        centerStack.setScrollableUnitIncrement(16);
        centerStack.setScrollableBlockIncrement(96);
        centerStack.setOpaque(true);
        centerStack.setBackground(IgnitionLookAndFeel.Colors.Base100);


        // These overridable hooks run inside this constructor, before any subclass fields are
        // initialized, so overrides must not depend on subclass state.
        Stream.concat(
            Stream.of(createHeader()),
            createPanels().stream()
        ).forEach(this::addToStack);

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
     * Empty by default, leaving only the header in the stack.
     */
    protected List<JComponent> createPanels() {
        return Collections.emptyList();
    }

    public void addToStack(JComponent component) {
        // pushx with ax 50% centers each component, and wmax caps its width at 722px.
        centerStack.add(component, "pushx, growx, wmax 722px, ax 50%, wrap 16px");
    }

    /**
     * Present only when a status link was given; the button opens the gateway address plus that
     * link in a browser.
     */
    protected Optional<Action> createGatewayStatusLinkAction() {
        return getStatusLinkHref().map(href ->
            new AbstractAction(
                BundleUtil.i18n("Designer.WorkspaceWelcome.GatewayStatus"),
                VectorIcons.get("open-new")
            ) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String scheme = GatewayConnectionManager.getInstance().getScheme();
                    HttpURL gwAddr = GatewayConnectionManager.getInstance().getGatewayAddress();
                    try {
                        // Uses the https form of the address when the connection scheme is
                        // "https"; a launch failure is ignored without notice.
                        BrowserLauncher.openURL(gwAddr.toString("https".equals(scheme)) + href);
                    } catch (IOException ex) {
                        // ignore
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

    /**
     * Present only when a help link was given.
     */
    protected Optional<JComponent> createHelpLink() {
        return getHelpLinkHref().map(LearnMoreLabel::new);
    }
}
