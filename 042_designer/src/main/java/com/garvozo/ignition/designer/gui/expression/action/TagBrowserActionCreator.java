/*
 * Creates "insert tag" actions that open a tag-selection popup and write the chosen tag path into
 * a text component or an expression editor. The path is wrapped in the delimiters of the
 * configured ReferenceStyle. Both createAction variants build the popup on the first click and
 * keep it in a field of the anonymous action, so later clicks only toggle it. When a selection is
 * made, the popup's callback reads the selected TagPath, converts it with toStringFull, formats it
 * and replaces the target's whole content.
 */
package com.garvozo.ignition.designer.gui.expression.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.gui.util.ComponentPopupSupport;
import com.garvozo.ignition.designer.gui.util.TagSelectionTreePanelUtils;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public class TagBrowserActionCreator implements ExpressionActionCreator {

    private final ReferenceStyle referenceStyle;
    private final DesignerContext designerContext;

    public TagBrowserActionCreator(DesignerContext designerContext, ReferenceStyle referenceStyle) {
        this.designerContext = designerContext;
        this.referenceStyle = referenceStyle;
    }

    @Override
    public Action createAction(JComponent owner, TextlikeComponent target) {
        return new AbstractAction(
                BundleUtil.i18n("Actions.InsertTag.Name"),
                VectorIcons.get("tag")
        ) {
            ComponentPopupSupport<ComponentPopupSupport.ContentPanel<TagSelectionTreePanel>> popup;

            // The popup is anchored to the owner given at creation, and each toggle passes the
            // owner's current width.
            public void actionPerformed(ActionEvent e) {
                if (popup == null) {
                    popup = createPopupSupport(
                            owner, path -> {
                               // Replaces the whole text rather than inserting at the caret.
                               target.setText(referenceStyle.format(path));
                            }
                    );
                }
                popup.togglePopup(owner.getWidth());
            }
        };
    }

    @Override
    public Action createAction(ExpressionEditor target) {

        return new AbstractAction(
                BundleUtil.i18n("Actions.InsertTag.Name"),
                VectorIcons.get("tag")
        ) {
            ComponentPopupSupport<ComponentPopupSupport.ContentPanel<TagSelectionTreePanel>> popup;

            public void actionPerformed(ActionEvent e) {
                if (popup == null) {
                    // The anchor is the component that fired the first click, and later clicks
                    // reuse that popup even if they come from another component.
                    popup = createPopupSupport(
                            (JComponent) e.getSource(), path -> {
                               target.setExpression(referenceStyle.format(path));
                            }
                    );
                }
                popup.togglePopup();
            }
        };
    }

    private ComponentPopupSupport<ComponentPopupSupport.ContentPanel<TagSelectionTreePanel>> createPopupSupport(
            JComponent owner,
            Consumer<String> onTagSelected
    ) {
        // When the popup reports a selection, a null selected path leaves the target untouched,
        // but the callback returns true either way.
        return new ComponentPopupSupport<>(
                this::createContentPanel,
                owner,
                src -> {
                    TagSelectionTreePanel inner = src.getContentComponent().getContent();
                    TagPath path = inner.getSelectedTagPath();
                    if (path != null) {
                        String tagPathString = path.toStringFull();
                        onTagSelected.accept(tagPathString);
                    }
                    return true;
                });
    }

    private ComponentPopupSupport.ContentPanel<TagSelectionTreePanel> createContentPanel() {
        return TagSelectionTreePanelUtils.createContentPanel(designerContext);

    }

    /**
     * Delimiters wrapped around a tag path string. For example, for the path a/b, EXPRESSION gives
     * {a/b}, SCRIPT gives a/b in double quotes, and DIRECT returns it unchanged.
     */
    public enum ReferenceStyle {
        DIRECT("", ""),
        SCRIPT("\"", "\""),
        EXPRESSION("{", "}");

        private final String closeDelim;
        private final String openDelim;

        ReferenceStyle(String openDelim, String closeDelim) {
            this.openDelim = openDelim;
            this.closeDelim = closeDelim;
        }

        /**
         * The reference is inserted with %s, so a null reference becomes the text null between the
         * delimiters.
         */
        public String format(String reference) {
            return String.format(
                    "%s%s%s",
                    openDelim,
                    reference,
                    closeDelim
            );
        }
    }

}
