/*
 * Wraps a text field under a header row that shows a validation icon and message, tracking a State
 * of VALID, RUNNING or INVALID. Every text change sets RUNNING and restarts a 400 ms pause. When
 * the pause ends, the validator is applied to the text, and VALID or INVALID is posted to the FX
 * thread with runLater. Bindings on the state swap the icon, the message and its tooltip, and a
 * listener toggles a red border class on the field.
 */
package com.garvozo.ignition.launcher.common.ui.components;

import com.garvozo.ignition.launcher.common.ui.base.State;

import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ValidatedTextField extends VBox {

    // --- Member data --------------------------------------------------------

    private final ObjectProperty<State> state = new SimpleObjectProperty<>(State.VALID);

    /**
     * Restarted on each text change. Typing a, b and c less than 400 ms apart runs the validator
     * once, on abc, 400 ms after the last key.
     */
    private final PauseTransition pauseService = new PauseTransition(Duration.millis(400));

    private final TextField innerField;

    /**
     * Receives the field text. Its Boolean result is unboxed in updateState, so a null result
     * throws there.
     */
    private final Function<String, Boolean> validateInput;

    // --- Ctor ---------------------------------------------------------------

    public ValidatedTextField(String header,
                              String description,
                              String currentValue,
                              String invalidMessage,
                              Function<String, Boolean> validateInput) {
        // Wraps the fixed message in a property so both constructors share one path. The shown
        // message then never changes.
        this(header, description, currentValue, new SimpleStringProperty(invalidMessage), validateInput);
    }

    public ValidatedTextField(String header,
                              String description,
                              String currentValue,
                              StringProperty invalidMessage,
                              Function<String, Boolean> validateInput) {

        super(4d);
        this.validateInput = validateInput;

        pauseService.setOnFinished(event -> updateState());

        Label headerLabel = new Label(header);
        headerLabel.getStyleClass().add("config-name");
        Tooltip.install(headerLabel, new Tooltip(description));
        // Negative infinity equals Region.USE_PREF_SIZE, so the header label keeps at least its
        // preferred width.
        headerLabel.setMinWidth(Double.NEGATIVE_INFINITY);

        // The field gets its starting text before the text listener is attached, so that text does
        // not start a validation run.
        innerField = new TextField(currentValue);
        innerField.getStyleClass().add("config-value");
        innerField.textProperty().addListener((observable, oldValue, newValue) -> validate());

        Label validationGraphic = new Label();
        validationGraphic.getStyleClass().add("text-red");
        validationGraphic.setAlignment(Pos.BASELINE_RIGHT);
        validationGraphic.setContentDisplay(ContentDisplay.RIGHT);
        // A new graphic node is built on each state change, and a replaced spinner stops once it
        // leaves the scene.
        validationGraphic.graphicProperty().bind(Bindings.createObjectBinding(
                () -> getGraphic(state.get()),
                state
        ));

        validationGraphic.textProperty().bind(Bindings.createObjectBinding(
                () -> {
                    // The message is read only when the state changes. An empty message leaves the
                    // label blank and without a tooltip, even when INVALID.
                    if (State.INVALID == state.get() && !"".equals(invalidMessage.get())) {
                        Tooltip.install(validationGraphic, new Tooltip(invalidMessage.get()));
                        return invalidMessage.get();
                    } else {
                        Tooltip.install(validationGraphic, null);
                        return "";
                    }
                },
                state
        ));

        // Leaving INVALID removes the border class. Since the same state set twice does not fire,
        // the class is never added twice.
        state.addListener((observable, oldValue, newValue) -> {
            if (State.INVALID == newValue) {
                innerField.getStyleClass().add("border-red");
            } else {
                innerField.getStyleClass().remove("border-red");
            }
        });

        HBox hBox = new HBox(4d);
        Region spacer = new Region();
        hBox.getChildren().addAll(headerLabel, spacer, validationGraphic);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The header row follows the field's width, so the icon and message end at the field's
        // right edge.
        hBox.prefWidthProperty().bind(innerField.widthProperty());

        getChildren().addAll(hBox, innerField);

        // Checks the starting text at once. The state leaves its initial VALID only after the
        // runLater task runs.
        updateState();
    }

    // --- Methods ------------------------------------------------------------

    public ObjectProperty<State> stateProperty() {
        return state;
    }

    /**
     * Shows RUNNING at once and gives a result 400 ms after the last call. Callers can use it to
     * recheck unchanged text.
     */
    public void validate() {
        state.set(State.RUNNING);
        pauseService.playFromStart();
    }

    /**
     * Runs when the pause finishes and once from the constructor, deferring the state write with
     * runLater.
     */
    private void updateState() {
        if (validateInput.apply(innerField.getText())) {
            Platform.runLater(() -> state.set(State.VALID));
        } else {
            Platform.runLater(() -> state.set(State.INVALID));
        }
    }

    /**
     * Setting text on the returned field triggers validate through the text listener.
     */
    public TextField getField() {
        return innerField;
    }

    /**
     * INVALID stacks three styled Regions, RUNNING gives a 16-pixel spinner, and any other state
     * gives unstyled Regions. The first Region's 16-pixel width matches the spinner's size.
     */
    private Node getGraphic(State state) {
        final Region stateIcon1 = new Region();
        final Region stateIcon2 = new Region();
        final Region stateIcon3 = new Region();

        stateIcon1.setPrefWidth(16);

        if (State.INVALID == state) {
            stateIcon1.getStyleClass().add("state-invalid-1");
            stateIcon2.getStyleClass().add("state-invalid-2");
            stateIcon3.getStyleClass().add("state-invalid-3");
            return new StackPane(stateIcon1, stateIcon2, stateIcon3);
        } else if (State.RUNNING == state) {
            return new LoadingGraphic(16);
        } else {
            return new StackPane(stateIcon1, stateIcon2, stateIcon3);
        }
    }
}
