/*
 * Base for a task whose work runs while holding a one-permit semaphore, so run, suspend and cancel
 * can coordinate. run takes the permit, stores the context, clears the stop flag and calls
 * doTaskWork. suspend and cancel raise the stop flag and then wait up to a timeout for that
 * permit. Subclasses are expected to poll isStopped to leave doTaskWork early, and may override
 * the state-model hooks so suspend can hand back progress that resume reapplies.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Base implementation of a task, provides thread safety and a logger
 * derived from the name returned by getLoggerName().
 */
public abstract class AbstractTask implements Task {
    UUID id;
    LoggerEx logger;
    
    /** indicates a stop request has been made */
    volatile boolean isStopped = false;

    volatile TaskContext currentContext;

    /** locked by the executing thread while it is running */
    Semaphore smp = new Semaphore(1);

    public AbstractTask(UUID id)
    {
        this.id = id;

    }
    
    @Override
    public UUID getId()
    {
        return id;
    }

    protected abstract String getLoggerName();
  
    /**
     * Built lazily and synchronized, so concurrent first calls create only one LoggerEx from the
     * subclass's logger name.
     */
    protected synchronized LoggerEx getLogger()
    {
        if(logger==null)
        {
            logger = new LoggerEx(Logger.getLogger(getLoggerName()));
        }
        return logger;
    }
    
    protected TaskContext getCurrentContext()
    {
        return currentContext;
    }

    protected synchronized boolean isStopped()
    {
        return isStopped;
    }

    @Override
    public final void run(TaskContext context) throws Exception
    {
        smp.acquire();
        try {
            currentContext = context;
            // Cleared on every run, so a stop request left over from an earlier run, or one made
            // before this run took the permit, does not end this run.
            isStopped = false;
            doTaskWork(context);
        }
        finally
        {
            smp.release();
        }
    }

    @Override
    public Optional<TaskStateModel> suspend(long timeoutMS) throws TimeoutException, InterruptedException
    {
        synchronized (this) {
            isStopped = true;
        }
        // The permit is free only when no run is in progress, so taking it and giving it straight
        // back just waits for the current doTaskWork to return; if that takes longer than
        // timeoutMS a TimeoutException is thrown and the stop flag stays set.
        if(smp.tryAcquire(timeoutMS, TimeUnit.MILLISECONDS))
            smp.release();
        else
            throw new TimeoutException();
        // The state is taken only after the work has stopped; by default it is empty, so resume
        // has nothing to apply.
        return getTaskStateModel();
    }

    @Override
    public void resume(TaskStateModel state)
    {
        applyTaskStateModel(state);
    }

    @Override
    public void cancel(long timeoutMS) throws TimeoutException, InterruptedException
    {
        synchronized (this) {
            isStopped = true;
        }
        if(smp.tryAcquire(timeoutMS, TimeUnit.MILLISECONDS))
            smp.release();
        else
            throw new TimeoutException();
    }

    protected Optional<TaskStateModel> getTaskStateModel()
    {
        return Optional.empty();
    }

    protected void applyTaskStateModel(TaskStateModel model)
    {
    }

    protected abstract void doTaskWork(TaskContext context) throws Exception;
}
