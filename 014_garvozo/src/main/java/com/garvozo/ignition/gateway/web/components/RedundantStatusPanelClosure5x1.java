/*
 * Confirmed task that records a request time in the panel's session and then forces a
 * configuration sync through the redundancy manager.
 */
package com.garvozo.ignition.gateway.web.components;

import java.util.Date;

import org.apache.wicket.Component;
import org.apache.wicket.Page;

class RedundantStatusPanelClosure5x1 implements IConfirmedTask
{
    final RedundantStatusPanel parent;

    RedundantStatusPanelClosure5x1(final RedundantStatusPanel parent)
    {
        this.parent = parent;
    }

    public Class<? extends Page> execute(Component owner) throws Exception {
        // The timestamp is stored before the sync call, so it is kept even if the sync throws.
        parent.getSession().setAttribute("syncReqTS", new Date());

        parent.getRedundancyManager().forceConfigurationSync();

        return null;
    }
}
