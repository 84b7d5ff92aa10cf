/*
 * Runs a list of launch steps one after another on the calling thread, marking each RUNNING before
 * it runs and COMPLETED after it returns. When every step succeeds it hides the splash and calls
 * stepsFinished on the AWT event thread. Any Throwable stops the loop, marks the step that threw
 * as FAULTED, and hands that step and the error to handleError on the event thread.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.splash.SplashPanel;

import java.awt.EventQueue;
import java.util.List;

public abstract class AbstractStepRunner implements Runnable
{
    private SplashPanel splash;
    private List<LaunchStep> steps;

    protected AbstractStepRunner(List<LaunchStep> steps, SplashPanel splash) {
        this.steps = steps;
        this.splash = splash;
    }

    @Override
    public void run()  {
        // Declared outside the try so the catch knows which step failed; it stays null if the
        // throw comes before any step is assigned.
        LaunchStep currentStep = null;
        try
        {
            for ( LaunchStep step : steps ) {
                currentStep = step;
                currentStep.setState(LaunchStep.StepState.RUNNING);
                currentStep.run();
                currentStep.setState(LaunchStep.StepState.COMPLETED);
            }

            splash.setDisplayed(false);

            // Both subclass callbacks are queued on the event thread rather than run here, so they
            // can work with Swing directly.
            EventQueue.invokeLater(this::stepsFinished);
        }
        catch (Throwable ex)
        {
            if ( currentStep != null )
                currentStep.setState(LaunchStep.StepState.FAULTED);
            ex.printStackTrace();
            EventQueue.invokeLater(new ErrorRunnable(currentStep, ex));
        }
    }

    protected abstract void stepsFinished();
    protected abstract void handleError(LaunchStep step, Throwable ex);
    
    /**
     * Carries the failing step, which may be null, and the error onto the event queue for
     * handleError.
     */
    private class ErrorRunnable implements Runnable {
        LaunchStep step;
        Throwable ex;
        
        ErrorRunnable(LaunchStep step, Throwable ex) {
            this.step = step;
            this.ex = ex;
        }
        
        @Override
        public void run() {
            handleError(step, ex);
        }
    }
}
