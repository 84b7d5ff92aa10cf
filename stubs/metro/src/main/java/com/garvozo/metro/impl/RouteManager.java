// Stands in for com.garvozo.metro.impl.RouteManager of the gateway network library.
package com.garvozo.metro.impl;

import java.util.List;

/**
 * How messages may be passed on through this gateway to others: how many gateways a message may
 * pass through, and the rules that allow or deny it.
 */
public class RouteManager {
    private volatile int maxProxyDepth;
    private volatile List<ProxyRule> proxyWhiteList = List.of();

    public void setMaxProxyDepth(Integer maxProxyDepth) {
        this.maxProxyDepth = maxProxyDepth == null ? 0 : maxProxyDepth;
    }

    public int getMaxProxyDepth() {
        return maxProxyDepth;
    }

    public void setProxyWhiteList(List<ProxyRule> rules) {
        this.proxyWhiteList = rules == null ? List.of() : List.copyOf(rules);
    }

    /**
     * Whether a message from one gateway may be passed on to another: the first rule that matches
     * decides, and with none matching it may not.
     */
    public boolean isProxyAllowed(String source, String destination, int hops) {
        if (hops > maxProxyDepth) {
            return false;
        }
        for (ProxyRule rule : proxyWhiteList) {
            if (rule.matches(source, destination)) {
                return rule.getAction() == ProxyRule.Action.Allow;
            }
        }
        return false;
    }
}
