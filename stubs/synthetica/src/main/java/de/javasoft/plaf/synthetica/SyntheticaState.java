// Stand-in for de.javasoft.plaf.synthetica.SyntheticaState (Synthetica look and feel, commercial, no registry serves it).
package de.javasoft.plaf.synthetica;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import java.util.EnumSet;
import java.util.Set;

/**
 * The set of states a component is painted in (hovered, pressed, selected ...).
 */
public class SyntheticaState {

    public enum State {
        ENABLED, DISABLED, HOVER, PRESSED, SELECTED, FOCUSED, DEFAULT
    }

    private final Set<State> states;

    public SyntheticaState(State... states) {
        this.states = EnumSet.noneOf(State.class);
        for (State s : states) {
            this.states.add(s);
        }
    }

    /**
     * The states of the component as it is now; for a button they come from its model.
     */
    public SyntheticaState(JComponent c) {
        this();
        states.add(c.isEnabled() ? State.ENABLED : State.DISABLED);
        if (c.hasFocus()) {
            states.add(State.FOCUSED);
        }
        if (c instanceof AbstractButton) {
            ButtonModel m = ((AbstractButton) c).getModel();
            if (m.isRollover()) {
                states.add(State.HOVER);
            }
            if (m.isPressed() && m.isArmed()) {
                states.add(State.PRESSED);
            }
            if (m.isSelected()) {
                states.add(State.SELECTED);
            }
        }
    }

    public boolean isSet(State state) {
        return states.contains(state);
    }

    public void setState(State state) {
        states.add(state);
    }
}
