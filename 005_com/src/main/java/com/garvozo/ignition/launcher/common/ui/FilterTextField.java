/*
 * Provides a search box whose text goes to a consumer on every change, together with a clear
 * button. The button's visibility is driven only by swapping the "visible" and "invisible" style
 * classes as the text becomes non-empty or empty. Clicking clear empties the field, which fires
 * both text listeners.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class FilterTextField extends HBox {

    public FilterTextField(String promptText) {
        // By default, each change to the text goes to the application-wide filter string.
        this(promptText, BaseLauncherApplication::setFilterString);
    }

    public FilterTextField(String promptText, Consumer<String> onChange) {
        HBox.setHgrow(this, Priority.ALWAYS);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("filter-text-box");

        TextField searchField = new TextField();
        HBox.setHgrow(searchField, Priority.ALWAYS);
        searchField.getStyleClass().add("filter-text-field");
        searchField.setPromptText(promptText);
        // The consumer gets the full current text on each edit, not just the change; clearing the
        // field passes "".
        searchField.textProperty().addListener((observable, oldValue, newValue) -> onChange.accept(newValue));

        Button clearField = new Button();
        clearField.getStyleClass().addAll("filter-clear-button", "invisible");
        clearField.setOnAction(event -> searchField.setText(""));

        // Any non-empty text shows the clear button, and an empty field hides it again.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!"".equals(newValue)) {
                clearField.getStyleClass().remove("invisible");
                clearField.getStyleClass().add("visible");
            } else {
                clearField.getStyleClass().remove("visible");
                clearField.getStyleClass().add("invisible");
            }
        });

        getChildren().addAll(searchField, clearField);
    }
}
