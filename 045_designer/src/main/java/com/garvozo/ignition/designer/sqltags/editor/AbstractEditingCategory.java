/*
 * Base for a page in the tag editor's list dialog: the title and banner text are looked up in the
 * resource bundle by key. The page icon doubles as an error marker, which setError swaps for a
 * warning icon and clearError restores.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.AbstractListDialogPage;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.StandardBannerPanel;
import com.jidesoft.dialog.BannerPanel;

import javax.swing.Icon;

public abstract class AbstractEditingCategory extends AbstractListDialogPage {
    /**
     * Holds the constructor's icon so clearError can put it back. With the no-argument constructor
     * it stays null.
     */
    Icon icon = null;

    public AbstractEditingCategory() {
    }

    public AbstractEditingCategory(String titleKey, Icon icon) {
        super(BundleUtil.get().getStringLenient(titleKey), icon);
        this.icon = icon;
    }

    protected BannerPanel createBanner(String titleKey) {
        return new StandardBannerPanel(BundleUtil.get().getStringLenient(titleKey));
    }

    public void lazyInitialize() {
    }

    protected void clearError() {
        setIcon(icon);
    }

    protected void setError(String msg) {
        // FIXME: add asterisk, or something else appropriate
        setIcon(IconUtil.getIcon("warning", IconUtil.S_32));
    }

}
