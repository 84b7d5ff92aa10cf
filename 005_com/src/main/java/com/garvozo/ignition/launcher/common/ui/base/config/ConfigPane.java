package com.garvozo.ignition.launcher.common.ui.base.config;

import com.garvozo.ignition.launcher.common.ui.base.BasePane;
import com.garvozo.ignition.launcher.common.ui.base.State;
import com.garvozo.ignition.launcher.common.ui.components.ValidatedTextField;
import com.garvozo.ignition.launcher.common.utils.VirtualKeyboardUtils;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Base pane for one tab of settings. Subclasses add labelled fields to a vertical box, register
 * validity sources with require, and register save callbacks in nodes.
 */
public class ConfigPane extends BasePane {

    /**
     * Only nodes put here are read by save. Keys are the value controls, and each consumer
     * receives that control's text when saving.
     */
    private final ObservableMap<Node, Consumer<String>> nodes = FXCollections.observableMap(new HashMap<>());

    private final BooleanProperty valid = new SimpleBooleanProperty(true);
    private final ObjectBinding<State> state;

    /**
     * The extractor makes the list report a change whenever any element's value changes, not only
     * on add or remove. The state binding depends on that to recompute.
     */
    private final ObservableList<ObjectBinding<State>> fieldsValid = FXCollections.observableArrayList(w -> new Observable[] {w});

    protected final VBox vBox;

    /**
     * Returns a ConfigPane intended to be embedded into a ConfigPaneWindow.  Creates a scroll pane which allows for scrolling to be horizontal
     * only, when the scrollbar is needed.  Provides utility functions to allow consistent structure and styling in sub classes.
     * Inside of this pane are convenience recipe provider methods which return {@link ValidatedTextField} instances
     * for single-line value fields. Each node is styled as an editable text-field.
     */
    protected ConfigPane() {
        this(0.2);
    }

    /**
     * Creates a scroll pane which allows for scrolling to be horizontal
     * only, when the scrollbar is needed.  Provides utility functions to allow consistent structure and styling in sub classes.
     * Inside of this pane are convenience recipe provider methods which return {@link ValidatedTextField} instances
     * for single-line value fields. Each node is styled as an editable text-field.
     *
     * @param scaleInsetFactor factor of window width for which to use as insets on left and right
     */
    protected ConfigPane(double scaleInsetFactor) {
        // The pane state is the lowest State in the enum's natural order among all required
        // fields. An empty list yields VALID. If State declares INVALID before VALID, a single
        // invalid field makes the whole pane invalid.
        state = Bindings.createObjectBinding(() -> fieldsValid
            .stream()
            .map(ObjectBinding::get)
            .sorted()
            .findFirst()
            .orElse(State.VALID), fieldsValid);
        // valid is bound, so calling set on it from outside throws. Change validity through
        // require instead.
        valid.bind(Bindings.createBooleanBinding(() -> state.get() == State.VALID, state));

        GridPane mainPane = new GridPane();
        mainPane.setAlignment(Pos.CENTER);
        mainPane.getStyleClass().add("off-white-background");

        vBox = new VBox(4d);
        vBox.setOpaqueInsets(new Insets(16d));
        vBox.setPadding(new Insets(16d));
        mainPane.add(vBox, 0, 0);

        // A factor of zero skips the width listener, so the padding stays a fixed 16 on all sides.
        // For example, at width 1000 with the default factor 0.2, the side padding becomes 200.
        if (scaleInsetFactor != 0.0) {
            mainPane.widthProperty().addListener((observable, oldValue, newValue) -> {
                // below 400 pixels wide there is no padding; otherwise the left and right insets are the given
                // factor of the total width
                if (newValue.doubleValue() < 400) {
                    vBox.paddingProperty().set(new Insets(0d));
                } else {
                    double pad = newValue.doubleValue() * scaleInsetFactor;
                    vBox.paddingProperty().set(new Insets(8d, pad, 8d, pad));
                }
            });
        }
        ScrollPane pane = new ScrollPane(mainPane);
        vBox.setAlignment(scaleInsetFactor == 0.0 ? Pos.TOP_LEFT : Pos.CENTER_LEFT);
        vBox.prefWidthProperty().bind(widthProperty());
        vBox.prefHeightProperty().bind(heightProperty());
        mainPane.prefHeightProperty().bind(heightProperty());
        mainPane.prefWidthProperty().bind(widthProperty());
        // Below 400 pixels the side padding drops to zero and horizontal scrolling is allowed. At
        // 400 or wider, horizontal scrolling is turned off.
        widthProperty().addListener((observable, oldValue, newValue) -> pane.setHbarPolicy(newValue.doubleValue() < 400 ? ScrollPane.ScrollBarPolicy.AS_NEEDED : ScrollPane.ScrollBarPolicy.NEVER));

        super.add(pane);
    }

    /**
     * Useful for scenarios where ConfigPane is at the top-level
     * @param optionName key of option
     * @param optionValue value of option
     * @param longInputRequired bool for whether text input is long or not
     * @param tooltip string to display on hover
     * @param callback receives the field's text when the pane is saved
     */
    public Node addStringConfigOption(String optionName, String optionValue, boolean longInputRequired, String tooltip, Consumer<String> callback) {
        // Element 0 is the label and element 1 is the value control. Only the control is
        // registered for saving.
        Node[] stringNodes = getStringConfigOption(optionName, optionValue, longInputRequired, tooltip);
        add(stringNodes);
        nodes.put(stringNodes[1], callback);
        return stringNodes[1];
    }

    protected Node[] getStringConfigOption(String optionName, String optionValue, boolean longInputRequired, String tooltip) {
        Label config = new Label(optionName);
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(tooltip);
        Tooltip.install(config, configTooltip);

        Node valueField;

        if (longInputRequired) {
            valueField = new TextArea(optionValue);
            ((TextArea) valueField).setWrapText(true);
            ((TextArea)valueField).setPrefRowCount(3);
            valueField.getStyleClass().add("config-value-long");
        } else {
            valueField = new TextField(optionValue);
            ((TextField)valueField).setPrefWidth(70d);
        }

        Tooltip.install(valueField, configTooltip);
        valueField.getStyleClass().add("config-value");
        return new Node[] {config, valueField};
    }

    protected ValidatedTextField getIntegerConfiguration(String optionName, Integer optionValue, String tooltip) {
        return getIntegerConfiguration(optionName, optionValue, tooltip, true);
    }

    protected ValidatedTextField getIntegerConfiguration(String optionName, Integer optionValue, String tooltip, boolean allowNegativeValues) {
        UnaryOperator<TextFormatter.Change> filter =  change -> {
            String text = change.getText();
            // This checks only the inserted text. The parse below checks the whole resulting text.
            // For example, typing "5" after "-" gives "-5", which passes. A digit that pushes the
            // value past the int range fails the parse and is rejected.
            if (text.matches(allowNegativeValues ? "-?[0-9]*" : "[0-9]*")) {
                if (allowNegativeValues && "-".equals(change.getControlNewText())) {
                    return change;
                }
                // deletions always pass, so the field can be cleared or left holding only the negative sign;
                // the field's validator decides whether the result is valid
                if ("".equals(change.getText())) {
                    return change;
                }
                try{
                    Integer.parseInt(change.getControlNewText());
                    return change;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        };

        // The validator rejects an empty field or a lone "-". The filter lets both through, so the
        // field shows invalid instead of blocking the edit. A null optionValue shows as the text
        // "null".
        ValidatedTextField valueField = new ValidatedTextField(optionName, tooltip, String.valueOf(optionValue), "", val -> val != null && !"".equals(val) && !"-".equals(val));
        VirtualKeyboardUtils.setVkType(valueField.getField(), VirtualKeyboardUtils.VkType.NUMERIC);
        valueField.setPrefWidth(50d);
        valueField.getField().setTextFormatter(new TextFormatter<>(filter));
        // Each integer field registers its own state, so one invalid field makes the whole pane
        // invalid.
        require(valueField.stateProperty());

        return valueField;
    }

    protected ValidatedTextField getIntegerConfigurationWithDefault(String optionName, Integer optionValue, String tooltip, String defaultValue, boolean allowNegativeValues) {
        UnaryOperator<TextFormatter.Change> filter =  change -> {
            String text = change.getText();
            if (text.matches(allowNegativeValues ? "-?[0-9]*" : "[0-9]*")) {
                if (allowNegativeValues && "-".equals(change.getControlNewText())) {
                    return change;
                }
                // deletions always pass, so the field can be cleared or left holding only the negative sign;
                // the field's validator decides whether the result is valid
                if ("".equals(change.getText())) {
                    return change;
                }
                try{
                    Integer.parseInt(change.getControlNewText());
                    return change;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        };

        // This validator accepts an empty field, so leaving it blank is valid and the prompt text
        // shows the default value instead.
        ValidatedTextField valueField = new ValidatedTextField(optionName, tooltip, String.valueOf(optionValue), "", Objects::nonNull);
        valueField.getField().setPromptText(defaultValue);
        VirtualKeyboardUtils.setVkType(valueField.getField(), VirtualKeyboardUtils.VkType.NUMERIC);
        valueField.setPrefWidth(50d);
        valueField.getField().setTextFormatter(new TextFormatter<>(filter));
        require(valueField.stateProperty());
        return valueField;
    }

    protected Node[] getBooleanConfiguration(String optionName, Boolean optionValue, String tooltip) {
        Label config = new Label(optionName);
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(tooltip);
        Tooltip.install(config, configTooltip);

        CheckBox valueField = new CheckBox();
        valueField.getStyleClass().addAll("check-box-32");
        // setSelected takes a primitive boolean, so a null optionValue throws on unboxing. The
        // same applies to the radio variant.
        valueField.setSelected(optionValue);
        Tooltip.install(valueField, configTooltip);
        valueField.setPrefWidth(50d);
        valueField.getStyleClass().add("config-value");
        return new Node[] {config, valueField};
    }

    protected Node[] getBooleanRadioConfiguration(String optionName, Boolean optionValue, String tooltip) {
        Label config = new Label(optionName);
        config.getStyleClass().add("config-name");
        Tooltip configTooltip = new Tooltip(tooltip);
        Tooltip.install(config, configTooltip);

        RadioButton valueField = new RadioButton();
        valueField.setSelected(optionValue);
        Tooltip.install(valueField, configTooltip);
        valueField.setPrefWidth(50d);
        valueField.getStyleClass().add("config-value");
        return new Node[] {config, valueField};
    }

    protected ObservableMap<Node, Consumer<String>> getNodes() {
        return nodes;
    }

    protected void addToConfigBase(Node... nodes) {
        vBox.getChildren().addAll(nodes);
    }

    /**
     * Override in subclass to add custom nodes
     * @param node to add
     */
    @Override
    protected void add(Node... node) {
        vBox.getChildren().addAll(node);
        // Every add appends a zero-height spacer after the nodes. The spacer still takes a VBox
        // slot and the 4-pixel spacing on each side.
        vBox.getChildren().add(getSpacer(0));
    }

    protected void add(Node node, int row) {
        // row indexes vBox children, and these include earlier spacers. The spacer for this call
        // is appended at the end, not next to the inserted node.
        vBox.getChildren().add(row, node);
        vBox.getChildren().add(getSpacer(0));
    }

    public void require(BooleanBinding requiredTrue) {
        fieldsValid.add(Bindings.createObjectBinding(() -> requiredTrue.get() ? State.VALID : State.INVALID, requiredTrue));
    }

    public void require(ObjectBinding<State> requiredTrue) {
        fieldsValid.add(requiredTrue);
    }

    public void require(ObjectProperty<State> requireValid) {
        fieldsValid.add(Bindings.createObjectBinding(requireValid::get, requireValid));
    }

    public void save() {
        // HashMap order is unspecified, so callbacks must not depend on each other's order. A
        // RadioButton is neither a text control nor a CheckBox, so its callback gets null.
        nodes.forEach((node, consumer) -> {
            if(node instanceof TextInputControl) {
                consumer.accept(((TextInputControl) node).getText());
            } else if (node instanceof CheckBox) {
                boolean value = ((CheckBox) node).isSelected();
                consumer.accept(String.valueOf(value));
            } else {
                consumer.accept(null);
            }
        });
    }

    public ReadOnlyDoubleProperty getContentWidthProperty() {
        return vBox.widthProperty();
    }

    public ReadOnlyDoubleProperty getContentHeightProperty() {
        return vBox.heightProperty();
    }

    public BooleanProperty validProperty() {
        return valid;
    }

    public ObjectBinding<State> stateProperty() {
        return state;
    }

    public boolean isValid() {
        return valid.get();
    }

    protected Region getSpacer(int height) {
        Region spacer = new Region();
        spacer.setMinHeight(height);
        return spacer;
    }

    protected Region getDivider() {
        Region divider = new Region();
        divider.setMinHeight(20d);
        divider.getStyleClass().add("config-divider");
        return divider;
    }
}
