package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.jidesoft.swing.DefaultOverlayable;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

/**
 * A very simple wrapper for a JTextField which provides field validation and feedback. This extends
 * DefaultOverlayable for an easy way to show a validation feedback overlay.
 */
public abstract class ValidatedTextField extends DefaultOverlayable
{
    public static final String DATA_VALID_PROPERTY = "dataValid";

    private JLabel correctIcon;
    private JLabel attentionIcon;
    private JTextField field;
    private boolean dataValid = false;
    private String errorMessage;
    private boolean feedbackVisible = true;
    private boolean onlyShowInvalid = false;

    public ValidatedTextField(JTextField field)
    {
        super(field);
        this.field = field;
        setOpaque(false);

        // Every document edit triggers validation, including text set from code.
        field.getDocument().addDocumentListener(docListener);

        correctIcon = new JLabel(IgnitionLookAndFeel.StatusIcons.SuccessIcon);
        attentionIcon = new JLabel(IgnitionLookAndFeel.StatusIcons.ErrorIcon);
        attentionIcon.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

        setOverlayLocationInsets(new Insets(0, 0, 0, 20));

        addOverlayComponent(correctIcon, SwingConstants.EAST);
        addOverlayComponent(attentionIcon, SwingConstants.EAST);

        // do the initial evaluation
        EventQueue.invokeLater(this::reevaluate);
    }

    /**
     * A field validated by the function, which returns null for valid text and otherwise the
     * message to show.
     */
    public static ValidatedTextField create(JTextField field, Function<String, String> validator)
    {
        return new ValidatedTextField(field)
        {
            @Override
            protected String validate(String newText)
            {
                return validator.apply(newText);
            }
        };
    }

    public JTextField getField()
    {
        return field;
    }

    public boolean isDataValid()
    {
        return dataValid;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setFeedbackVisible(boolean feedbackVisible)
    {
        this.feedbackVisible = feedbackVisible;
        // Re-runs validation so icon visibility follows the new flag at once.
        reevaluate();
    }

    public boolean isFeedbackVisible()
    {
        return feedbackVisible;
    }

    public void setOnlyShowInvalid(boolean onlyShowInvalid)
    {
        this.onlyShowInvalid = onlyShowInvalid;
        reevaluate();
    }

    public boolean isOnlyShowInvalid()
    {
        return onlyShowInvalid;
    }

    /**
     * The document listener responsible for validating the text whenever it changes.
     */
    private DocumentListener docListener = new CatchAllListener()
    {
        @Override
        protected void onChange()
        {
            String newText = field.getText();
            evaluateText(newText);
        }
    };

    /**
     * Re-evaluates the current text of the field.
     */
    public void reevaluate()
    {
        evaluateText(field.getText());
    }

    /**
     * Called when the field needs evaluation, or revalidation on code only changes.
     * The text will be evaluated against the subclass and validation view will change appropriately.
     */
    private void evaluateText(String text)
    {
        boolean oldValid = isDataValid();
        errorMessage = validate(text);
        // Null, empty or whitespace-only messages all mean valid.
        boolean valid = StringUtils.isBlank(errorMessage);

        // Correct icon needs feedback on, invalid-only mode off and a valid result; the attention
        // icon ignores onlyShowInvalid.
        correctIcon.setVisible(isFeedbackVisible() && !isOnlyShowInvalid() && valid);
        attentionIcon.setVisible(isFeedbackVisible() && !valid);
        if (!valid)
        {
            attentionIcon.setToolTipText(errorMessage);
        }
        dataValid = valid;

        // Fires only when the value actually changes, as property change support skips equal old
        // and new values.
        firePropertyChange(DATA_VALID_PROPERTY, oldValid, valid);
    }

    /**
     * Determine if the given input is valid or not. The subclass should make judgement on the text and
     * return null on a valid string, otherwise the resulting error message will be shown.
     *
     * @param newText the current text of the field
     */
    protected abstract String validate(String newText);

    /**
     * Allow the making of custom valid messages set on the correct icon.
     */
    public void setOkMessage(String message)
    {
        correctIcon.setToolTipText(message);
    }

    /**
     * Refreshes the message and tooltip without changing dataValid or icon visibility.
     */
    public void updateErrorMessage() {
        errorMessage = validate(field.getText());
        attentionIcon.setToolTipText(errorMessage);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The field is checked for null because the superclass constructor may call this before
        // the field is assigned.
        if (field != null) field.setEnabled(enabled);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);

        if (field != null) field.setFont(font);
    }
}
