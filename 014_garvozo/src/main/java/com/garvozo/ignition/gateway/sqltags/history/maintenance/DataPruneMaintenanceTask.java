/*
 * Abstract scheduled job that deletes history data older than a set age. The constructor converts
 * the age and its units to milliseconds once, and subclasses read that value through getAgeMillis.
 * Each run calls the subclass's executeDelete and logs any exception it throws, so a failed pass
 * never escapes run. The delay before the next run is the smaller of ten minutes and the age.
 */
package com.garvozo.ignition.gateway.sqltags.history.maintenance;

import com.garvozo.ignition.common.execution.SchedulingController;
import com.garvozo.ignition.common.execution.SelfSchedulingRunnable;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class DataPruneMaintenanceTask implements SelfSchedulingRunnable {

    private GatewayContext context;
    private long ageMS;
    private Logger log;

    public DataPruneMaintenanceTask(GatewayContext context, int age, TimeUnits units) {
        this.context = context;
        this.ageMS = TimeUnits.toMillis(age, units);
        
        log = LogManager.getLogger(this.getClass());
    }

    protected long getAgeMillis() {
        return ageMS;
    }

    public Logger getLogger() {
        return log;
    }

    public GatewayContext getContext() {
        return context;
    }
    
    @Override
    public long getNextExecDelayMillis() {
        // run every 10 minutes or at whatever the retention period is, whichever is smaller
        long time = 10 * 60 * 1000;
        // Example: a 5 minute age gives a 300000 ms delay, while a one year age keeps the 600000
        // ms (ten minute) cap.
        if (this.ageMS < time)
            time = ageMS;
        
        return time;
    }
    
    @Override
    public void setController(SchedulingController controller) {
    }
    
    @Override
    public void run() {
        try {
            executeDelete();
        } catch (Exception e){
            log.error("Error pruning Tag History data.", e);
        }
    }
    
    protected abstract void executeDelete() throws Exception;
}
