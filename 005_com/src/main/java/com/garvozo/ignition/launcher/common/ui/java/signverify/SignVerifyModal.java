/*
 * Builds a warning dialog whose title, centre and button bar come from a subclass, placed around a
 * shared top bar that holds the title and a layered warning icon. The layout is assembled inside
 * show(Stage), not in the constructor, so subclass fields set in their own constructors are
 * already there when getTitle, getCenterNode and getButtonBar run. show blocks through showAndWait
 * while the owner's root is faded, and the button callbacks close the dialog after running their
 * action. NoSignature, nested here, is an unsigned-code prompt with continue and cancel and an
 * optional remember checkbox whose value goes to the continue callback.
 */
package com.garvozo.ignition.launcher.common.ui.java.signverify;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.ModalPane;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public abstract class SignVerifyModal extends ModalPane {

    /**
     * Private, so only classes nested in this one can extend it; all layout is deferred to show.
     */
    private SignVerifyModal() {

        super(10, 10, false, false, Pos.CENTER_RIGHT);

    }

    /**
     * A null owner falls back to the application's main stage by calling this method again with
     * it. Otherwise the pane is sized 450 by 260 and filled from the subclass hooks. It is then
     * shown modally, with the fade on the owner turned on before showAndWait and off only after it
     * returns, which is once the dialog closes.
     */
    public void show(Stage owner) {
        if (owner == null) {
            show(BaseLauncherApplication.getStage());
        } else {
            setPrefWidth(450);
            setPrefHeight(260);

            addTopBar();

            addCenterComponents(getCenterNode());

            setBottom(getButtonBar());

            setRootFade(true, owner);
            showAndWait(owner);
            setRootFade(false, owner);
        }
    }

    private void addTopBar() {
        Label importHeader = new Label(getTitle());
        importHeader.setAlignment(Pos.CENTER_LEFT);
        importHeader.getStyleClass().addAll("connect-header", "text-bold-18");

        // SPACER
        Region spacer = new Region();

        // The growing spacer between header and icon pushes the warning graphic to the right edge
        // of the bar.
        HBox topPane = new HBox(importHeader, spacer, getWarningGraphic());
        topPane.getStyleClass().add("white-top-bar");

        HBox.setHgrow(spacer, Priority.ALWAYS);

        topPane.setAlignment(Pos.CENTER_LEFT);
        topPane.setPadding(new Insets(0, 8, 0, 10));
        addTopComponents(topPane);
    }

    /**
     * The text is a bundle key looked up through BaseLauncher.bundleGet; the given style is added
     * alongside the shared launch-button style.
     */
    protected Button getButton(String text, Runnable callback, String style) {
        Button button = new Button(BaseLauncher.bundleGet(text));
        button.getStyleClass().addAll(style, "connect-launch-button");
        button.setOnAction(e -> callback.run());
        return button;
    }

    /**
     * Wraps an action so the dialog closes after it runs; a null action just closes.
     */
    protected Runnable withClose(Runnable runnable) {
        return () -> {
            if (runnable != null) {
                runnable.run();
            }

            close();
        };
    }

    /**
     * Three regions, each with its own style class, are overlaid in one StackPane so the
     * stylesheet can draw the warning icon in layers.
     */
    protected Node getWarningGraphic() {
        Region stateIcon1 = new Region();
        Region stateIcon2 = new Region();
        Region stateIcon3 = new Region();

        stateIcon1.getStyleClass().add("state-warning-1");
        stateIcon2.getStyleClass().add("state-warning-2");
        stateIcon3.getStyleClass().add("state-warning-3");

        return new StackPane(stateIcon1, stateIcon2, stateIcon3);
    }

    /*
     * Subclasses must implement/override to add stuff to this component.
     */
    protected abstract String getTitle();

    /*
     * Subclasses must implement/override to add stuff to this component.
     */
    protected abstract Node getButtonBar();

    /*
     * Subclasses must implement/override to add stuff to this component.
     */
    protected abstract Node getCenterNode();


    /**
     * Prompt for unsigned content. Cancel runs onCancel and then closes, while Continue Anyway
     * passes the checkbox state to onContinue and then closes. When allowRemember is false no
     * checkbox is shown, so onContinue always receives false, the property's initial value.
     */
    public static class NoSignature extends SignVerifyModal {

        private final Runnable onCancel;
        private final Consumer<Boolean> onContinue;
        private final boolean allowRemember;

        /**
         * Two-way bound to the checkbox when one is shown, and read at the moment Continue Anyway
         * is pressed.
         */
        private final BooleanProperty rememberProperty = new SimpleBooleanProperty(false);

        public NoSignature(Runnable onCancel,
                           Consumer<Boolean> onContinue,
                           boolean allowRemember) {

            this.onCancel = onCancel;
            this.onContinue = onContinue;
            this.allowRemember = allowRemember;
        }


        @Override
        protected String getTitle() {
            return BaseLauncher.bundleGet("LaunchClient.Unsigned.Header");
        }

        @Override
        protected Node getButtonBar() {

            HBox buttonHbox = new HBox();
            buttonHbox.getStyleClass().addAll("white-button-bar");

            Region padding = new Region();

            // withClose(onContinue) resolves to the Consumer overload below, while onCancel, a
            // Runnable, uses the base version.
            buttonHbox.getChildren().addAll(
                    padding,
                    getButton("Continue.Anyway", withClose(onContinue), "white-button"),
                    getButton("Cancel", withClose(onCancel), "blue-button")
            );

            HBox.setHgrow(padding, Priority.ALWAYS);

            return buttonHbox;
        }

        @Override
        protected Node getCenterNode() {

            VBox vBox = new VBox(16);

            vBox.setFillWidth(true);
            vBox.setPadding(new Insets(0, 0, 0, 0));

            // Binding to the modal's size makes the content track the dialog when it is resized.
            vBox.prefWidthProperty().bind(this.widthProperty());
            vBox.prefHeightProperty().bind(this.heightProperty());

            Label message = new Label(BaseLauncher.bundleGet("LaunchClient.Unsigned.Message"));
            message.setWrapText(true);
            message.setAlignment(Pos.TOP_LEFT);
            message.getStyleClass().add("connect-text");
            message.prefHeightProperty().bind(heightProperty());

            if (allowRemember) {

                HBox rememberHbox = new HBox(4);
                rememberHbox.setAlignment(Pos.CENTER_RIGHT);

                Label rememberLabel = new Label(BaseLauncher.bundleGet("LaunchClient.Remember"));
                rememberLabel.setWrapText(true);
                rememberLabel.setAlignment(Pos.CENTER_LEFT);
                rememberLabel.getStyleClass().addAll("text-normal-12", "text-grey");

                CheckBox remember = new CheckBox();
                remember.selectedProperty().bindBidirectional(rememberProperty);

                rememberHbox.getChildren().addAll(rememberLabel, remember);

                vBox.getChildren().addAll(message, rememberHbox);
            } else {
                vBox.getChildren().add(message);
            }

            // The message takes the spare height, leaving the remember row at its preferred size
            // beneath it.
            VBox.setVgrow(message, Priority.ALWAYS);

            return vBox;
        }

        /**
         * Overload for Consumer callbacks: it hands over the remember choice as it stands at the
         * click and then closes.
         */
        protected Runnable withClose(Consumer<Boolean> rememberConsumer) {
            return () -> {

                if (rememberConsumer != null) {
                    rememberConsumer.accept(rememberProperty.get());
                }

                close();
            };
        }
    }

}
