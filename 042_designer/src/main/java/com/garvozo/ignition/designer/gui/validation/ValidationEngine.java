/*
 * Runs a fixed list of validators over a value on a worker and reports one combined result to an
 * optional consumer. validate hands the value to the worker, which calls validateInternal and
 * passes its result to updateIndicator. validating publishes a "Validating..." placeholder at
 * once, then marks the worker stale.
 */
package com.garvozo.ignition.designer.gui.validation;

import com.garvozo.ignition.designer.mvvm.LatestTaskSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;

import java.util.List;
import java.util.function.Consumer;

public class ValidationEngine<T> {
    private final List<Validator<T>> validators;
    private final Consumer<ValidationResult> consumer;
    private final LatestTaskSwingWorkerExecutor<T, ValidationResult> worker;

    public ValidationEngine(ViewModelSwingWorkerExecutor executor,
                            List<Validator<T>> validators,
                            Consumer<ValidationResult> validationResultConsumer) {

        // Snapshot, so later edits to the caller's list do not change the checks.
        this.validators = List.copyOf(validators);
        this.consumer = validationResultConsumer;

        worker = new LatestTaskSwingWorkerExecutor<>(
            executor,
            this::validateInternal,
            (validationResult, ex) -> updateIndicator(validationResult));
    }

    public void validate(T value) {
        worker.process(value);
    }

    public void validating() {
        updateIndicator(new ValidationResult.Unvalidated("Validating..."));
        worker.markStale();
    }

    private void updateIndicator(ValidationResult result) {
        if (consumer == null) {
            return;
        }

        consumer.accept(result);
    }

    /**
     * The first non-Valid result wins and later validators are skipped. A thrown exception becomes
     * Invalid with its message, and an empty validator list yields Valid.
     */
    private ValidationResult validateInternal(T text) {
        for (var validator : validators) {
            try {
                ValidationResult result = validator.validate(text);
                if (result instanceof ValidationResult.Valid) {
                    continue;
                } else {
                    return result;
                }
            } catch (Exception e) {
                return new ValidationResult.Invalid("Validation error: " + e.getMessage());
            }
        }

        return new ValidationResult.Valid();
    }
}
