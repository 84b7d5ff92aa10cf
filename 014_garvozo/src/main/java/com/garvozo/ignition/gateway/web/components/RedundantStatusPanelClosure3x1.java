/*
 * Confirmed task that asks the redundant peer to change its activity level. It requests Active
 * when this gateway is currently Active and Cold otherwise, after noting the request time and
 * direction in the panel's session.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;

import java.util.Date;

import org.apache.wicket.Component;
import org.apache.wicket.Page;

class RedundantStatusPanelClosure3x1 implements IConfirmedTask
{
    final RedundantStatusPanel panel;

    RedundantStatusPanelClosure3x1(final RedundantStatusPanel panel)
    {
        this.panel = panel;
    }

    public Class<? extends Page> execute(Component owner) throws Exception {
        RedundancyManager rm = panel.getRedundancyManager();

        // Every level other than Active maps to a Cold request.
        ActivityLevel toRequest = rm.getCurrentState().getActivityLevel() == ActivityLevel.Active ? ActivityLevel.Active
            : ActivityLevel.Cold;

        // Both session attributes are written before the request is sent, so they remain set even
        // if the request throws.
        panel.getSession().setAttribute("responsibilityReqTS", new Date());
        panel.getSession().setAttribute("responsibilityReqToActive", toRequest == ActivityLevel.Active);

        rm.requestPeerActivityLevel(toRequest);

        return null;
    }
}
