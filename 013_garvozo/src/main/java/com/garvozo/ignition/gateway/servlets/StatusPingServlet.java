package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Answers /StatusPing in the main context once the gateway is commissioned, in the JSON form the
 * launchers parse: {"state":"RUNNING"}, plus "faultedReason" when the context is FAULTED.
 */
public class StatusPingServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Relative to the main context, without a leading slash.
     */
    public static final String MOUNT_PATH = "StatusPing";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Polling clients must always see the current state.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("application/json");

        IgnitionGateway context = IgnitionGateway.get();
        // The state is read once, so the "faultedReason" check and the "state" value agree.
        ContextState state = context.getState();
        JsonObject status = new JsonObject();
        status.addProperty("state", state.name());
        Throwable faultReason = context.getFaultReason();
        if (state == ContextState.FAULTED && faultReason != null) {
            // A fault with no message is written as the text "null".
            status.addProperty("faultedReason", String.valueOf(faultReason.getMessage()));
        }
        response.getOutputStream().write(status.toString().getBytes(StandardCharsets.UTF_8));
    }
}
