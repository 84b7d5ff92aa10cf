package com.garvozo.ignition.designer.sqltags.editor.borders;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Border of a section of an editing category: a bold title, looked up from the bundle by its key,
 * over a thin line. A section with unsaved changes shows its title in italics with a trailing "*".
 */
public class CategorySectionBorder extends TitledBorder {

    /**
     * The title without the change marker. update() appends " *" to it.
     */
    private String baseTitle;
    private boolean changed = false;

    /**
     * @param titleKey bundle key of the title; an empty key gives an empty title
     */
    public CategorySectionBorder(String titleKey) {
        super(BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Border), "",
            TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION);
        // A null key also skips the bundle lookup.
        this.baseTitle = titleKey == null || titleKey.isEmpty() ? "" : BundleUtil.i18n(titleKey);
        Font font = UIManager.getFont("Label.font");
        if (font != null) {
            setTitleFont(font.deriveFont(Font.BOLD));
        }
        update();
    }

    /**
     * Replaces the title with the given (already localized) text.
     */
    @Override
    public void setTitle(String title) {
        // Null becomes an empty title. Unlike the constructor's key, this text is not looked up in
        // the bundle.
        this.baseTitle = title == null ? "" : title;
        update();
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Marks the section as holding unsaved changes, or not.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
        update();
    }

    private void update() {
        // super is called directly because this class's setTitle would store the marked text as
        // the base title. The next update would then add a second " *".
        super.setTitle(changed ? baseTitle + " *" : baseTitle);
        Font font = getTitleFont();
        if (font != null) {
            // Bold is kept in both states, and only italic follows the changed flag. Without a
            // title font, the style is left as it is.
            setTitleFont(font.deriveFont(changed ? Font.BOLD | Font.ITALIC : Font.BOLD));
        }
    }
}
