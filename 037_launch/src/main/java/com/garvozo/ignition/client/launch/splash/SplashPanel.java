package com.garvozo.ignition.client.launch.splash;

import com.garvozo.ignition.client.launch.LaunchStep;

import java.awt.Color;
import java.awt.LayoutManager;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPanel;

/**
 * The base of the client-bootstrap splash panel.
 *
 * Override this class to create a different splash panel entirely.
 */
public abstract class SplashPanel extends JPanel {

    /**
     * Assumed to be shown until setDisplayed reports otherwise.
     */
    protected boolean displayed = true; // assumption
    protected LaunchStep activeStep = null;

    public enum PreferredPosition {
        Center,
        Anchored
    }

    protected SplashPanel() { }

    protected SplashPanel(LayoutManager layout) {
        super(layout);
    }

    public void init(List<LaunchStep> steps) {
        for (LaunchStep step : steps) {
            step.addPropertyChangeListener("state", stateListener);
        }
    }

    /**
     * Indicates that the splash panel should be updated to reflect a change between steps (or progress updates
     * within a single running step).
     *
     * @param step the step whose change triggered the update
     */
    protected abstract void update(LaunchStep step);

    /**
     * Detaches from the previous step first so progress events from earlier steps no longer
     * trigger updates.
     */
    protected void setActiveStep(LaunchStep step) {
        if (activeStep != null) {
            activeStep.removePropertyChangeListener(currentStepListener);
        }
        activeStep = step;
        if (step != null) {
            activeStep.addPropertyChangeListener(currentStepListener);
            // Updates right away so the panel shows the new step without waiting for its next
            // property change.
            update(step);
        }
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        boolean old = this.displayed;
        this.displayed = displayed;
        // Swing fires nothing when the old and new values are equal.
        firePropertyChange("displayed", old, displayed);
    }

    public Color getSurroundingBackground() {
        return Color.LIGHT_GRAY;
    }

    public abstract PreferredPosition getPreferredPosition();

    /**
     * Any step that enters RUNNING becomes the active step, so the step that started most recently
     * wins.
     */
    protected PropertyChangeListener stateListener = evt -> {
        if (evt.getNewValue() == LaunchStep.StepState.RUNNING) {
            setActiveStep((LaunchStep) evt.getSource());
        }
    };

    protected PropertyChangeListener currentStepListener = evt -> update((LaunchStep) evt.getSource());

}
