/*
 * Builds right-aligned horizontal button bars for the bottom of dialogs, styled with the footer
 * class. Two nested variants extend the base bar: one holds a single back-or-close button, the
 * other holds cancel, OK and apply buttons. Button labels come from BaseLauncher.bundleGet. Each
 * button runs its supplied Runnable only when that Runnable is not null, so passing null gives a
 * button that does nothing when clicked.
 */
package com.garvozo.ignition.launcher.common.ui.components;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class Footer extends HBox {

    public Footer() {
        // Delegates with a default gap of 4 pixels between children.
        this(4);
    }

    public Footer(double spacing) {
        super(spacing);
        // Right alignment pushes the children toward the right edge when the bar is wider than its
        // content.
        setAlignment(Pos.CENTER_RIGHT);
        getStyleClass().add("footer");
    }

    public static class BackOrClose extends Footer {
        public BackOrClose(Runnable action, boolean shouldClose) {
            super();

            final Button backOrClose;
            // shouldClose sets both the label and the node id, so id lookups must use Action.Close
            // or Action.Back to match.
            if (shouldClose) {
                backOrClose = new Button(BaseLauncher.bundleGet("Close"));
                backOrClose.setId("Action.Close");
            } else {
                backOrClose = new Button(BaseLauncher.bundleGet("Back"));
                backOrClose.setId("Action.Back");
            }
            backOrClose.setOnAction(event -> {
                if (action != null) {
                    action.run();
                }
            });
            backOrClose.setMinWidth(20);
            backOrClose.setPrefWidth(100);
            backOrClose.getStyleClass().add("blue-button");
            // As the default button, it also fires when Enter is pressed in its scene.
            backOrClose.setDefaultButton(true);
            // An empty Region follows the button; no grow priority is set on it here.
            getChildren().addAll(backOrClose, new Region());
        }
    }

    public static class CancelOkApplyFooter extends Footer {

        private final Button apply;
        private final Button ok;
        public CancelOkApplyFooter(Runnable cancelAction, Runnable okAction, Runnable applyAction) {
            super();

            final Button cancel = new Button(BaseLauncher.bundleGet("Cancel"));
            cancel.setId("Action.Cancel");
            cancel.setOnAction(event -> {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            });
            cancel.setMinWidth(20);
            cancel.setPrefWidth(100);
            cancel.getStyleClass().add("blue-button");

            ok = new Button(BaseLauncher.bundleGet("OK"));
            ok.setId("Action.OK");
            ok.setOnAction(event -> {
                if (okAction != null) {
                    okAction.run();
                }
            });
            ok.getStyleClass().add("blue-button");
            ok.setMinWidth(20);
            ok.setPrefWidth(100);

            apply = new Button(BaseLauncher.bundleGet("Apply"));
            apply.setId("Action.Apply");
            apply.setOnAction(event -> {
                if (applyAction != null) {
                    applyAction.run();
                }
            });
            apply.getStyleClass().add("blue-button");
            apply.setMinWidth(20);
            apply.setPrefWidth(100);
            // Apply is the default button in this variant, not OK, so pressing Enter runs
            // applyAction.
            apply.setDefaultButton(true);

            // The leading empty Region comes first and, with the right alignment from the base
            // constructor, the buttons appear in Cancel, OK, Apply order.
            getChildren().addAll(new Region(), cancel, ok, apply);
        }

        /**
         * Binds the disabled state of both OK and Apply to the inverse of enabled, while Cancel
         * stays usable. Calling this again replaces the earlier binding. After binding, calling
         * setDisable directly on either button throws.
         */
        public void bindDisable(BooleanProperty enabled) {
            apply.disableProperty().bind(enabled.not());
            ok.disableProperty().bind(enabled.not());
        }
    }

}
