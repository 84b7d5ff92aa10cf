/*
 * Simulates a step to exercise the progress display. It fills progress to 100 over delay ticks of
 * 50 ms each, shows an indeterminate bar for four seconds, then fills progress again.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.LaunchContextImpl;

import java.util.ResourceBundle;

public class TestStep extends BaseStep {

    int delay;
    ResourceBundle bundle;

    public TestStep(LaunchContextImpl context, String message, int delay) {
        super(context);
        setMessage(message);
        this.delay = delay;
    }

    @Override
    public String getDescriptionKey() {
        return null;
    }

    @Override
    public void run() throws Exception {
        for(int i = 0 ; i < delay; i++) {
            // With delay 4 the progress goes 25, 50, 75, 100; with delay 0 the fill is skipped.
            setProgress(Math.round((float) (i + 1) / (float) delay * 100f));
            Thread.sleep(50);
        }

        setIndeterminate(true);
        Thread.sleep(4000);
        setIndeterminate(false);

        for(int i = 0 ; i < delay; i++) {
            setProgress(Math.round((float) (i + 1) / (float) delay * 100f));
            Thread.sleep(50);
        }
    }
}
