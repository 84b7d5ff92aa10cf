/*
 * Pairs two fixed-size, graphic-only SVG buttons as a two-way toggle. The selectedButton property
 * records the active side, and a listener moves the split-button-selected style class onto it. The
 * left side starts selected. By default a click just selects its side. setOnLeftAction and
 * setOnRightAction replace those handlers, so that the supplied handler runs only when the other
 * side was selected, and then the selection switches.
 */
package com.garvozo.ignition.launcher.common.ui.components;

import com.garvozo.ignition.launcher.common.ui.SvgButton;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.layout.HBox;

/**
 * A split button containing two svg buttons displayed side by side, of which one is selected at a time.
 * The left and right actions only fire when the clicked side is not already selected.
 */
public class SplitSvgButton extends HBox {

    // --- Member data --------------------------------------------------------

    private final ObjectProperty<SvgButton> selectedButton = new SimpleObjectProperty<>();

    private final SvgButton left;
    private final SvgButton right;

    // --- Ctor ---------------------------------------------------------------

    public SplitSvgButton(String leftGraphicClass, String rightGraphicClass) {
        left = new SvgButton(leftGraphicClass);
        right = new SvgButton(rightGraphicClass);

        // Equal min and max sizes pin each button at 28 by 28, whatever space the layout offers.
        left.setMaxSize(28, 28);
        right.setMaxSize(28, 28);
        left.setMinSize(28, 28);
        right.setMinSize(28, 28);

        left.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        right.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        configure();
    }

    // --- Methods ------------------------------------------------------------

    private void configure() {
        left.getStyleClass().addAll("white-button", "split-button-left");
        right.getStyleClass().addAll("white-button", "split-button-right");

        // These default handlers are overwritten, not chained, when setOnLeftAction or
        // setOnRightAction is called.
        left.setOnAction(event -> setSelectedButton(left));
        right.setOnAction(event -> setSelectedButton(right));

        // The new button gains the class before the old one loses it. Setting the same button
        // again does not fire this change listener, so the class is never added twice.
        selectedButton.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                newValue.getStyleClass().add("split-button-selected");
            }
            if (oldValue != null) {
                oldValue.getStyleClass().remove("split-button-selected");
            }
        });

        // This runs after the listener is attached, so the left button receives the selected style
        // during construction.
        selectedButton.set(left);

        getChildren().addAll(left, right);
        setAlignment(Pos.CENTER);
    }

    // --- Getters/Setters ----------------------------------------------------

    public SvgButton getLeft() {
        return left;
    }

    public SvgButton getRight() {
        return right;
    }

    /**
     * Any SvgButton is styled by the listener. Passing null removes the style from the previous
     * button and leaves no side styled.
     */
    public void setSelectedButton(SvgButton button) {
        selectedButton.set(button);
    }

    /**
     * Replaces the left click handler. When right is selected, the handler runs first and then
     * left becomes selected; clicking left while left is selected does nothing. Example: right is
     * selected and the user clicks left, so eventHandler fires once and selection moves to left; a
     * second click on left is ignored.
     */
    public void setOnLeftAction(EventHandler<ActionEvent> eventHandler) {
        left.setOnAction(event -> {
            if (selectedButton.get().equals(right)) {
                eventHandler.handle(event);
                setSelectedButton(left);
            }
        });
    }

    /**
     * Mirrors setOnLeftAction: the handler runs only when left was selected, and then right
     * becomes selected.
     */
    public void setOnRightAction(EventHandler<ActionEvent> eventHandler) {
        right.setOnAction(event -> {
            if (selectedButton.get().equals(left)) {
                eventHandler.handle(event);
                setSelectedButton(right);
            }
        });
    }
}
