/*
 * Shows the Documentation property of a TagEditController's target in a bordered, scrollable
 * multiline label. setTarget stores the controller and copies its text in, and refresh repeats
 * that for the stored controller.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.jidesoft.swing.MultilineLabel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

class TagDocumentationPanel extends JPanel {
    static final String noDocs =
        BundleUtil.i18n("TagDocumentationPanel.NoDocumentation");

    /**
     * Starts with the localized placeholder; a target without documentation then shows an empty
     * string rather than the placeholder.
     */
    private final JTextArea text = new MultilineLabel(noDocs);

    @Nullable
    private TagEditController controller;

    public TagDocumentationPanel() {
        super(new MigLayout("ins 5, fill"));

        setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));

        JScrollPane pane = new JScrollPane(text);
        pane.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(pane, "push, grow");

    }

    public void setTarget(@Nullable TagEditController controller) {
        // Only the field write is synchronized; the text update uses the argument.
        synchronized (this) {
            this.controller = controller;
        }

        // A null controller leaves the previous text showing.
        if (controller != null) {
            setText(getDocText(controller));
        }
    }

    public void refresh() {
        // Re-reads the stored controller so that later edits to its documentation appear; with no
        // controller stored, nothing changes.
        setTarget(controller);
    }

    @Nonnull
    private String getDocText(TagEditController controller) {
        return controller.getTarget().getNonNull(WellKnownTagProps.Documentation, "");
    }

    private void setText(String text) {
        this.text.setText(text);
    }


}
