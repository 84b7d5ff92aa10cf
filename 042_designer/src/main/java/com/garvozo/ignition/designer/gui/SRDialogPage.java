/*
 * Dialog page that places a banner above caller-supplied contents, optionally inside a scroll
 * pane. The banner title lists every ancestor page's title then this page's, joined by " / ".
 * Name, title and subtitle are localized in the constructor, and the banner is created there too,
 * while contents are laid out only in `lazyInitialize`. `updateBanner` rebuilds the title, for
 * when the parent pages are known only after construction.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class SRDialogPage extends AbstractListDialogPage {
    protected BannerPanel banner;
    private final String title;
    private final String subTitle;
    private final JPanel panel;
    private final boolean scroll;

    public SRDialogPage(String titleKey, Icon icon, JPanel contents) {
        // Uses the same key for name and title, with no subtitle and a scroll wrapper.
        this(titleKey, titleKey, null, icon, contents, true);
    }

    public SRDialogPage(
        String nameKey,
        String titleKey,
        String subTitleKey,
        Icon icon,
        JPanel contents,
        boolean scrollWrapper
    ) {
        super(BundleUtil.i18n(nameKey), icon);

        this.title = BundleUtil.i18n(titleKey);
        this.subTitle = subTitleKey == null ? null : BundleUtil.get().getString(subTitleKey);
        // Built during construction, when the parent chain may not be set yet; `updateBanner`
        // recomputes the title afterward.
        this.banner = createBanner();
        setLayout(new MigLayout("ins 0, gapy 0, fill"));
        this.panel = contents;
        this.scroll = scrollWrapper;
    }

    protected void layoutContents(JPanel contents, boolean scrollPane) {
        layoutBanner();

        // Wraps the contents' existing border in 16 pixels of empty padding on every side.
        contents.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(16, 16, 16, 16),
            contents.getBorder()
        ));

        if (scrollPane) {
            JScrollPane jsp = new JScrollPane(contents);
            // Matches the viewport background to the contents so no differently colored strip
            // shows around them.
            jsp.getViewport().setBackground(contents.getBackground());
            jsp.setBorder(null);

            add(jsp, "push, grow, span");
        } else {
            add(contents, "push, grow, span");
        }
    }

    @Override
    public void lazyInitialize() {
        layoutContents(panel, scroll);
    }

    protected BannerPanel createBanner() {
        StringBuilder fullTitle = new StringBuilder();
        buildBannerTitle(fullTitle, this);

        return new BannerPanel(fullTitle.toString(), subTitle) {
            @Override
            public void lazyInitialize() {
                super.lazyInitialize();
                setTitleFont(getFont().deriveFont(Font.PLAIN, 16f));
                setSubTitleFont(getFont().deriveFont(Font.PLAIN, 12f));
                setTitleColor(IgnitionLookAndFeel.Colors.Base800);
                setSubTitleIndent(0);
            }
        };
    }

    protected void layoutBanner() {
        // Spans the full width with 15 pixels of padding below before the contents.
        add(banner, "hmin pref, pushx, growx, wrap, pad 0 0 15 0");
    }

    /**
     * Recurses to the topmost page first, so a page "Network" under a parent "Settings" yields
     * "Settings / Network". For `SRDialogPage` pages it uses the localized title field, not
     * `getTitle`.
     */
    private static void buildBannerTitle(StringBuilder sb, AbstractDialogPage page) {
        AbstractDialogPage parent = page.getParentPage();
        if (parent != null) {
            buildBannerTitle(sb, parent);
            sb.append(" / ");
        }
        sb.append(page instanceof SRDialogPage ? ((SRDialogPage) page).title : page.getTitle());
    }

    public void updateBanner() {
        StringBuilder fullTitle = new StringBuilder();
        buildBannerTitle(fullTitle, this);
        banner.setTitle(fullTitle.toString());
        // The subtitle is reapplied only when the page has a description.
        if (getDescription() != null) {
            banner.setSubtitle(subTitle);
        }
    }

    public JPanel getPanel() {
        return panel;
    }
}
