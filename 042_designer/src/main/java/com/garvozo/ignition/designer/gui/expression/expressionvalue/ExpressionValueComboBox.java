/*
 * Provides a field that holds either a static value picked from a combo box or an expression typed
 * in a text field, and swaps between the two inside one holder panel. Edits from either component
 * and every mode switch go through fireOnDocumentChanged. It drops events from the inactive
 * component, notifies listeners with the current ExpressionValue, then validates it either
 * directly or through a debouncer. The expression button beside the combo box opens a popup
 * editor: accepted non-empty text shows the text field, and empty text returns to the combo box.
 * Validation results go to this component's own indicator.
 */
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.expression.ExpressionTextFieldContext;
import com.garvozo.ignition.designer.gui.expression.ExpressionTextFieldPopupEditor;
import com.garvozo.ignition.designer.gui.expression.action.ExpressionActionCreator;
import com.garvozo.ignition.designer.gui.expression.action.NoExpressionActionCreator;
import com.garvozo.ignition.designer.gui.validation.ValidationEngine;
import com.garvozo.ignition.designer.gui.validation.ValidationIndicator;
import com.garvozo.ignition.designer.gui.validation.ValidationResult;
import com.garvozo.ignition.designer.gui.validation.Validator;
import com.garvozo.ignition.designer.mvvm.Debouncer;
import com.garvozo.ignition.designer.mvvm.DefaultViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.SynchronousViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.messagedisplay.MessageDisplayComboBox;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExpressionValueComboBox<T> extends JComponent {
    private final ValidationIndicator validationIndicator = new ValidationIndicator();
    private final ValidationEngine<ExpressionValue> validationEngine;
    private final Debouncer<ExpressionValue> validationDebouncer;
    private final MessageDisplayComboBox<T> comboBox = new MessageDisplayComboBox<>();
    private final ExpressionValueTextField textField;
    private final IconButton expressionButton;
    private final HolderPanel<JComponent> holder = new HolderPanel<>();
    private final JPanel comboBoxPanel;
    private final ExpressionValueDocumentListenerSupport documentListenerSupport =
            new ExpressionValueDocumentListenerSupport(this);

    private enum Mode {
        STATIC,
        EXPRESSION
    }
    /**
     * Decides which component the holder shows and which one getExpressionValue and getText read.
     * It starts as STATIC.
     */
    private Mode currentMode = Mode.STATIC;

    public ExpressionValueComboBox(ExpressionValueComponentOptions options) {
        // Only SELECTED events are forwarded, so a selection change that also produces a
        // DESELECTED event is reported once.
        comboBox.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                fireOnDocumentChanged(comboBox);
            }
        });

        textField = createTextField(options);
        textField.addListener(field -> fireOnDocumentChanged(textField));

        // Build the validation engine from the various component options
        List<Validator<ExpressionValue>> validators = options.validators();
        ViewModelSwingWorkerExecutor executor =
                options.isAsynchronous()
                        ? new DefaultViewModelSwingWorkerExecutor()
                        : new SynchronousViewModelSwingWorkerExecutor();
        this.validationEngine = new ValidationEngine<>(
                executor, validators, this.validationIndicator::setValidationResult);

        // With a debouncer, changes go to its update method and validateContent is handed to it as
        // the action to run. A null debouncer makes fireOnDocumentChanged validate on every
        // change.
        if (options.useDebouncer()) {
            validationDebouncer = new Debouncer<>(
                    this::validateContent, value -> this.validationEngine.validating());
        } else {
            validationDebouncer = null;
        }

        ExpressionTextFieldContext context = new ExpressionTextFieldContext(options.functionFactory());
        // The caller's editor actions are copied into a new list before the clearing action is
        // appended, so the list held by the options is not modified.
        ArrayList<ExpressionActionCreator> popupActions = new ArrayList<>(options.expressionEditorActions());
        popupActions.add(new NoExpressionActionCreator());

        ExpressionTextFieldPopupEditor editor = new ExpressionTextFieldPopupEditor(
                context,
                this::onExpressionAcceptedExpressionButton,
                popupActions);

        // The editor is given getText and getWidth as suppliers. getText returns the combo
        // selection in STATIC mode or the expression in EXPRESSION mode.
        expressionButton = new IconButton(
                editor.createAction(this, this::getText, this::getWidth));
        comboBoxPanel = createComboBoxPanel();

        // Preferred height is the taller of the text field and the combo box
        int maxHeight = Math.max(
                textField.getPreferredSize().height, comboBox.getPreferredSize().height);
        setPreferredSize(new Dimension(getPreferredSize().width, maxHeight));

        // Starts in STATIC mode without changing the selection. The final validateContent call
        // checks the initial value at once, even when changes are debounced.
        initializeUI();
        showComboBox(null);
        validateContent(getExpressionValue());
    }

    private ExpressionValueTextField createTextField(ExpressionValueComponentOptions options) {
        // The text field gets a copy of the options with the clearing action appended to its
        // editor actions. Its initializeUI override lays out only the inner text field, stretched
        // to fill the width.
        return new ExpressionValueTextField(
                new ExpressionValueComponentOptionsBuilder(options)
                        .addExpressionEditorAction(new NoExpressionActionCreator())
                        .build(),
                this::onExpressionAcceptedTextField
        ) {
            @Override
            protected void initializeUI() {
                setLayout(new MigLayout("ins 0, fill, gapx 4", "[grow]", ""));
                add(getTextField(), "width 0:null:null, grow");
            }
        };
    }

    private JPanel createComboBoxPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("ins 0, fill, gapx 4", "[grow][]", ""));
        panel.add(comboBox, "width 0:null:null, grow");
        panel.add(expressionButton);
        return panel;
    }

    protected void initializeUI() {
        setLayout(new MigLayout("ins 0, fill, gapx 4", "[grow][]", ""));
        add(holder, "width 0:null:null, grow");
        add(validationIndicator);
    }

    /**
     * Only an emptied expression leads back to the combo box; non-empty text keeps EXPRESSION mode
     * with whatever the text field already holds.
     */
    private void onExpressionAcceptedTextField(String text) {
        if (text.isEmpty()) {
            showComboBox(null);
        }
    }

    /**
     * Null keeps the current combo selection, while an empty string is passed to setSelectedItem.
     * Any other text switches to the text field with that expression.
     */
    private void onExpressionAcceptedExpressionButton(String text) {
        if (text == null || text.isEmpty()) {
            showComboBox(text);
        } else {
            showTextField(text);
        }
    }

    public void setComboBoxItems(List<T> items) {
        comboBox.removeAllItems();
        for (T item : items) {
            comboBox.addItem(item);
        }
    }

    public void setExpressionValue(ExpressionValue field) {
        setExpressionFieldInternal(field, false);
    }

    /**
     * In STATIC mode, having no selection yields a static value with empty data.
     */
    public ExpressionValue getExpressionValue() {
        return switch (this.currentMode) {
            case STATIC -> ExpressionValue.staticField(getComboBoxText());
            case EXPRESSION -> textField.getExpressionValue();
        };
    }

    private void setExpressionFieldInternal(ExpressionValue value, boolean setFocus) {
        // Null is treated as an empty static value. A value equal to the current one returns
        // early, so no mode switch, listener event or validation takes place.
        if (value == null) {
            value = new ExpressionValue("", ExpressionValue.Type.STATIC);
        }

        if (value.equals(this.getExpressionValue())) {
            return;
        }

        switch (value.type()) {
            case EXPRESSION -> {
                showTextField(value.data());
                holder.setComponent(textField);
                if (setFocus) {
                    EDTUtil.invokeLater(() -> {
                        textField.requestFocus();
                        textField.setCaretPositionToEnd();
                    }, 50);
                }
            }
            case STATIC -> {
                showComboBox(value.data());
                if (setFocus) {
                    EDTUtil.invokeLater(comboBox::requestFocus, 50);
                }
            }
            default -> throw new IllegalStateException("Undefined state");
        }
    }

    private void showTextField(String text) {
        currentMode = Mode.EXPRESSION;

        holder.setComponent(textField);
        // Sets an Invalid result with no message. It stays until the validation started by
        // fireOnDocumentChanged reports back, which may be later when changes are debounced.
        showError(null);
        // text must be non-null because equals is called on it. An unchanged expression is not
        // written back to the field.
        if (!text.equals(getTextFieldText())) {
            textField.setExpressionValue(ExpressionValue.expressionField(text));
        }
        // A null source passes both mode checks in fireOnDocumentChanged, so a mode switch always
        // notifies listeners and starts validation.
        fireOnDocumentChanged(null);
    }

    private void showComboBox(String selectedItem) {
        currentMode = Mode.STATIC;

        holder.setComponent(comboBoxPanel);
        if (selectedItem != null) {
            comboBox.setSelectedItem(selectedItem);
        }

        // Marks the value Valid before the change event runs the validators on it.
        showSuccess();
        fireOnDocumentChanged(null);
    }

    private String getText() {
        return switch (this.currentMode) {
            case STATIC -> getComboBoxText();
            case EXPRESSION -> getTextFieldText();
        };
    }

    private String getTextFieldText() {
        return textField.getExpressionValue().data();
    }

    private String getComboBoxText() {
        if (comboBox.getSelectedItem() == null) {
            return "";
        } else {
            // The selected item is cast to String, so the items must be strings at runtime
            // whatever T is, or this throws ClassCastException.
            return (String) comboBox.getSelectedItem();
        }
    }

    public void setInfoText(String message) {
        comboBox.setInfo(message);
    }

    public void setWarnText(String message) {
        comboBox.setWarn(message);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }

    public void addListener(ExpressionValueDocumentListener listener) {
        documentListenerSupport.addListener(listener);
    }

    @SuppressWarnings("unused")
    public void removeListener(ExpressionValueDocumentListener listener) {
        documentListenerSupport.removeListener(listener);
    }

    private void fireOnDocumentChanged(Object source) {
        // Ignore changes coming from a component that isn't the one used by the current mode.
        if (source instanceof MessageDisplayComboBox && this.currentMode != Mode.STATIC) {
            return;
        }
        if (source instanceof ExpressionValueTextField && this.currentMode != Mode.EXPRESSION) {
            return;
        }

        // Listeners are notified before validation starts, so they can receive values that later
        // fail validation.
        ExpressionValue value = getExpressionValue();

        documentListenerSupport.fireOnDocumentChanged(value);
        if (validationDebouncer != null) {
            validationDebouncer.update(value);
        } else {
            validateContent(value);
        }
    }

    private void validateContent(ExpressionValue value) {
        validationEngine.validate(value);
    }

    private void showError(String errorText) {
        validationIndicator.setValidationResult(new ValidationResult.Invalid(errorText));
    }

    private void showSuccess() {
        validationIndicator.setValidationResult(new ValidationResult.Valid());
    }
}
