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

/**
 * Set/reset dialog page - can be used as a template if you want to override the banners or
 * anything like that. Constructor is where you define the banner and icon for the panel.
 *
 *
 */
public class SRDialogPage extends AbstractListDialogPage {
    protected BannerPanel banner;
    private final String title;
    private final String subTitle;
    
    private final JPanel panel;
    private final boolean scroll;

    /** 
     * Convenience constructor, using the same title for name and title text.
     * Will also not add the description
     */
    public SRDialogPage(String titleKey, Icon icon, JPanel contents) {
        // The name and title share one key, there is no subtitle, and the contents are wrapped in
        // a scroll pane.
        this(titleKey, titleKey, null, icon, contents, true);
    }
    
    public SRDialogPage(String nameKey, String titleKey, String subTitleKey, Icon icon, JPanel contents, boolean scrollWrapper) {
        super(BundleUtil.i18n(nameKey), icon);
        this.title = BundleUtil.i18n(titleKey);
        // A null key leaves the subtitle null.
        this.subTitle = subTitleKey == null ? null : BundleUtil.get().getString(subTitleKey);
    
        // The banner title is built from the parent chain known at this moment. If a parent page
        // is set later, call updateBanner to rebuild it.
        banner = createBanner();
        // The layout is set here, but the banner and contents are added only in lazyInitialize.
        setLayout(new MigLayout("ins 0, gapy 0, fill"));
        
        panel = contents;
        scroll = scrollWrapper;
    }

    protected void layoutContents(JPanel contents, boolean scrollPane) {
        layoutBanner();

        // Each call wraps the existing border in another 16-pixel margin and adds the contents
        // again, so this should run once per page.
        contents.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(16, 16, 16, 16), contents.getBorder()));

        if(scrollPane) {
            JScrollPane jsp = new JScrollPane(contents);
            // This keeps any viewport area not covered by shorter contents the same colour as the
            // contents.
            jsp.getViewport().setBackground(contents.getBackground());
            jsp.setBorder(null);
            add(jsp, "push, grow, span");
        } else {
            add(contents, "push, grow, span");
        }
    }

    public void lazyInitialize() {
        layoutContents(panel, scroll);
    }
    
    /**
     * Create a banner panel.  Override for a different style of banner than default static
     * @return the banner
     */
    protected BannerPanel createBanner() {
        StringBuilder fullTitle = new StringBuilder();
        buildBannerTitle(fullTitle, this);
        
        // The styling is applied in the banner's own lazyInitialize, not at construction.
        return new BannerPanel(fullTitle.toString(), subTitle) {
            @Override
            public void lazyInitialize() {
                super.lazyInitialize();
                setTitleFont(getFont().deriveFont(Font.PLAIN, 16));
                setSubTitleFont(getFont().deriveFont(Font.PLAIN, 12));
                setTitleColor(IgnitionLookAndFeel.Colors.Base800);
                setSubTitleIndent(0);
                setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
            }
        };
    }

    /**
     * Layout the banner panel - can be overridden to create alternate layouts.
     */
    protected void layoutBanner() {
        add(banner, "hmin pref, pushx, growx, wrap, pad 0 0 15 0");
    }

    /**
     * The root page comes first, for example "Root / Child / This".
     */
    private static void buildBannerTitle(StringBuilder sb, AbstractDialogPage page) {
        AbstractDialogPage parent = page.getParentPage();
        if (parent != null) {
            buildBannerTitle(sb, parent);
            sb.append(" / ");
        }

        // SRDialogPage ancestors add their translated title field instead of getTitle().
        sb.append(page instanceof SRDialogPage ? ((SRDialogPage)page).title : page.getTitle());
    }

    /**
     * Update the banner with the current label and parent label for this page.
     */
    public void updateBanner() {
        StringBuilder fullTitle = new StringBuilder();
        buildBannerTitle(fullTitle, this);
        banner.setTitle(fullTitle.toString());

        // The stored subtitle is reapplied only when getDescription() is non-null.
        if (getDescription() != null)
            banner.setSubtitle(subTitle);
    }
}
