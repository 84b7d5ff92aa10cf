/*
 * Lays out toggle buttons side by side in one row, in equal-width grid cells. Each added button
 * gets a SegmentButton.Type client property marking it first, middle or last, and labels are
 * corrected as more segments arrive. When oneHot is set, new buttons join a shared ButtonGroup so
 * at most one is selected. Buttons built from a StateChangeAction keep their selection and the
 * action's in step both ways.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.action.StateChangeAction;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class SegmentButtons extends JPanel {

    private static final String SEG_TYPE_KEY = "SegmentButton.Type";
    private static final String SEG_TYPE_FIRST = "first";
    private static final String SEG_TYPE_MIDDLE = "middle";
    private static final String SEG_TYPE_LAST = "last";

    private static final Insets DEFAULT_MARGIN = new Insets(3, 8, 3, 8);

    private ButtonGroup bg = new ButtonGroup();
    /**
     * Read only when a segment is added; changing it later does not regroup buttons already
     * present. The same holds for showText and margin below.
     */
    private boolean oneHot = true;
    private boolean showText = false;
    /**
     * Every segment is given this same Insets object unless setMargin replaces it before the
     * segment is added.
     */
    private Insets margin = DEFAULT_MARGIN;

    public SegmentButtons() {
        super(new GridLayout(1, 0));
    }

    public SegmentToggleButton addSegment(StateChangeAction action) {
        return addSegment(new SegmentToggleButton(action));
    }

    public SegmentToggleButton addSegment(SegmentToggleButton button) {
        if (isOneHot()) {
            bg.add(button);
        }
        configureButton(button);

        // Taken before add, so count is the new button's index. Adding three buttons: count 0
        // marks A first; count 1 marks B last; count 2 marks C last and relabels B, at index 1, as
        // middle.
        int count = getComponentCount();

        if (count == 0) {
            button.putClientProperty(SEG_TYPE_KEY, SEG_TYPE_FIRST);
        } else {
            button.putClientProperty(SEG_TYPE_KEY, SEG_TYPE_LAST);
            if (count > 1) {
                ((JComponent) getComponent(count - 1)).putClientProperty(SEG_TYPE_KEY, SEG_TYPE_MIDDLE);
            }
        }

        add(button);
        return button;
    }

    /*
     * Properties
     */
    public void setMargin(Insets margin) {
        this.margin = margin;
    }

    public Insets getMargin() {
        return margin;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also enables or disables each child component, so the whole strip changes state
        // together.
        super.setEnabled(enabled);
        int c = 0;
        while (c < getComponentCount()) {
            getComponent(c).setEnabled(enabled);
            c += 1;
        }
    }

    /*
     * Applies the segment defaults to a newly added button
     */
    protected void configureButton(SegmentToggleButton button) {
        // Besides clearing the text, the hideActionText property makes AbstractButton stop showing
        // the action's name, so the text does not come back from the action.
        if (!isShowText()) {
            button.setText("");
            button.putClientProperty("hideActionText", Boolean.TRUE);
        }
        button.setFont(getFont());
        button.setMargin(margin);
        button.setFocusable(false);
        // Removing the mnemonic leaves no underlined letter and no Alt shortcut on any segment.
        button.setDisplayedMnemonicIndex(-1);
        button.setMnemonic(0);
    }

    public boolean isOneHot() {
        return oneHot;
    }

    public void setOneHot(boolean oneHot) {
        this.oneHot = oneHot;
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public static class SegmentToggleButton extends JToggleButton {
        public SegmentToggleButton() {
            super();
        }

        public SegmentToggleButton(Icon icon, boolean selected) {
            super(icon, selected);
        }

        public SegmentToggleButton(Icon icon) {
            super(icon);
        }

        public SegmentToggleButton(String text, boolean selected) {
            super(text, selected);
        }

        public SegmentToggleButton(String text, Icon icon, boolean selected) {
            super(text, icon, selected);
        }

        public SegmentToggleButton(final StateChangeAction action) {
            super(action);
            // Pushes user clicks into the action. The button's model fires only when its state
            // actually changes, so the reverse listener below does not echo back without end.
            addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    action.setSelected(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
            // Makes outside changes to the action show on the button.
            action.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    setSelected(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
            // Copies the action's current state, since neither listener has fired yet.
            setSelected(action.isSelected());
        }

        public SegmentToggleButton(String text, Icon icon) {
            super(text, icon);
        }

        public SegmentToggleButton(String text) {
            super(text);
        }

        public SegmentToggleButton(Action a) {
            super(a);
        }

    }
}
