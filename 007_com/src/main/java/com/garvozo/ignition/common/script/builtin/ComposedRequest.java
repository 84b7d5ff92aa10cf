/*
 * Combines several request watchers into one whose block result is true only when every watcher
 * added so far returns true from block.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.script.message.RequestWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComposedRequest implements RequestWatcher {

    List<RequestWatcher> monitored = new ArrayList<RequestWatcher>();

    @Override
    public boolean block() {
        boolean ret = true;
        for (RequestWatcher rw : monitored) {
            // Because rw.block() is evaluated before ret, every watcher's block still runs after
            // an earlier one returned false; with no watchers the result stays true.
            ret = rw.block() && ret;
        }
        return ret;
    }

    @Override
    public RequestWatcher compose(RequestWatcher... requestWatchers) {
        if (requestWatchers != null && requestWatchers.length > 0) {
            monitored.addAll(Arrays.asList(requestWatchers));
        }
        return this;
    }
}
