/*
 * Hyperlink showing a localized learn-more label with a book icon; clicking it opens the current
 * value of the link field in the browser.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.jdesktop.swingx.JXHyperlink;

public class LearnMoreLabel extends JXHyperlink {

    /**
     * Label text and icon are looked up once per class load and shared by all instances.
     */
    private static final String LEARN_MORE = BundleUtil.i18n("Designer.Actions.LearnMore");
    private static final Icon ICON = VectorIcons.get("book");

    private String link;

    public LearnMoreLabel(String link) {
        this.link = link;
        setAction(new AbstractAction(LEARN_MORE, ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The field is read at click time, so setLink retargets the action without
                    // rebuilding it.
                    BrowserLauncher.openURL(LearnMoreLabel.this.link);
                } catch (IOException ignored) {}
            }
        });
        // Same color for both states so the link looks unchanged after being clicked.
        setClickedColor(IgnitionLookAndFeel.Colors.Base900);
        setUnclickedColor(IgnitionLookAndFeel.Colors.Base900);
        setFocusPainted(false);
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
