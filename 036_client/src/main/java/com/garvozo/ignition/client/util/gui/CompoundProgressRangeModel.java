/*
 * Combines the progress of several tasks into one Swing range model running from 0 to resolution.
 * Each call to createNewTaskListener hands out a listener for one task to update. Each progress
 * update recomputes the summed value and pushes it into the model on the event dispatch thread.
 * Cancellation is a shared flag that every listener reports, and reset drops all listeners and
 * clears the state.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultBoundedRangeModel;

public class CompoundProgressRangeModel
        extends DefaultBoundedRangeModel {
    /**
     * Upper bound of the model, split equally among the tasks.
     */
    protected int resolution = 1000;
    protected List<InternalProgressListener> progresses = new ArrayList();
    protected String currentNote = null;
    protected int currentValue = 0;
    protected boolean opCanceled = false;

    public CompoundProgressRangeModel() {
        super();
    }

    public int getMaxValue() {
        return resolution;
    }

    public TaskProgressListener createNewTaskListener() {
        InternalProgressListener ret = new InternalProgressListener();
        progresses.add(ret);
        return ret;
    }

    public void reset() {
        progresses.clear();
        currentNote = null;
        currentValue = 0;
        opCanceled = false;
        refreshProgress();
    }

    protected void refreshProgress() {
        if (EventQueue.isDispatchThread()) {
            // The value is recomputed from all listeners, with extent 0, minimum 0, maximum
            // resolution and not adjusting.
            setRangeProperties(getCurrentValue(),
                    0,
                    0,
                    resolution,
                    false);
        } else {
            // Off the event thread the update is posted instead, and ValueUpdater re-enters this
            // method on the event thread, so the value is computed when the update runs, not when
            // it is posted.
            EventQueue.invokeLater(new ValueUpdater());
        }
    }

    protected int getCurrentValue() {
        int total = 0;
        // Each task contributes an equal share of the resolution.
        for (InternalProgressListener listener : progresses) {
            // With 1000 and four tasks each share is 250, so a task at 30 of 60 adds 125. Integer
            // division means three tasks top out at 999 in total. With no tasks the loop never
            // runs and the result is 0.
            total += listener.getContribution(resolution / progresses.size());
        }
        return total;
    }

    protected void updateCurrentNote(String value) {
        this.currentNote = value;
        if (EventQueue.isDispatchThread()) {
            fireStateChanged();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    fireStateChanged();
                }
            });
        }
    }

    public void cancelOperations() {
        // Only raises the flag; tasks see it through isCanceled, and reset clears it.
        opCanceled = true;
    }

    protected class ValueUpdater implements Runnable {
        public void run() {
            refreshProgress();
        }
    }

    protected class InternalProgressListener implements TaskProgressListener {
        private String note;
        private boolean indeterminate = false;

        private int curVal;
        private int max;
        private boolean firstUpdate = true;

        public void setProgressMax(int max) {
            this.max = max;
        }

        public void setProgress(int val) {
            curVal = val;
            if (val != 0 && firstUpdate) {
                updateCurrentNote(note);
            }
            refreshProgress();
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setIndeterminate(boolean value) {
            this.indeterminate = value;
        }

        public int getContribution(int resolution) {
            if (indeterminate) {
                // An indeterminate task adds nothing until the flag is cleared.
                return 0;
            } else {
                return (int) (((double) curVal / (double) max) * (double) resolution);
            }
        }

        public boolean isCanceled() {
            return opCanceled;
        }
    }
}
