/*
 * Shows a placeholder when no designer applications are configured: a centered column with an
 * image, a bold heading and grey detail text from the launcherdesigner bundle, plus an Add button
 * unless the pane is locked. Clicking Add runs the caller's addApplication callback; the pane
 * itself creates nothing.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.ui.BasePane;
import com.garvozo.ignition.launcher.common.ui.NavBar;

import java.util.ResourceBundle;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class EmptyApplicationPane extends BasePane {
    public EmptyApplicationPane(Runnable addApplication, boolean locked) {
        ResourceBundle bundle = ResourceBundle.getBundle("launcherdesigner");

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        // Binding both sizes to the pane makes the centered HBox fill it, so the column sits in
        // the middle of the pane at any size.
        hBox.prefWidthProperty().bind(widthProperty());
        hBox.prefHeightProperty().bind(heightProperty());

        VBox vBox = new VBox(20);
        vBox.getStyleClass().add("empty-app-pane");

        // getResource returns null when the image isn't on the classpath, in which case
        // toExternalForm throws NullPointerException while the pane is built.
        ImageView image = new ImageView(new Image(EmptyApplicationPane.class.getResource("/images/noDesignersConfigured.png").toExternalForm()));

        Text text = new Text(bundle.getString("Empty.Designer.Configuration"));
        text.getStyleClass().add("text-bold-18");

        Text details = new Text(bundle.getString("Empty.Designer.Configuration.Details"));
        details.setTextAlignment(TextAlignment.CENTER);
        details.getStyleClass().add("text-grey");

        vBox.getChildren().addAll(image, text, details);

        // Locked panes show the message without the button, so no call to addApplication can start
        // from here.
        if (!locked) {
            Button addButton = new Button(bundle.getString("Button.Add"));
            addButton.getStyleClass().add("blue-button");
            addButton.setOnAction(evt -> addApplication.run());
            vBox.getChildren().add(addButton);
        }


        hBox.getChildren().add(vBox);

        add(hBox);
    }

    @Override
    public NavBar getNavBar() {
        // Returns null; no navigation bar is provided for this pane.
        return null;
    }
}
