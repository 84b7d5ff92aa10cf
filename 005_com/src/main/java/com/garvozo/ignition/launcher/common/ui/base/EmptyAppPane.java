/*
 * Fills a BasePane with a centered placeholder that is shown in place of an application list. One
 * constructor follows external properties, binding the label text and the loading graphic's
 * visibility to them. The other builds a fixed layout of image, title and details, and adds an add
 * button only when not locked.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.ui.components.LoadingGraphic;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class EmptyAppPane extends BasePane {

    public EmptyAppPane(StringProperty text, BooleanProperty isLoading) {

        Label message = new Label();
        message.textProperty().bind(text);
        message.getStyleClass().add("text-bold-18");

        VBox vBox = new VBox(20);
        vBox.getStyleClass().add("empty-app-pane");

        LoadingGraphic graphic = new LoadingGraphic(24);
        graphic.visibleProperty().bind(isLoading);

        vBox.getChildren().addAll(message, graphic);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        // Binding the outer box to this pane's size lets CENTER alignment keep the content in the
        // middle as the pane resizes.
        hBox.prefWidthProperty().bind(widthProperty());
        hBox.prefHeightProperty().bind(heightProperty());
        hBox.getChildren().add(vBox);

        add(hBox);
    }


    public EmptyAppPane(String title, String details, String imageResourcePath, String addButtonText, Runnable addApplication, boolean locked) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.prefWidthProperty().bind(widthProperty());
        hBox.prefHeightProperty().bind(heightProperty());

        VBox vBox = new VBox(20);
        vBox.getStyleClass().add("empty-app-pane");

        // imageResourcePath is resolved through EmptyAppPane's class, so a leading slash makes it
        // an absolute classpath path.
        ImageView image = new ImageView(new Image(EmptyAppPane.class.getResource(imageResourcePath).toExternalForm()));

        Text text = new Text(title);
        text.getStyleClass().add("text-bold-18");

        Text detailsText = new Text(details);
        detailsText.setTextAlignment(TextAlignment.CENTER);
        detailsText.getStyleClass().add("text-grey");

        vBox.getChildren().addAll(image, text, detailsText);

        // When locked is true no button is created and addApplication is never run, so a null
        // runnable is harmless in that case.
        if (!locked) {
            Button addButton = new Button(addButtonText);
            addButton.getStyleClass().add("blue-button");
            addButton.setMinWidth(140);

            addButton.setOnAction((evt) -> addApplication.run());

            vBox.getChildren().add(addButton);
        }

        hBox.getChildren().add(vBox);

        add(hBox);
    }

}
