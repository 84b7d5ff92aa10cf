/*
 * Cell-sized variant of ExpressionValueTextField used by the table editor and renderer. It
 * replaces the options' ValidationIndicator with one built from CellRendererIcon error and success
 * icons. It moves that indicator inside the text field as a trailing component instead of placing
 * it beside the field, so the panel layout holds only the text field.
 */
package com.garvozo.ignition.designer.gui.expressionfield.renderer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.designer.gui.cellrenderer.CellRendererIcon;
import com.garvozo.ignition.designer.gui.expression.ExpressionTextField;
import com.garvozo.ignition.designer.gui.expression.ExpressionTextFieldContext;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComponentOptions;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComponentOptionsBuilder;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.gui.validation.ValidationIndicator;

import java.util.function.Consumer;

import javax.swing.BorderFactory;

import net.miginfocom.swing.MigLayout;

class ExpressionValueCellTextField extends ExpressionValueTextField {


    public ExpressionValueCellTextField(ExpressionValueComponentOptions options) {
        this(options, null);
    }


    public ExpressionValueCellTextField(ExpressionValueComponentOptions options, Consumer<String> onExpressionAccepted) {
        // Starts from the given options and overrides only the indicator.
        super(
            new ExpressionValueComponentOptionsBuilder(options)
                .validationIndicator(
                    new ValidationIndicator(
                        createErrorIcon(),
                        createSuccessIcon()
                    )
                )
                .build(),
            onExpressionAccepted
        );
    }


    @Override
    protected void initializeUI() {
        // A single growing column; the indicator is not added here because createTextField places
        // it inside the field.
        setLayout(new MigLayout("ins 0, fill, gapx 4", "[grow]", ""));
        add(getTextField(), "width 0:null:null, grow");
    }


    /**
     * The error and success icons differ only in their status icon and indicator colour.
     */
    private static CellRendererIcon createErrorIcon() {
        return new CellRendererIcon(InteractiveVectorIcon.getInteractive(
            IgnitionLookAndFeel.StatusIcons.ErrorIcon,
            IgnitionLookAndFeel.Colors.IndicatorError,
            IgnitionLookAndFeel.Colors.Base000,
            IgnitionLookAndFeel.Colors.DisabledForeground,
            IgnitionLookAndFeel.Colors.Primary,
            IgnitionLookAndFeel.Colors.Inherited
        ));
    }


    private static CellRendererIcon createSuccessIcon() {
        return new CellRendererIcon(InteractiveVectorIcon.getInteractive(
            IgnitionLookAndFeel.StatusIcons.SuccessIcon,
            IgnitionLookAndFeel.Colors.IndicatorSuccess,
            IgnitionLookAndFeel.Colors.Base000,
            IgnitionLookAndFeel.Colors.DisabledForeground,
            IgnitionLookAndFeel.Colors.Primary,
            IgnitionLookAndFeel.Colors.Inherited
        ));
    }


    @Override
    protected ExpressionTextField createTextField(ExpressionValueComponentOptions options) {
        // Only the function factory from the options reaches this field: the accept callback, the
        // column count, the trailing action providers and the editor actions are not passed on.
        return new ExpressionTextField(new ExpressionTextFieldContext(options.functionFactory())) {
            @Override
            protected void initializeUI() {
                super.initializeUI();
                // getValidationIndicator() is already set here because the superclass assigns the
                // indicator before it calls createTextField; the right border of 4 keeps the
                // indicator off the field's edge.
                ExpressionValueCellTextField.this.getValidationIndicator()
                    .setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
                addTrailingComponent(ExpressionValueCellTextField.this.getValidationIndicator());
            }
        };
    }

}
