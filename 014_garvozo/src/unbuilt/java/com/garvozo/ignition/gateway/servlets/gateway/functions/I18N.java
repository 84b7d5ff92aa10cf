/*
 * Returns the locales that the localization manager offers for a given scope, as a list, or null
 * when there are none. The override returns false for the session requirement.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

public class I18N extends AbstractGatewayFunction {

    @Override
    public boolean isSessionRequired() {
        return false;
    }

    @GatewayFunction
    @Nullable
    public List<Locale> getAvailableLocales(GatewayContext context, HttpSession session, String projectName,
            Integer scope) {
        // The context is cast to IgnitionGateway to reach the localization manager, so a context
        // of another type throws ClassCastException.
        Collection<Locale> ret = ((IgnitionGateway) context).getLocalizationManager().getLocalesForScope(scope);
        // A null or empty collection yields null; otherwise the locales are copied into a new
        // ArrayList.
        return ret == null || ret.isEmpty() ? null : new ArrayList<>(ret);
    }
}
