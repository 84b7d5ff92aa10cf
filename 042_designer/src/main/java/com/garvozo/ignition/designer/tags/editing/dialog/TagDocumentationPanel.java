/*
 * Read-only panel that shows the Documentation property of the tag being edited in a scrolling
 * multi-line label. setTarget stores the controller and fills in the text. refresh repeats that
 * with the stored controller, so it picks up later edits to the same target.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.jidesoft.swing.MultilineLabel;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

class TagDocumentationPanel extends JPanel {
    static final String noDocs = BundleUtil.i18n("TagDocumentationPanel.NoDocumentation");

    private final JTextArea text;

    private @Nullable TagEditController controller;

    public TagDocumentationPanel() {
        super(new MigLayout("ins 5, fill"));

        // Starts with the localized no-documentation message, which stays until a non-null
        // controller is set.
        text = new MultilineLabel(noDocs);

        setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));

        JScrollPane pane = new JScrollPane(text);
        pane.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(pane, "push, grow");
    }

    public void setTarget(@Nullable TagEditController controller) {
        // Only the assignment is synchronized on the panel; the text update that follows runs
        // outside the lock.
        synchronized (this) {
            this.controller = controller;
        }

        // A null controller leaves whatever text was last shown.
        if (controller != null) {
            setText(getDocText(controller));
        }
    }

    public void refresh() {
        setTarget(controller);
    }

    private @NonNull String getDocText(TagEditController controller) {
        // A missing Documentation value becomes an empty string rather than null.
        return controller.getTarget().getNonNull(WellKnownTagProps.Documentation, "");
    }

    private void setText(String text) {
        this.text.setText(text);
    }
}
