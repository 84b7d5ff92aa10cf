/*
 * Wraps ReentrantLock so that tryLock(), lock() and unlock() write trace-level messages naming the
 * current thread before and after the underlying call, using the logger passed to the constructor.
 * The overloads that take a caller label add that label to each message and call the superclass
 * directly, so one acquisition or release logs once, not twice. Each message is built only when
 * trace is enabled. Locking behaviour is unchanged, and lockInterruptibly and timed tryLock are
 * not overridden, so they log nothing.
 */
package com.garvozo.ignition.common.util;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class TraceableReentrantLock extends ReentrantLock {

	/**
	 * Must be non-null, because every locking method calls isTraceEnabled on it first.
	 */
	private Logger log;

	public TraceableReentrantLock(Logger log) {
		this.log = log;
	}
	
	/**
	 * Returns at once with the result of super.tryLock(), and the trace line after it records
	 * whether the attempt succeeded.
	 */
	public boolean tryLock(String callingMethod) {
		if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" trying to acquire lock in \"%s\"...", Thread.currentThread().getName(), callingMethod));
	    boolean acquired = super.tryLock();
		if (log.isTraceEnabled()) {
		    if (acquired) {
		        log.trace(String.format("Thread \"%s\" acquired lock in \"%s\".", Thread.currentThread().getName(), callingMethod));
			} else {
			    log.trace(String.format("Thread \"%s\" could not acquire lock in \"%s\".", Thread.currentThread().getName(), callingMethod));
			}
		}
	    return acquired;
	}
	
	public void lock(String callingMethod) {
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" trying to acquire lock in \"%s\"...", Thread.currentThread().getName(), callingMethod));
	    super.lock();
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" acquired lock in \"%s\".", Thread.currentThread().getName(), callingMethod));
	}
	
	public void unlock(String callingMethod) {
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" releasing lock in \"%s\"...", Thread.currentThread().getName(), callingMethod));
	    // A thread that does not hold the lock gets IllegalMonitorStateException here, after the
	    // releasing message is logged but before the released one.
	    super.unlock();
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" released lock in \"%s\".", Thread.currentThread().getName(), callingMethod));
	}
	
	@Override
	public boolean tryLock() {
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" trying to acquire lock...", Thread.currentThread().getName()));
	    boolean acquired = super.tryLock();
	    if (log.isTraceEnabled()) {
	        if (acquired) {
	            log.trace(String.format("Thread \"%s\" acquired lock.", Thread.currentThread().getName()));
	        } else {
	            log.trace(String.format("Thread \"%s\" could not acquire lock.", Thread.currentThread().getName()));
	        }
	    }
	    return acquired;
	}
	
	@Override
	public void lock() {
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" trying to acquire lock...", Thread.currentThread().getName()));
	    super.lock();
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" acquired lock.", Thread.currentThread().getName()));
	}
	
	@Override
	public void unlock() {
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" releasing lock...", Thread.currentThread().getName()));
	    super.unlock();
	    if (log.isTraceEnabled()) log.trace(String.format("Thread \"%s\" released lock.", Thread.currentThread().getName()));
	}
}
