/*
 * Answers a designer launch request with JSON holding the gateway address, the initial and maximum
 * heap sizes and two graphics flags. getRecord reads these from the system properties manager and
 * returns null when no gateway address can be found, which sendLatestResponse turns into a 502
 * error.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.RamOption;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

public class DesignerLaunchServlet extends LaunchServlet {

    public static final String MOUNT_PATH = "launchDesigner";

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(DesignerLaunchServlet.class);

    @Override
    protected void sendLatestResponse(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json");
        // The flag passed on is true when the request did not arrive over a secure connection, and
        // getAddress receives it.
        var launchRecord = getRecord(!request.isSecure());
        // A null record means MissingGatewayAddressException was already caught and logged inside
        // getRecord.
        if (launchRecord == null) {
            sendErrorSafely(LOGGER, response, 502, "Unable to determine gateway address");
            return;
        }
        // Closing the writer ends the response; a write failure can only be logged, at debug level
        // and at most once a minute.
        try (PrintWriter out = response.getWriter()) {
            out.write(
                GSON.toJson(launchRecord)
            );

        } catch (IOException e) {
            LogUtil.logOncePerMinute(LOGGER, Level.DEBUG, "Unable to write response", e);
        }

    }

    @Override
    protected LoggerEx getLogger() {
        return LOGGER;
    }

    private @Nullable DesignerLaunchRecord getRecord(boolean insecureRequest) {
        try {
            SystemPropertiesManager mgr = context.getSystemPropertiesManager();
            String address = getAddress(insecureRequest);
            // Boolean.TRUE.equals treats an unset property (null) as false for both graphics
            // flags.
            boolean disable3d = Boolean.TRUE.equals(mgr.getPropertyValue(GatewaySystemProperties.Disable3DPipeline));
            boolean disableDirectDraw = Boolean.TRUE.equals(mgr.getPropertyValue(GatewaySystemProperties.DisableDirectDraw));
            // An unset DesignerRAM property falls back to MB1024 for the maximum heap.
            String maxHeap = Objects.requireNonNullElse(mgr.getPropertyValue(GatewaySystemProperties.DesignerRAM), RamOption.MB1024).getJVMString();

            // The initial heap is always MB128, and enableDirect3d is the inverse of
            // Disable3DPipeline, so an unset property enables it.
            return new DesignerLaunchRecord(
                address,
                RamOption.MB128.getJVMString(),
                maxHeap,
                !disable3d,
                disableDirectDraw
            );
        } catch (MissingGatewayAddressException e) {
            LogUtil.logOncePerMinute(LOGGER, Level.WARN, "Unable to determine gateway address", e);
            return null;
        }
    }

    /**
     * These five components are what GSON writes into the JSON body sent to the launcher.
     */
    private record DesignerLaunchRecord(
        String gatewayAddress,
        String initHeapSize,
        String maxHeapSize,
        Boolean enableDirect3d,
        Boolean disableDirectDraw) {
    }
}
