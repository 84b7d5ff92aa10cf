/*
 * Holds one timer script's name, its period in milliseconds (1000 by default) and its fixed-delay,
 * shared-thread and enabled flags, all true by default. Equality and hash use the name alone,
 * while ordering compares names with the TypeUtilities comparator and then the delay.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

/**
 * Bean like class holding the name and scheduling settings of a timer script
 */
public class TimerKey implements Comparable<TimerKey> {

    private String name;
    private long delay = 1000;
    private boolean fixedDelay = true;
    private boolean sharedThread = true;
    private boolean enabled = true;

    public TimerKey() {}

    public TimerKey(TimerKey copy) {
        name = copy.name;
        delay = copy.delay;
        fixedDelay = copy.fixedDelay;
        sharedThread = copy.sharedThread;
        enabled = copy.enabled;
    }

    /**
     * Two keys with the same name but different delays or flags are equal, so maps keyed by
     * TimerKey keep one entry per name.
     */
    public boolean equals(Object obj) {
        if (obj instanceof TimerKey) {
            return name.equals(((TimerKey) obj).getName());
        }

        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        // Groups digits in the default locale, so a key named Poll with delay 1500 reads "Poll
        // @1,500ms " when enabled; a disabled key adds the bundle's word in parentheses.
        return String.format("%s @%,dms %s", name, delay, enabled ? "": "(" +  BundleUtil.get().getString("words.disabled") + ")");
    }

    public int compareTo(TimerKey other) {
        int nameCompare = TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(name, other.name);
        if (nameCompare != 0) {
            return nameCompare;
        }

        // Keys whose names tie fall back to delay, so 500 sorts before 1000.
        return (Long.valueOf(delay)).compareTo(other.getDelay());
    }

    public long getDelay() {

        return delay;
    }

    public boolean isFixedDelay() {

        return fixedDelay;
    }

    public String getName() {

        return name;
    }

    public boolean isSharedThread()
    {
        return sharedThread;
    }

    public void setDelay(long l) {

        delay = l;
    }

    public void setFixedDelay(boolean b) {

        fixedDelay = b;
    }

    public void setName(String string) {

        name = string;
    }

    public void setSharedThread(boolean b)
    {
        sharedThread = b;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }
}
