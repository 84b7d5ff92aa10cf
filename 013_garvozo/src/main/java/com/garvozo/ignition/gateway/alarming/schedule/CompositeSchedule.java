/*
 * A schedule that is active when any of its named member schedules is active, each member being
 * looked up through the gateway's schedule manager. A per-thread stack of composite names under
 * evaluation makes a composite that is reached again through its own members answer false, instead
 * of recursing forever.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CompositeSchedule implements Schedule {

    private final GatewayContext context;
    private final String name;
    private final List<String> schedules;

    // names of composite schedules being evaluated on this thread, to stop circular references
    private static final ThreadLocal<LinkedList<String>> STACK = ThreadLocal.withInitial(LinkedList::new);

    public CompositeSchedule(GatewayContext context, String name, List<String> schedules) {
        this.context = context;
        this.name = name;
        // A null list becomes an empty one, so contains returns false.
        this.schedules = (schedules == null) ? Collections.emptyList() : schedules;
    }

    @Override
    public boolean contains(long date, List<Holiday> holidays) {
        if (context == null) return false;

        LinkedList<String> stack = STACK.get();
        // If A lists B and B lists A, checking A pushes A, then B pushes B, and the nested check
        // of A finds A on the stack and returns false.
        if (stack.contains(name)) return false;
        try {
            stack.push(name);
            for (String scheduleName : schedules) {
                if (context.getScheduleManager().checkSchedule(scheduleName, date)) return true;
            }
            return false;
        } finally {
            // Popping in finally keeps the stack correct even when a member check throws; removing
            // the thread-local once the stack is empty keeps pooled threads from holding an empty
            // list.
            stack.pop();
            if (stack.isEmpty()) {
                STACK.remove();
            }
        }
    }
}
