/*
 * Serves stored images by the request's path info, either as raw bytes with the MIME type of the
 * stored format or, when crc=true, as a plain-text CRC of those bytes. init caches the gateway,
 * and doGet answers 503 unless the gateway is running. A missing path or image gives 404, and a
 * record without a type or an SException gives 500.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.images.ImageFormat;
import com.garvozo.ignition.gateway.images.ImageRecord;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import fenmevik.utils.SException;

public class ImageServlet extends HttpServlet {

    IgnitionGateway context;

    public void init() {
        this.context = IgnitionGateway.get();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (context.getState() != ContextState.RUNNING) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context is not running.");
            return;
        }

        String imgPath = request.getPathInfo();

        // A null, empty or bare "/" path names no image, so it is logged and answered with 404.
        if (imgPath == null || imgPath.equals("") || imgPath.equals("/")) {
            getServletContext().log("Error in ImageViewer. No image for path " + imgPath);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Error in ImageViewer. No image for path " + imgPath);
            return;
        }

        // Only the "/images/" prefix is cut: "/images/logo.png" is looked up as "logo.png", while
        // any other path keeps its leading slash.
        if (imgPath.startsWith("/images/")) {
            imgPath = imgPath.substring("/images/".length());
        }

        try {
            ImageRecord image = context.getImageManager().getImage(imgPath);

            if (image == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Error in ImageViewer. No image for path " + imgPath);
                return;
            }

            // Only the exact value "true" selects the checksum reply; any other value serves the
            // image.
            if ("true".equals(request.getParameter("crc"))) {

                byte[] bytes = image.getBytes(ImageRecord.Data);
                // The CRC is written as a decimal long in plain text instead of the image.
                long crc = CRCUtil.calcCRC(bytes);
                response.setContentType("text/plain");

                response.getWriter().write(Long.toString(crc));
                response.getWriter().close();
                return;
            }

            // The stored type decides the Content-Type header; a record with no type gets 500 and
            // no body.
            ImageFormat format = (ImageFormat) image.getEnum(ImageRecord.Type);

            if (format != null) {
                response.setContentType(format.getMimeType());
                OutputStream os = response.getOutputStream();
                os.write(image.getBytes(ImageRecord.Data));
                os.close();
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Error in ImageViewer. Type null not known.");
            }
        } catch (SException e) {
            // SException from the image lookup or record reads is logged and returned as 500 with
            // its message appended.
            getServletContext().log("Error in ImageViewer.", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error in ImageViewer." + e.getMessage());
        }
    }
}
