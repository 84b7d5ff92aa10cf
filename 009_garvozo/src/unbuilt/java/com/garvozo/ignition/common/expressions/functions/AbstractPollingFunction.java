/*
 * Re-evaluates an expression function on a schedule by driving a Swing timer. setPollRate creates,
 * retunes or stops the timer, and each tick asks the connected listener to refresh. connect must
 * supply that listener first; once disconnect clears it, the next tick stops the timer instead.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.BaseContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public abstract class AbstractPollingFunction extends AbstractFunction
    implements ActionListener {
    protected BaseContext context;
    protected InteractionListener updateListener;
    protected Timer timer;

    public void connect(BaseContext context, InteractionListener updateListener) {
        this.context = context;
        this.updateListener = updateListener;
    }

    public void disconnect() {
        this.context = null;
        this.updateListener = null;
    }

    public void shutdown() {
        if ((this.timer != null) && (this.timer.isRunning()))
            this.timer.stop();
    }

    public void startup() {
        if ((this.timer != null) && (!this.timer.isRunning()))
            this.timer.start();
    }

    public abstract Function copy();

    protected void setPollRate(int rate) {
        // A non-positive rate only stops and drops a timer that is running; a timer that is
        // already stopped is left as is.
        if ((rate <= 0) && (this.timer != null) && (this.timer.isRunning())) {
            this.timer.stop();
            this.timer = null;
        } else if (rate > 0) {
            // Rates below 100 ms are raised to 100, so 20 becomes 100 while 250 stays 250.
            rate = Math.max(100, rate);
            if (this.timer == null) {
                this.timer = new Timer(rate, this);
                this.timer.setInitialDelay(rate);
            } else if (rate != this.timer.getDelay()) {
                this.timer.setDelay(rate);
                this.timer.setInitialDelay(rate);
            }
            if (!this.timer.isRunning())
                this.timer.start();
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (this.updateListener != null)
            this.updateListener.childInteractionUpdated();
        else
            shutdown();
    }
}
