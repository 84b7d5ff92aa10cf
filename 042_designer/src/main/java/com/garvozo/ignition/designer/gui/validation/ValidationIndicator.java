/*
 * Shows a validation result as a label icon with a tooltip. setValidationResult maps Valid to the
 * success icon with no tooltip. It maps both Invalid and Unvalidated to the error icon, with the
 * result's message as the tooltip. Every icon change goes through setIconInternal, so the disabled
 * icon always follows the enabled one.
 */
package com.garvozo.ignition.designer.gui.validation;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A configurable icon indicator that allows specifying different icons for <b>error</b> and <b>success</b>
 * indications.
 */
public class ValidationIndicator extends JLabel {

    /**
     * Default icons, built once in static fields and shared by every indicator made with the
     * no-argument constructor.
     */
    private static final InteractiveVectorIcon
        ValidIcon = InteractiveVectorIcon.getInteractive(IgnitionLookAndFeel.StatusIcons.SuccessIcon,
            Colors.IndicatorSuccess,
            Colors.Base000,
            Colors.DisabledForeground,
            Colors.Primary,
            Colors.Inherited);

    private static final InteractiveVectorIcon
        InvalidIcon = InteractiveVectorIcon.getInteractive(IgnitionLookAndFeel.StatusIcons.ErrorIcon,
            Colors.IndicatorError,
            Colors.Base000,
            Colors.DisabledForeground,
            Colors.Primary,
            Colors.Inherited);

    private final Icon errorIcon;
    private final Icon successIcon;

    public ValidationIndicator() {
        this(InvalidIcon, ValidIcon);
    }

    /**
     * Either icon may be any Swing Icon; only InteractiveIcon instances supply their own disabled
     * form, and any other icon is reused as is when the label is disabled.
     */
    public ValidationIndicator(Icon errorIcon, Icon successIcon) {
        this.errorIcon = errorIcon;
        this.successIcon = successIcon;
    }

    /**
     * Shows the error indication for this indicator.
     *
     * @param errorText Tooltip text to display.
     */
    private void showError(String errorText) {
        setIconInternal(errorIcon);
        setToolTipText(errorText);
    }

    /**
     * Shows the success indication for this indicator.
     */
    private void showSuccess() {
        setIconInternal(successIcon);
        setToolTipText(null);
    }

    /**
     * Removes the icon but leaves the last tooltip text in place.
     */
    public void clear() {
        setIconInternal(null);
    }

    public void setValidationResult(ValidationResult result) {
        // A null result changes nothing, so the previous indication stays visible.
        if (result == null) return;

        if (result instanceof ValidationResult.Valid ignored) {
            showSuccess();
        } else if (result instanceof ValidationResult.Invalid invalid) {
            showError(invalid.message());
        } else if (result instanceof ValidationResult.Unvalidated unvalidated) {
            // An Unvalidated result, such as the engine's "Validating..." placeholder, also shows
            // the error icon.
            showError(unvalidated.message());
        }
    }

    private void setIconInternal(Icon icon) {
        // the disabled icon is the plain icon unless the icon provides its own disabled variant.
        setIcon(icon);
        setDisabledIcon(icon);

        if (icon instanceof InteractiveIcon interactiveIcon) {
            setDisabledIcon(interactiveIcon.getDisabled());
        }
    }
}
