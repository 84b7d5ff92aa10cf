/*
 * Turns a metrics Timer into JSON with its count and its mean, one-, five- and fifteen-minute
 * rates, optionally adding a histogram built from its snapshot.
 */
package com.garvozo.ignition.gateway.web.components.react;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerData {
    private final Timer timer;

    public TimerData( Timer timer){
        this.timer = timer;
    }

    public JSONObject toJson(boolean includeHistogram) throws JSONException{

        JSONObject ret = new JSONObject();
        Snapshot snapshot = null;
        // A null timer yields the same keys set to zero, so consumers see one shape either way;
        // any histogram is then built from a null snapshot.
        if(timer != null) {
            ret.put("oneMinuteRate", timer.getOneMinuteRate() );
            ret.put("fiveMinuteRate", timer.getFiveMinuteRate() );
            ret.put("fifteenMinuteRate", timer.getFifteenMinuteRate() );
            ret.put("count", timer.getCount() );
            ret.put("meanRate", timer.getMeanRate() );
            snapshot = timer.getSnapshot();
        } else {
            ret.put("oneMinuteRate",  0.0);
            ret.put("fiveMinuteRate",  0.0);
            ret.put("fifteenMinuteRate",  0.0);
            ret.put("count", 0.0);
            ret.put("meanRate",  0.0);
        }

        if(includeHistogram){
            ret.put("histogram", new HistogramData( snapshot).toJson() );
        }

        return ret;
    }
}
