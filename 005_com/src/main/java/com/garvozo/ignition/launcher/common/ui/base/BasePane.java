/*
 * Gives launcher pages a shared layout: children stack vertically in a central VBox, an optional
 * footer sits at the bottom, and the pane can grow without limit to fill the scroll pane that
 * setContent places it in.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public abstract class BasePane extends BorderPane {

    private final VBox centerBox = new VBox();

    public BasePane() {
        this.getStyleClass().add("off-white-background");
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        setCenter(centerBox);
    }

    protected void setSpacing(double spacing) {
        centerBox.setSpacing(spacing);
    }

    /**
     * Passing null removes any existing footer.
     */
    protected void setFooter(Node node) {
        if(node == null) {
            setBottom(null);
            return;
        }
        setBottom(node);
    }

    protected void add(Node...node) {
        centerBox.getChildren().addAll(node);
    }
    protected void remove(Node node) {
        centerBox.getChildren().remove(node);
    }
}
