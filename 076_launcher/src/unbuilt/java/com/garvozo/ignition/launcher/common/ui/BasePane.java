/*
 * Base layout for launcher screens: a border pane whose centre is a grid that subclasses fill
 * through add and remove, and whose bottom region holds a transient footer. Footers are shown at
 * once and removed after a fade, either on request or after a set time. Each subclass supplies its
 * own navigation bar.
 */
package com.garvozo.ignition.launcher.common.ui;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public abstract class BasePane extends BorderPane {

    private GridPane centerBox;

    public BasePane() {
        centerBox = new GridPane();
        getStyleClass().add("off-white-background");
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        setCenter(centerBox);
    }

    /**
     * Set the contents of the footer. If the passed in node is null, a fade out transition will occur
     * to remove the footer.
     * @param node the node to use for the footer
     */
    protected void setFooter(Node node) {
        if (node == null) {
            // hide the footer with a fade out transition
            FadeTransition ft = new FadeTransition(Duration.seconds(2), getBottom());
            ft.setFromValue(1.0);
            ft.setToValue(0.1);
            ft.play();
            ft.setOnFinished(evt -> setBottom(null));
        }
        else {
            StackPane footerStack = new StackPane();
            footerStack.setOpaqueInsets(new Insets(5));
            footerStack.getChildren().add(node);
            footerStack.setAlignment(Pos.BOTTOM_CENTER);
            HBox.setHgrow(footerStack, Priority.ALWAYS);
            setBottom(node);
        }
    }

    protected void setFadingFooter(Node node, int seconds) {
        StackPane footerStack = new StackPane();
        footerStack.setOpaqueInsets(new Insets(5));
        footerStack.getChildren().add(node);
        footerStack.setAlignment(Pos.BOTTOM_CENTER);
        HBox.setHgrow(footerStack, Priority.ALWAYS);
        // The footer appears at once at full opacity, then fades over the given number of seconds,
        // e.g. 5 gives a 5-second fade before it is removed.
        setBottom(node);
        FadeTransition ft = new FadeTransition(Duration.seconds(seconds), node);
        ft.setFromValue(1.0);
        ft.setToValue(0.1);
        ft.play();
        ft.setOnFinished(evt -> setBottom(null));
    }

    protected void add(Node... node) {
        // Nodes go into the centre grid with no row or column constraints set here.
        centerBox.getChildren().addAll(node);
    }

    protected void remove(Node node) {
        centerBox.getChildren().remove(node);
    }

    public abstract NavBar getNavBar();
}
