/*
 * Wraps a text field in an overlay that shows a success or error icon at its right edge and
 * re-validates on every document change. Each change runs the subclass's validate and treats a
 * blank result as valid. It then toggles the icons, puts the message in the error icon's tooltip
 * and passes it to every registered listener. Setting onlyShowInvalid suppresses the success icon.
 */
package com.garvozo.ignition.designer.gui.opencreate.form;

import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
import com.jidesoft.swing.DefaultOverlayable;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

public abstract class ValidatedFormTextField extends DefaultOverlayable implements ValidatedField {

    public static final Icon VALID_ICON = SvgIconUtil.getIcon("success");
    public static final Icon ERROR_ICON = SvgIconUtil.getIcon("error");
    private List<ValidationStateListener> listeners;
    private JLabel correctIcon;
    private JLabel attentionIcon;

    private JTextField field;
    private boolean onlyShowInvalid;

    public ValidatedFormTextField(final JTextField field) {
        super(field);
        this.field = field;
        setOpaque(false);
        listeners = new ArrayList<>();
        correctIcon = new JLabel(VALID_ICON);

        attentionIcon = new JLabel(ERROR_ICON);
        field.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                evaluateText(field.getText());
            }
        });

        // The negative right inset pushes the icons 8px outward past the field's east edge.
        setOverlayLocationInsets(new Insets(0, 0, 0, -8));
        addOverlayComponent(correctIcon, SwingConstants.EAST);
        addOverlayComponent(attentionIcon, SwingConstants.EAST);

        // The first check is queued rather than run here, so validate, which subclasses implement,
        // runs after the subclass constructor has finished.
        EventQueue.invokeLater(this::reevaluate);

    }

    public JTextField getField() {
        return field;
    }

    public void setOnlyShowInvalid(boolean onlyShowInvalid) {
        this.onlyShowInvalid = onlyShowInvalid;
    }

    public boolean isOnlyShowInvalid() {
        return onlyShowInvalid;
    }

    /**
     * Hides the error icon without running validate or notifying listeners; the success icon is
     * hidden only in onlyShowInvalid mode and is never shown here.
     */
    public void markValid() {
        attentionIcon.setVisible(false);
        if (onlyShowInvalid)
            correctIcon.setVisible(false);
    }

    /**
     * Returns true, so an instance blocks form submission while invalid unless a subclass
     * overrides this.
     */
    public boolean blockingError() {
        return true;
    }


    @Override
    public void addValidationStateListener(ValidationStateListener validationStateListener) {
        listeners.add(validationStateListener);
    }

    @Override
    public void removeValidationStateListener(ValidationStateListener validationStateListener) {
        listeners.remove(validationStateListener);
    }

    public void reevaluate() {
        evaluateText(field.getText());
    }

    private void evaluateText(String text) {
        String errorMessage = validate(text);
        // isBlank counts null, empty and whitespace-only messages as valid.
        boolean valid = StringUtils.isBlank(errorMessage);

        correctIcon.setVisible(!isOnlyShowInvalid() && valid);
        attentionIcon.setVisible(!valid);
        if (!valid) {
            // The message is split into lines and joined with line-break tags for the tooltip;
            // when valid, the old tooltip stays but its icon is hidden.
            String multilineText = String.join("<br>", MultiLineStringUtil.toMultiLineStringFormat(errorMessage));
            attentionIcon.setToolTipText(multilineText);
        }
        // Listeners get the raw message, which may be null when valid, after the icons are
        // updated.
        listeners.forEach(listener -> listener.updateValidationState(errorMessage));
    }

    /**
     * validate the passed String, return an error message that will be displayed if the String is not valid.  Return null if the String is valid.
     *
     * @param text the text to be validated
     * @return the message indicating the reason for the invalid value.
     */
    protected abstract String validate(String text);

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // field is still null while the superclass constructor runs, because it is assigned only
        // after super(field) returns, so calls made in that window skip it.
        if (field != null) {
            field.setEnabled(enabled);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (field != null) {
            field.setFont(font);
        }
    }
}
