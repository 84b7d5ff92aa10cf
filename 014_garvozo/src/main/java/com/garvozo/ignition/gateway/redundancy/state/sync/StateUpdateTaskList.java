/*
 * Serializable list type used as the batch that getNextTasks returns.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import java.util.ArrayList;

public class StateUpdateTaskList extends ArrayList<StateUpdateTask> {

    private static final long serialVersionUID = 1L;
    
}
