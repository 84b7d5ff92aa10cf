/*
 * Counts registered tags against an optional limit. Every read and change locks on the tracker, so
 * callers on different threads see one consistent count and limit. A limit of 0 or less means no
 * limit.
 */
package com.garvozo.ignition.gateway.sqltags.model;

/**
 * Tracks the number of tags created, and how many are allowed.
 */
public class TagLicenseTracker {

    private int count = 0;
    private int limit = 0;
    
    public int getRegistered() {
        synchronized (this) {
            return count;    
        }
        
    }
    
    public void updateLimit(int newLimit) {
        synchronized(this) {
            limit = newLimit;
        }
    }
    
    public boolean isOver() {
        synchronized (this) {
            // An over state only exists with a positive limit, for example after updateLimit
            // lowers the limit below a count that is already registered.
            return (limit >0 && count > limit); 
        }
    }
    
    public int getCurrentLimit() {
        synchronized (this) {
            return limit;    
        }
        
    }
    
    public int getRemainingTags() {
        synchronized(this) {
            // With no limit set (0), this gives minus the count, for example -25 for 25 tags.
            return this.limit-this.count;
        }
    }
    
    public boolean register() {
        return register(1);
    }
    
    public boolean register(int num) {
        synchronized(this) {
            // Registration is all or nothing: with limit 10 and count 9, register(2) returns false
            // and the count stays 9.
            if (limit > 0 && count+num>limit) return false;
            count+=num;
            
        }
        return true;
    }
    
    public void unregister() {
        unregister(1);
    }
    
    public void unregister(int num) {
        synchronized(this) {
            count-=num;
        }
    }
    
}
