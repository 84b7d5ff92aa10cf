/*
 * Label that shows how many validation errors the editor's current model has, with a warning icon
 * and a tooltip listing each message, and that stays hidden while there are none. An inner
 * listener follows the model's "validationResults" property, and the editor's "model" property
 * moves that listener to each new model.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.geom.Path2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.annotation.Nullable;
import javax.swing.Icon;

public class JsonEditorErrorLabel extends AntialiasLabel {

    /**
     * A single listener is reused across models, so removing it from the old model works by
     * identity.
     */
    private final DocumentErrorListener errorListener = new DocumentErrorListener();

    public JsonEditorErrorLabel(JsonEditor editor) {
        super("", WARNING_ICON, LEADING);
        // Places the error count before the icon.
        setHorizontalTextPosition(LEADING);
        setIconTextGap(2);
        setFont(HeaderLabel.FONT);
        setForeground(TypeUtilities.toColor("#FF2609"));
        // Hidden until results with at least one error arrive.
        setVisible(false);

        // Binds to the current model right away, then rebinds whenever the editor swaps its model.
        errorListener.setModel(editor.getModel());

        editor.addPropertyChangeListener("model", evt -> errorListener.setModel((DocumentModel) evt.getNewValue()));
    }

    private class DocumentErrorListener implements PropertyChangeListener {

        DocumentModel model;

        /**
         * Recycle this listener by swapping out DocumentModels. This allows us to take a JsonEditor that may have
         * a DocumentModel swapped out, listen for model "property changes" and mutate the subordinate DocumentModel's
         * property changes listeners to match.
         *
         * @param model the new model (can be null)
         */
        public void setModel(DocumentModel model) {
            // Detaches from the old model first so that its later validation events no longer
            // change this label.
            if (this.model != null) {
                this.model.removePropertyChangeListener("validationResults", this);
                this.model = null;
            }

            if (model != null) {
                model.addPropertyChangeListener("validationResults", this);
                this.model = model;

                // initial update
                updateResults(model.getValidationResults());
            } else {
                // A null model hides the label.
                updateResults(null);
            }
        }

        private void updateResults(@Nullable ValidationResults results) {
            // Null results or a zero error count hide the label and leave the old text and tooltip
            // in place.
            if (results != null && results.getErrorCount() > 0) {
                setText("" + results.getErrorCount());

                StringBuilder sb = new StringBuilder();
                sb.append("<html>");

                Collection<ValidationResults.ValidationError> allErrors = results.getAllErrors();
                // A single error shows its message alone; several are numbered, e.g. "#1. a<br>#2.
                // b<br>". Messages go into the HTML as they are.
                if (allErrors.size() == 1) {
                    sb.append(allErrors.iterator().next().message);
                } else {
                    int index = 1;

                    for (ValidationResults.ValidationError error : allErrors) {
                        sb.append(String.format("#%d. %s<br>", index++, error.message));
                    }

                }
                setToolTipText(sb.toString());

                setVisible(true);
            } else {
                setVisible(false);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The event's new value may be null, which hides the label.
            updateResults((ValidationResults) evt.getNewValue());
        }
    }

    /**
     * Warning icon drawn in a 15x13 box: a triangle with corners (0,13), (15,13) and (7.5,0),
     * holding a small square near the base and a taller bar above it.
     */
    private static Icon WARNING_ICON = new ShapeIcon(
            () -> {
                Path2D path = new Path2D.Double();

                path.moveTo(0, 13);
                path.lineTo(15, 13);
                path.lineTo(7.5, 0);
                path.lineTo(0, 13);
                path.closePath();

                path.moveTo(8.38, 11.27);
                path.lineTo(6.62, 11.27);
                path.lineTo(6.62, 9.53);
                path.lineTo(8.38, 9.53);
                path.lineTo(8.38, 11.27);
                path.closePath();

                path.moveTo(8.38, 8.67);
                path.lineTo(6.62, 8.67);
                path.lineTo(6.62, 5.2);
                path.lineTo(8.38, 5.2);
                path.lineTo(8.38, 8.67);
                path.closePath();

                return path;
            }, null, 15, 13);
}
