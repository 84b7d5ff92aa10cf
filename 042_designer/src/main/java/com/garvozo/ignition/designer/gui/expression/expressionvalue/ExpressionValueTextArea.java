/*
 * Hosts a multi-line ExpressionEditor and keeps a ValidationEngine in step with what the user
 * types. Every document edit goes through handleExpressionText, which first notifies registered
 * ExpressionValueDocumentListeners and then validates, either directly or by handing the value to
 * a Debouncer whose target is validateContent. Results go to the options' ValidationIndicator,
 * which is passed to the editor rather than laid out here. The constructor runs one validation on
 * the starting text, so the indicator has a result before any edit.
 */
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.validation.ValidationEngine;
import com.garvozo.ignition.designer.gui.validation.ValidationIndicator;
import com.garvozo.ignition.designer.mvvm.Debouncer;
import com.garvozo.ignition.designer.mvvm.DefaultViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.SynchronousViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;

public class ExpressionValueTextArea extends JComponent {

    private final ExpressionEditor textArea;
    private final ValidationEngine<ExpressionValue> validationEngine;
    /**
     * Null when the options turn debouncing off; handleExpressionText tests it to choose between
     * debounced and direct validation.
     */
    private final Debouncer<ExpressionValue> validationDebouncer;

    private ExpressionValueDocumentListenerSupport documentListenerSupport;

    public ExpressionValueTextArea(ExpressionValueComponentOptions options) {
        ValidationIndicator validationIndicator = options.validationIndicator();
        // Asynchronous options get the default executor, and all other options get the synchronous
        // one for the engine's validation runs.
        ViewModelSwingWorkerExecutor executor = options.isAsynchronous()
            ? new DefaultViewModelSwingWorkerExecutor()
            : new SynchronousViewModelSwingWorkerExecutor();
        validationEngine = new ValidationEngine<>(executor, options.validators(), validationIndicator::setValidationResult);
        if (options.useDebouncer()) {
            // The second lambda ignores its argument and only calls validating() on the engine.
            validationDebouncer = new Debouncer<>(this::validateContent, v -> validationEngine.validating());
        } else {
            validationDebouncer = null;
        }

        textArea = new ExpressionEditor(
            options.functionFactory(),
            ExpressionEditor.Mode.Expression,
            List.of(validationIndicator)
        );
        textArea.getCodeEditor()
            .getDocument()
            .addDocumentListener(new DocumentChangeListener(this::handleExpressionText));
        initializeUI();
        validateContent(getExpressionValue());
    }

    /**
     * Built on first use, so listener registration and document events both reach the same single
     * instance.
     */
    private ExpressionValueDocumentListenerSupport getDocumentListenerSupport() {
        if (documentListenerSupport == null) {
            documentListenerSupport = new ExpressionValueDocumentListenerSupport(this);
        }
        return documentListenerSupport;
    }

    private void initializeUI() {
        setLayout(new BorderLayout());
        add(textArea, BorderLayout.CENTER);
    }

    /**
     * value must be non-null because data() is read from it.
     */
    public void setExpressionValue(ExpressionValue value) {
        textArea.setExpression(value.data());
    }

    public ExpressionValue getExpressionValue() {
        return ExpressionValue.expressionField(textArea.getExpression());
    }

    public void addListener(ExpressionValueDocumentListener listener) {
        getDocumentListenerSupport().addListener(listener);
    }

    public void removeListener(ExpressionValueDocumentListener listener) {
        getDocumentListenerSupport().removeListener(listener);
    }

    private void handleExpressionText() {
        var value = getExpressionValue();
        getDocumentListenerSupport().fireOnDocumentChanged(value);
        if (validationDebouncer != null) {
            validationDebouncer.update(value);
        } else {
            validateContent(value);
        }
    }

    private void validateContent(ExpressionValue value) {
        validationEngine.validate(value);
    }

}
