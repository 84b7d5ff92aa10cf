/*
 * Wraps a combo box under a header row that shows a validation icon and message, tracking a State
 * of VALID, RUNNING or INVALID. Each selection change sets RUNNING and restarts a 400 ms pause.
 * When the pause ends, the validator is applied to the current value, and VALID or INVALID is
 * posted to the FX thread. Bindings on the state redraw the icon and message, and a listener
 * toggles a red border class on the combo box. Callers can also read or set the state through
 * stateProperty and setState.
 */
package com.garvozo.ignition.launcher.common.ui.components;

import com.garvozo.ignition.launcher.common.ui.base.State;

import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ValidatedComboBox<T> extends VBox {

    // --- Member data --------------------------------------------------------

    private final ObjectProperty<State> state = new SimpleObjectProperty<>(State.VALID);

    /**
     * Debounces validation. Rapid selection changes keep restarting this pause, so the validator
     * runs once, 400 ms after the last change.
     */
    private final PauseTransition pauseService = new PauseTransition(Duration.millis(400));

    private final Label headerLabel;
    private final Label validationGraphic;

    private final ComboBox<T> innerComboBox;

    /**
     * Receives the combo box value, which may be null when nothing is selected. Its Boolean result
     * is unboxed in updateState and isValid, so a null result throws there.
     */
    private final Function<T, Boolean> validateInput;

    // --- Ctor ---------------------------------------------------------------

    public ValidatedComboBox(String header,
                             String description,
                             T currentValue,
                             StringProperty invalidMessage,
                             ObservableList<T> acceptableValues,
                             Function<T, Boolean> validateInput) {

        super(4d);
        this.validateInput = validateInput;

        pauseService.setOnFinished(event -> updateState());

        headerLabel = new Label(header);
        headerLabel.getStyleClass().add("config-name");
        Tooltip.install(headerLabel, new Tooltip(description));
        // Negative infinity equals Region.USE_PREF_SIZE, so the header label will not shrink below
        // its preferred width.
        headerLabel.setMinWidth(Double.NEGATIVE_INFINITY);

        innerComboBox = new ComboBox<>();
        // The starting value is set before the selection listener below is attached, so it does
        // not start a validation run.
        innerComboBox.setValue(currentValue);
        innerComboBox.setItems(acceptableValues);
        innerComboBox.getStyleClass().add("config-value");
        // Every change of the selected item starts a fresh debounce through validate.
        innerComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> validate());

        validationGraphic = new Label();
        validationGraphic.getStyleClass().add("text-red");
        validationGraphic.setAlignment(Pos.BASELINE_RIGHT);
        validationGraphic.setContentDisplay(ContentDisplay.RIGHT);
        // A new node is built on each state change, so every RUNNING transition gets its own
        // LoadingGraphic. The replaced spinner stops once it leaves the scene.
        validationGraphic.graphicProperty().bind(Bindings.createObjectBinding(
                () -> getGraphic(state.get()),
                state
        ));

        // The binding depends only on state, so changing invalidMessage alone does not refresh the
        // shown text until the state changes again. An empty message shows no text and removes the
        // tooltip, even when INVALID.
        validationGraphic.textProperty().bind(Bindings.createObjectBinding(
                () -> {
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

        // Moving to RUNNING removes the border, and a later INVALID adds it back. INVALID to
        // INVALID does not fire, so the class is not duplicated.
        state.addListener((observable, oldValue, newValue) -> {
            if (State.INVALID == newValue) {
                innerComboBox.getStyleClass().add("border-red");
            } else {
                innerComboBox.getStyleClass().remove("border-red");
            }
        });

        HBox hBox = new HBox(4d);
        Region spacer = new Region();
        hBox.getChildren().addAll(headerLabel, spacer, validationGraphic);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        /*
        When the VBox fill width is set to true, it is important that the validation graphic
        remains stuck to the right while it is filling in the remainder of the left.
        Allowing the stuff inside the hbox to stay left aligned while the box itself fills up the space.

        This forces all children of this vbox to have their width grow to match that of the vbox, but this one specific child
        of the vbox will expand to fill the remainder.
         */
        setFillWidth(true);
        // The header row takes the full width of this box, and the combo box follows the header
        // row's width, so both stay as wide as the VBox.
        hBox.prefWidthProperty().bind(widthProperty());
        innerComboBox.prefWidthProperty().bind(hBox.widthProperty());

        getChildren().addAll(hBox, innerComboBox);

        // Checks the starting value at once, without the pause. The result arrives through
        // runLater, so directly after construction the state still reads VALID.
        updateState();
    }

    // --- Methods ------------------------------------------------------------

    public void disable(boolean disabled) {
        headerLabel.setDisable(disabled);
        innerComboBox.setDisable(disabled);
        validationGraphic.setDisable(disabled);
    }

    public ObjectProperty<State> stateProperty() {
        return state;
    }

    /**
     * RUNNING is set at once and shows the spinner. Calling again within 400 ms restarts the wait,
     * so only one result follows.
     */
    public void validate() {
        state.set(State.RUNNING);
        pauseService.playFromStart();
    }

    /**
     * Runs when the pause finishes and once from the constructor. The state write is deferred with
     * runLater, so listeners see the new value on a later FX pulse.
     */
    private void updateState() {
        if (validateInput.apply(innerComboBox.getValue())) {
            Platform.runLater(() -> state.set(State.VALID));
        } else {
            Platform.runLater(() -> state.set(State.INVALID));
        }
    }

    /**
     * Applies the validator directly and ignores the state property, so it can return a result
     * while the state still reads RUNNING.
     */
    public boolean isValid() {
        return validateInput.apply(innerComboBox.getValue());
    }

    public void setState(State state) {
        this.state.set(state);
    }

    public ComboBox<T> getInnerComboBox() {
        return innerComboBox;
    }

    /**
     * INVALID stacks three Regions with the state-invalid classes. RUNNING uses a 16-pixel
     * spinner. Any other state gives the same three Regions without style classes as a blank slot.
     * The 16-pixel preferred width on the first Region matches the spinner's size.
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
