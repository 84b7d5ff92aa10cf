/*
 * Shows one panel per session user inside a vertically scrolling view, below a user count label
 * and an info banner with a Refresh button that starts hidden. Callers toggle the banner with
 * setBannerVisible, replace the user panels with updateFrames, and reach refreshButton directly to
 * attach its action. The pane reports a fixed preferred height, so a long list scrolls instead of
 * growing the pane.
 */
package com.garvozo.ignition.designer.concurrency.ui;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Contains a frame panel for each session user, below an optional refresh banner and a user count.
 * Provides scrolling within a fixed height.
 */
class SessionFrameScrollPane
    extends JScrollPane {

    private final JPanel refreshBanner;
    private final JPanel innerContent;

    /**
     * Package-visible so the owner can attach the refresh action; this class adds no listener to
     * it.
     */
    final JButton refreshButton;
    private static final int MAX_HEIGHT = 368;
    private JLabel contentLabel;


    SessionFrameScrollPane() {

        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());

        // Contain the entire content (banner, count, & list) in a panel
        JPanel content = new JPanel(new MigLayout("ins 8, gapy 0, hidemode 3"));
        content.setOpaque(false);

        refreshBanner = new JPanel(new MigLayout("ins 8"));
        refreshBanner.setBackground(new Color(0xD6E4ED));
        JLabel label = new JLabel(i18n("Concurrency.RefreshBanner.Message"));
        label.setForeground(Colors.Base900);
        refreshBanner.add(new JLabel(VectorIcons.get("info")), "ay 0%");
        refreshBanner.add(label, "wrap");
        refreshButton = new JButton("Refresh", VectorIcons.get("refresh"));
        refreshBanner.add(refreshButton, "spanx 2, ax 50%");
        // The outer layout uses hidemode 3, so the hidden banner takes no space until it is shown.
        setBannerVisible(false);


        innerContent = new JPanel(new MigLayout("ins 0"));
        innerContent.setBackground(Colors.Base000);
        innerContent.setBorder(null);

        // Shows a count of zero with the plural wording until the first updateFrames call.
        contentLabel = new JLabel(i18n("Concurrency.Users.Message", 0, i18n("Concurrency.Users.Multiple")));
        contentLabel.setForeground(Colors.Base800);

        content.add(refreshBanner, "pushx, growx, wrap");
        content.add(contentLabel, "pushx, gap 0 0 0 10, wrap");
        content.add(innerContent, "push, grow");
        setViewportView(content);
        // With horizontal scrolling off, the frames added with growx are fitted to the viewport
        // width.
        setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    void setBannerVisible(boolean isVisible) {
        refreshBanner.setVisible(isVisible);
    }

    void updateFrames(List<JPanel> frames) {

        // Old frames are cleared first, so each call fully replaces the list rather than appending
        // to it.
        innerContent.removeAll();
        frames.forEach(frame -> innerContent.add(frame, "pushx, growx, wrap"));
        // The wording key follows the size: 1 gives "Single", while 0 or 3 give "Multiple".
        contentLabel.setText(i18n("Concurrency.Users.Message", frames.size(), i18n("Concurrency.Users." +
            ((frames.size() == 1) ? "Single" : "Multiple"))));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Adds the scrollbar's width so the vertical scrollbar does not cover content when the
        // list overflows; the height is always MAX_HEIGHT, whatever the content size.
        d.width += getVerticalScrollBar().getPreferredSize().width;
        d.height = MAX_HEIGHT;
        return d;
    }
}
