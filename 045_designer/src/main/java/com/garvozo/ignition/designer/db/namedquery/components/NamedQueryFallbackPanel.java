package com.garvozo.ignition.designer.db.namedquery.components;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;

import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the fallback value of the selected named query, the value a scalar query returns when it
 * fails. The fallback is set where the query is authored, so here it is read only; the panel hides
 * itself when the query has no enabled fallback. Change listeners are told whenever the fallback
 * shown changes.
 */
public class NamedQueryFallbackPanel extends JPanel {
    private final JTextField valueField;
    private final EventListenerList changeListeners = new EventListenerList();
    private String shownValue = null;
    private boolean shown = false;

    public NamedQueryFallbackPanel() {
        super(new MigLayout("ins 0"));

        valueField = new JTextField();
        valueField.setEditable(false);

        add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.Fallback"), "wrap");
        add(valueField, "gapleft 2px, w :150:, growx");
        // Hidden until a query with an enabled fallback is shown.
        setVisible(false);
    }

    public void updateDisplay(NamedQuery query) {
        // Only a scalar query with its fallback enabled counts; a null query hides the panel.
        boolean hasFallback = query != null
            && query.getType() == NamedQuery.Type.ScalarQuery
            && query.isFallbackEnabled();
        String value = hasFallback ? query.getFallbackValue() : null;

        valueField.setText(value == null ? "" : value);
        // Caret back to the start, so a long value shows its beginning.
        valueField.setCaretPosition(0);
        setVisible(hasFallback);

        // Listeners hear only when visibility or value differs from the last notice, so showing
        // the same query again sends nothing.
        if (hasFallback != shown || !Objects.equals(value, shownValue)) {
            shown = hasFallback;
            shownValue = value;
            fireStateChanged();
        }
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        // getListeners returns a new array, so a listener may add another listener during this
        // loop.
        for (ChangeListener l : changeListeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
