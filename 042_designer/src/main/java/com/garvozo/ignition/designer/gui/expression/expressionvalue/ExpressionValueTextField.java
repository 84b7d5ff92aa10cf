/*
 * Single-line expression input that pairs an ExpressionTextField with a ValidationIndicator laid
 * out beside it. Text changes go through handleText, which notifies
 * ExpressionValueDocumentListeners and then validates directly or through a Debouncer, with
 * results sent to the indicator. The constructor validates the starting text, and
 * setExpressionValue skips writing text that is already shown. Subclasses can replace the text
 * field and the layout through createTextField and initializeUI, and they reach the field, the
 * indicator and the expression button through protected getters.
 */
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.expression.ExpressionTextField;
import com.garvozo.ignition.designer.gui.expression.ExpressionTextFieldContext;
import com.garvozo.ignition.designer.gui.validation.ValidationEngine;
import com.garvozo.ignition.designer.gui.validation.ValidationIndicator;
import com.garvozo.ignition.designer.mvvm.Debouncer;
import com.garvozo.ignition.designer.mvvm.DefaultViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.SynchronousViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;

import java.awt.Color;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class ExpressionValueTextField extends JPanel {

    private final ExpressionTextField textField;
    private final ValidationIndicator validationIndicator;
    private final ValidationEngine<ExpressionValue> validationEngine;
    private final Debouncer<ExpressionValue> validationDebouncer;
    /**
     * A field initializer runs after super() returns but before the constructor body, so this
     * support exists before the document listener is attached.
     */
    private final ExpressionValueDocumentListenerSupport documentListenerSupport = new ExpressionValueDocumentListenerSupport(
        this);
    private final Consumer<String> onExpressionAccepted;
    /**
     * Reads as false while the JPanel constructor calls the overridden setBackground and
     * setForeground, because it is only assigned after initializeUI.
     */
    private final boolean isInitialized;
    

    public ExpressionValueTextField(ExpressionValueComponentOptions options) {
        this(options, null);
    }


    public ExpressionValueTextField(ExpressionValueComponentOptions options, Consumer<String> onExpressionAccepted) {
        this.validationIndicator = options.validationIndicator();
        ViewModelSwingWorkerExecutor executor = options.isAsynchronous()
            ? new DefaultViewModelSwingWorkerExecutor()
            : new SynchronousViewModelSwingWorkerExecutor();
        validationEngine = new ValidationEngine<>(executor, options.validators(), validationIndicator::setValidationResult);
        if (options.useDebouncer()) {
            validationDebouncer = new Debouncer<>(this::validateContent, v -> validationEngine.validating());
        } else {
            validationDebouncer = null;
        }
        // Overridable and called while this constructor is still running, so a subclass override
        // cannot rely on its own instance fields; this::onExpressionAccepted reads the consumer
        // field only when it is invoked.
        textField = createTextField(options);
        textField.getDocument().addDocumentListener(new DocumentChangeListener(this::handleText));
        this.onExpressionAccepted = onExpressionAccepted;
        initializeUI();
        isInitialized = true;

        // The panel itself takes no focus, and requestFocus forwards to the text field instead.
        setFocusable(false);

        // initial validation run
        validateContent(getExpressionValue());
    }


    protected ValidationIndicator getValidationIndicator() {
        return validationIndicator;
    }


    /**
     * The accept callback is the private wrapper rather than the raw consumer, so a null consumer
     * passed to the constructor is allowed.
     */
    protected ExpressionTextField createTextField(ExpressionValueComponentOptions options) {
        return new ExpressionTextField(
            new ExpressionTextFieldContext(options.functionFactory()),
            this::onExpressionAccepted,
            20,
            options.trailingActionProviders(),
            options.expressionEditorActions()
        );
    }


    private void onExpressionAccepted(String text) {
        if (onExpressionAccepted != null) {
            onExpressionAccepted.accept(text);
        }
    }


    protected void initializeUI() {
        // Two columns: the text field grows into spare width and the indicator keeps its natural
        // size, and a minimum width of 0 lets the field shrink below its preferred size.
        setLayout(new MigLayout("ins 0, fill, gapx 4", "[grow][]", ""));
        add(textField, "width 0:null:null, grow");
        add(validationIndicator);
    }


    protected ExpressionTextField getTextField() {
        return textField;
    }


    /**
     * Listeners are notified before validation starts, with the same ExpressionValue that is then
     * validated.
     */
    private void handleText() {
        var value = getExpressionValue();
        documentListenerSupport.fireOnDocumentChanged(value);
        if (validationDebouncer != null) {
            validationDebouncer.update(value);
        } else {
            validateContent(value);
        }
    }


    public void setExpressionValue(ExpressionValue field) {
        // Null is treated as an empty expression.
        if (field == null) {
            field = ExpressionValue.expressionField("");
        }
        // Text is only replaced when the expression differs, so setting "a + 1" while "a + 1" is
        // shown does nothing.
        if (!field.equals(getExpressionValue())) {
            setText(field.data());
        }
    }


    public ExpressionValue getExpressionValue() {
        return ExpressionValue.expressionField(textField.getText());
    }


    public void setCaretPositionToEnd() {
        // Uses the current text length, so for "abs(x)" the caret goes to 6.
        textField.setCaretPosition(getText().length());
    }


    private void setText(String text) {
        textField.setText(text);
    }


    private String getText() {
        return textField.getText();
    }


    public void addListener(ExpressionValueDocumentListener listener) {
        documentListenerSupport.addListener(listener);
    }


    public void removeListener(ExpressionValueDocumentListener listener) {
        documentListenerSupport.removeListener(listener);
    }


    private void validateContent(ExpressionValue value) {
        validationEngine.validate(value);
    }


    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        /* during construction, isInitialized will be `false` when the `super()`
         * constructor calls setBackground, and textField will not yet be initialized.
         */
        if (isInitialized) {
            textField.setBackground(bg);
        }
    }


    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        /* during construction, isInitialized will be `false` when the `super()`
         * constructor calls setForeground, and textField will not yet be initialized.
         */
        if (isInitialized) {
            textField.setForeground(fg);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state is copied to both the text field and the indicator.
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        validationIndicator.setEnabled(enabled);
    }

    protected void setTextFieldBorder(Border border) {
        textField.setBorder(border);
    }

    @Override
    public void requestFocus() {
        textField.requestFocus();
    }

    protected IconButton getExpressionButton(){
        return textField.getExpressionButton();
    }
}
