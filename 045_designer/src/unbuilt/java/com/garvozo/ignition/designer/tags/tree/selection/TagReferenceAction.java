/*
 * Swing action that opens a tag selection dialog and writes the chosen tag path into a text-like
 * component. The selection component comes from a constructor, from a supplier called lazily, or
 * from setSelectionComponent. Each run resets that component, preselects the current text when
 * possible, and shows a modal OK/Cancel dialog. On OK it can make the path relative to a reference
 * tag, then wraps it in the delimiters of the current ReferenceStyle.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.JideUtilsKt;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TagReferenceAction extends BaseAction {

    /**
     * getSelectionComponent calls this while no component is set; the constructor that takes a
     * selector leaves it null.
     */
    private Supplier<TagSelectionComponent> componentGenerator;
    protected TagSelectionComponent component;
    protected TextlikeComponent comp;
    /**
     * Chooses between toStringFull and toStringPartial when the path is written out.
     */
    private boolean toStringFull = true;
    private RelativePathProvider relativeProv;
    private ReferenceStyle style = ReferenceStyle.DirectTagReference;

    public static final String SELECTION_PROP = "selection";

    public TagReferenceAction(TextlikeComponent comp) {
        this(comp, null);
    }

    public TagReferenceAction(TextlikeComponent comp, RelativePathProvider relProvider) {
        // This supplier returns null, so a component must be set through setSelectionComponent
        // before the action runs.
        this(comp, relProvider, () -> null);
    }

    public TagReferenceAction(TextlikeComponent comp, RelativePathProvider relProvider, Supplier<TagSelectionComponent> componentGenerator) {
        super("Actions.InsertTag", VectorIcons.get("tag"));
        this.comp = comp;
        this.componentGenerator = componentGenerator;
        this.relativeProv = relProvider;
    }

    public TagReferenceAction(TextlikeComponent comp, RelativePathProvider relProvider, TagSelectionComponent selector) {
        super("Actions.InsertTag", VectorIcons.get("tag"));
        this.comp = comp;
        this.component = selector;
        this.relativeProv = relProvider;
    }

    /**
     * The button shows only the icon, with the short description as its tooltip.
     */
    public JButton createButton() {
        JButton btn = new JideButton(this);
        btn.setText("");
        btn.setToolTipText((String) getValue(SHORT_DESCRIPTION));
        btn.setMargin(new Insets(2, 2, 2, 2));
        return btn;
    }

    protected void init() {
        putValue(SHORT_DESCRIPTION, BundleUtil.get().getStringLenient("Actions.InsertTag.Name"));
    }


    public final TagSelectionComponent getSelectionComponent() {
        // While the generator keeps returning null, it is asked again on each call.
        if (component == null && componentGenerator != null) {
            component = componentGenerator.get();
        }
        return component;
    }

    public void setSelectionComponent(TagSelectionComponent component) {
        this.component = component;
    }

    protected void setText(String s) {
        comp.setText(s);
        comp.requestFocus();
    }

    public void reset(TextlikeComponent area) {
        comp = area;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        TagSelectionComponent tsc = getSelectionComponent();
        assert (tsc != null);
        tsc.reset();

        // The field's text is parsed for preselection only in the direct style; text that does not
        // parse leaves nothing preselected.
        if (style == ReferenceStyle.DirectTagReference
            && !StringUtils.isBlank(comp.getText())){

            TagPath curPath = TagPathParser.parseSafe(comp.getText());
            if (curPath != null) {
                tsc.setSelectedTagPath(curPath);
            }
        }

        JPanel wrapper = new JPanel(new MigLayout("ins 0, fill"));

        // The selection component is cast to Component, so it must be a Swing component.
        wrapper.add((Component) tsc, "push, grow");

        JOptionPane pane = new JOptionPane(wrapper, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null,
            null, null);

        JDialog dialog = pane.createDialog(getParentComponent(), BundleUtil.get().getStringLenient("TagReferenceChooser.Title"));
        JideUtilsKt.suppressDialogClosingPopup(dialog, comp.getInternalComponent());

        // The reference tag is read before the dialog is shown.
        TagPath referenceTag = relativeProv == null ? null : relativeProv.getTagPath();

        dialog.setResizable(true);
        dialog.setAlwaysOnTop(true);
        dialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
        // The JOptionPane dialog is modal, so this call blocks until the user closes it.
        dialog.setVisible(true);
        dialog.dispose();

        // A null value, which comes from closing the window, or any option other than OK leaves
        // the text unchanged.
        if (pane.getValue() == null || (Integer) pane.getValue() != JOptionPane.OK_OPTION) {
            return;
        }

        TagPath tagPath = tsc.getSelectedTagPath();
        if (tagPath != null) {
            // When sources must match and they differ, the warning is shown but the absolute path
            // is still written; otherwise the path is made relative to the reference tag's parent.
            if (relativeProv != null && referenceTag != null) {
                if (relativeProv.restrictToSameSource() && !tagPath.getSource().equals(referenceTag.getSource())) {
                    ErrorUtil.showWarning(BundleUtil.get().getStringLenient("TagReferenceChooser.Messages.DifferentSourceWarning"),
                        BundleUtil.get().getStringLenient("words.warning"));
                } else {
                    tagPath = TagPathParser.relativize(tagPath, referenceTag.getParentPath());
                }
            }
            // For example, in Expression style a path rendered as Motor/Speed is written as
            // {Motor/Speed}.
            String pathValue = style.format(toStringFull ? tagPath.toStringFull() : tagPath.toStringPartial());
            setText(pathValue);

            // The old and new values differ, so the property change is actually delivered to
            // listeners.
            if (component instanceof Component) {
                ((Component) component).firePropertyChange(SELECTION_PROP, -1L, 0L);
            }
        } else {
            // Pressing OK with no path selected shows an error and leaves the text unchanged.
            ErrorUtil.showError(BundleUtil.get().getStringLenient("TagReferenceChooser.Messages.MustChooseTag"),
                BundleUtil.get().getStringLenient("words.error"));
        }
    }

    protected Component getParentComponent() {
        Component c = (comp == null) ? null : comp.getInternalComponent();
        // Falls back to the designer frame when there is no text component or it has no internal
        // component.
        return (c == null) ? IgnitionDesigner.getFrame() : c;
    }

    public void setToStringFull(boolean toStringFull) {
        this.toStringFull = toStringFull;
    }

    public TagReferenceAction setStyle(ReferenceStyle style) {
        this.style = style;
        return this;
    }

    /**
     * What type of reference to output.
     */
    public enum ReferenceStyle {
        DirectTagReference("", ""),
        Expression("{", "}"),
        EventScript("\"", "\"");

        private String openDelim;
        private String closeDelim;

        ReferenceStyle(String openDelim, String closeDelim) {
            this.openDelim = openDelim;
            this.closeDelim = closeDelim;
        }

        /**
         * Wraps the reference in this style's delimiters: DirectTagReference adds nothing and
         * EventScript adds double quotes.
         */
        public String format(String reference) {
            return String.format("%s%s%s", openDelim, reference, closeDelim);
        }
    }
}
