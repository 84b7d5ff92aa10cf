/*
 * Presents a list of choices as one radio button each in a ButtonGroup, so at most one is
 * selected. Each button carries its choice as a client property, and a shared item listener copies
 * that choice into selectedChoice and fires a selectedChoice property change whenever a button
 * becomes selected. setSelectedChoice selects the matching button, so it goes through the same
 * listener.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.TypeUtilities;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Displays a list of choices, and allows a user to select one, via toggling choices.
 *
 * @param <T> the choice type. a {@link JRadioButton} will be created for each of these elements and have the choice
 *            associated with it.
 */
public class JRadioButtonChoice<T> extends JPanel {

    public static final String CHOICE_PROPERTY = "selectedChoice";
    private static final String CHOICE_KEY = "choice-key";

    /**
     * These constants only pick the layout: HORIZONTAL gives a MigLayout row, and any other value
     * gives a one-column grid.
     */
    public static final int HORIZONTAL = BoxLayout.X_AXIS;
    public static final int VERTICAL = BoxLayout.Y_AXIS;

    protected List<T> choices;

    protected int orientation = HORIZONTAL;
    protected T selectedChoice;

    public static <E extends Enum> JRadioButtonChoice<E> forEnum(Class<E> enumClass, int orientation) {
        // Buttons follow the enum's declaration order and none starts selected.
        return new JRadioButtonChoice<>(Arrays.asList(enumClass.getEnumConstants()), orientation);
    }

    public JRadioButtonChoice(List<T> choices, int orientation) {
        this(choices, null, orientation, 0, 0);
    }

    public JRadioButtonChoice(List<T> choices, T initialChoice, int orientation, int hgap, int vgap) {
        super(null);
        this.choices = choices;

        if (orientation == HORIZONTAL) {
            setLayout(new MigLayout(String.format("ins 0, gapx %dpx, gapy %dpx", hgap, vgap)));
        } else {
            setLayout(new GridLayout(0, 1, hgap, vgap));
        }

        ButtonGroup bg = new ButtonGroup();

        for (T c : choices) {
            // The initial button is created already selected, before its listener is attached, so
            // no change event fires; selectedChoice is set directly below instead.
            boolean selected = initialChoice != null && initialChoice.equals(c);

            JRadioButton btn = newButton(c, selected);
            bg.add(btn);
            add(btn);
        }

        selectedChoice = initialChoice;
    }

    /**
     * Field initialisers run after super and before the constructor body, so this listener already
     * exists when the constructor's newButton calls attach it.
     */
    private ItemListener listener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Deselection events from the previously chosen button are ignored, so one switch
            // fires one property change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                JRadioButton button = (JRadioButton) e.getSource();
                T oldChoice = selectedChoice;
                selectedChoice = (T) button.getClientProperty(CHOICE_KEY);
                firePropertyChange(CHOICE_PROPERTY, oldChoice, selectedChoice);
            }
        }
    };

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int c = 0; c < getComponentCount(); c++) {
            // Every child must be a radio button, or this cast fails.
            JRadioButton btn = (JRadioButton) getComponent(c);
            btn.setEnabled(enabled);
        }
    }

    protected String getLabel(T choice) {
        return TypeUtilities.toString(choice);
    }

    protected String getTooltip(T choice) { return null; }

    protected JRadioButton newButton(T choice, boolean selected) {
        JRadioButton btn = new JRadioButton(getLabel(choice), selected);
        btn.setToolTipText(getTooltip(choice));
        btn.putClientProperty(CHOICE_KEY, choice);
        btn.addItemListener(listener);
        return btn;
    }

    protected void configureButton(JRadioButton button, T choice) {
    }

    public T getSelectedChoice() {
        return selectedChoice;
    }

    public void setSelectedChoice(T selectedChoice) {
        for (int c = 0; c < getComponentCount(); c++) {
            JRadioButton btn = (JRadioButton) getComponent(c);
            // The choice must not be null. With no matching button nothing changes, and selecting
            // an already selected button fires no event.
            if (selectedChoice.equals(btn.getClientProperty(CHOICE_KEY))) {
                btn.setSelected(true);
                break;
            }
        }
    }
}
