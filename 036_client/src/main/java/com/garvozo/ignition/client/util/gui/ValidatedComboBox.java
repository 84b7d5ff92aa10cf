package com.garvozo.ignition.client.util.gui;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayableUtils;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * This JComboBox wrapper is designed to wrap any JComboBox. When the user makes a selection, the combo will
 * be evaluated. Any error messages on the combo will be shown and a boolean flag representing the current
 * validation state will be provided. The subclass handles all validation.
 */
public abstract class ValidatedComboBox<T> extends DefaultOverlayable
{
    private JLabel correctIcon;
    private JLabel attentionIcon;
    private JComboBox field;

    // yes, default to invalid.
    boolean dataValid = false;

    public ValidatedComboBox(JComboBox field)
    {
        super(field);
        // Must be assigned before the initial evaluation below, since evaluateItem reads the icons
        // and the listener reads this field.
        this.field = field;
        setOpaque(false);

        // Listener fires for both deselect and select events, so one user selection can evaluate
        // twice; the evaluation reads the combo's current item, not the event item.
        field.addItemListener(itemListener);

        correctIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_correct.png"));
        attentionIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_attention.png"));
        setOverlayLocationInsets(new Insets(0, 0, 0, 15));

        addOverlayComponent(correctIcon, SwingConstants.EAST);
        addOverlayComponent(attentionIcon, SwingConstants.EAST);

        // do the initial evaluation
        T selected = (T) field.getSelectedItem();
        // Runs after both icons exist, so the icon state matches the starting selection; the
        // property change may fire before any listener is attached.
        evaluateItem(selected);
    }

    /**
     * Returns the current validation state of the combo box. Read only, since the
     * combo box is evaluated when an item is selected.
     */
    public boolean isDataValid()
    {
        return dataValid;
    }

    /**
     * The ItemListener responsible for evaluating the combo box after an item is selected.
     */
    private ItemListener itemListener = new ItemListener()
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            T object = (T) field.getSelectedItem();
            evaluateItem(object);
        }
    };

    /**
     * Called when the combo needs evaluation, this will be called on a user item
     * selection and code only calls. The component will be evaluated against the subclass
     * and validation view will change appropriately.
     */
    private void evaluateItem(T item)
    {
        // Captured before validate runs so the property change compares the previous state with
        // the new one.
        boolean oldValid = isDataValid();

        String errorMessage = validate(item);
        // Blank text counts as valid, so an empty or whitespace message means the item passes as
        // well as null.
        boolean valid = StringUtils.isBlank(errorMessage);

        correctIcon.setVisible(valid);
        attentionIcon.setVisible(!valid);
        if (!valid)
        {
            // Tooltip is only updated on failure; a stale message stays on the hidden attention
            // icon after the item becomes valid.
            attentionIcon.setToolTipText(errorMessage);
        }
        dataValid = valid;

        firePropertyChange("dataValid", oldValid, valid);
    }

    /**
     * Determine if an item from the combo box passes validation. The subclass should
     * do the validation of the item, returning null if the item is valid, and returning
     * an error message otherwise.
     */
    protected abstract String validate(T item);

    /**
     * Allow the making of custom valid messages set on the correct icon.
     */
    public void setOkMessage(String message)
    {
        correctIcon.setToolTipText(message);
    }
}
