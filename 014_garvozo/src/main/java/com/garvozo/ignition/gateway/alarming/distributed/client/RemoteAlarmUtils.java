/*
 * Rewrites alarm events from a remote gateway so they appear under local provider names.
 * transformFromRemote builds a copy whose source path has its "prov" component replaced, then
 * carries over merged properties and the active, cleared and acknowledged data.
 * extrapolateResultsFromRemote adds one such copy per given local name, and does so only for
 * events whose source has a provider component.
 */
package com.garvozo.ignition.gateway.alarming.distributed.client;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;

import java.util.Collection;

public class RemoteAlarmUtils {
    public static AlarmEvent transformFromRemote(String localProvider, AlarmEvent event) {
        BasicAlarmEvent ret = new BasicAlarmEvent(event.getId(), event.getSource().replace("prov", localProvider), event.getDisplayPath(), event.getPriority(), event.getNotes());
        ret.merge(event);
        ret.active(event.getActiveData());
        if (event.isCleared()) ret.clear(event.getClearedData());
        if (event.isAcked()) ret.acknowledge(event.getAckData());
        return ret;
    }

    public static void extrapolateResultsFromRemote(AlarmQueryResult targetResults, AlarmEvent event, Collection<String> providers) {
        String rp = event.getSource().getPathComponent("prov");
        if (rp != null) {
            for (String l:providers)
                targetResults.add(transformFromRemote(l, event));
        }
    }

}
