/*
 * Grants access only when the request carries an ack id header that maps to at least one event in
 * the email ack manager. The routes use getAckIdFromRequest to read the same header.
 */
package com.garvozo.ignition.alarming.web.api.v1;

import com.garvozo.ignition.alarming.notification.email.EmailAckManager;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;

import java.util.Optional;

public class AlarmAckAccessControlStrategy implements AccessControlStrategy {

    protected static final String ALARM_ACK_HEADER = "X-Ignition-Ack-Id";

    @Override
    public RouteAccess canAccess(RequestContext context) {
        String ackId = getAckIdFromRequest(context);

        // A missing header and an id whose event list is empty both yield UNAUTHORIZED; any id
        // with one or more events yields GRANTED.
        return ackId == null || EmailAckManager.get().getEvents(ackId).isEmpty()
            ? RouteAccess.UNAUTHORIZED
            : RouteAccess.GRANTED;
    }

    @Override
    public Optional<String> getWwwAuthenticateHeader(RequestContext context) {
        return AccessControlStrategy.super.getWwwAuthenticateHeader(context);
    }

    public static String getAckIdFromRequest(RequestContext context) {
        return context.getRequest().getHeader(ALARM_ACK_HEADER);
    }
}
