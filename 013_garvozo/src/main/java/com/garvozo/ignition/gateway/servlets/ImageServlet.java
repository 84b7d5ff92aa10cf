/*
 * Serves images from the gateway image manager by request path. It answers 503 while the gateway
 * is not running and 404 for an empty path, "/", or an image with no bytes. With crc=true it
 * returns the image's CRC-32 as plain text, and otherwise it sends the raw bytes with the format's
 * MIME type.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.images.ImageFormat;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.images.ImageResource;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

import fenmevik.utils.SException;

/**
 * This servlet serves the system image repository. If you access the servlet with the path /image/path/to/image.jpg,
 * it will return the image stored in the system image repository with that path.
 * 
 */
public class ImageServlet extends HttpServlet {

	/**
	 * Fetched once in init() from the gateway singleton and used for every request.
	 */
	IgnitionGateway context;

	public void init() {
		context = IgnitionGateway.get();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (context.getState() != ContextState.RUNNING) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context is not running.");
			return;
		}

		String imgPath = request.getPathInfo();

		// getPathInfo() returns null when nothing follows the servlet mapping, and isEmpty covers
		// that case too.
		if (StringUtils.isEmpty(imgPath) || imgPath.equals("/")) {
			getServletContext().log("Error in ImageViewer. No image for path " + imgPath);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Error in ImageViewer. No image for path " +
					imgPath);
			return;
		} else if (imgPath.startsWith("/images/")) {
			// Strip the leading images mount path
			imgPath = imgPath.substring(8);
		}

		ImageResource image;
		try {
			image = context.getImageManager().getImage(imgPath).orElse(null);
			if (image == null || image.data() == null || !image.data().hasBytes()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Error in ImageViewer. No image for path " + imgPath);
				return;
			}

			ImmutableBytes bytes = image.data();

			// Only the exact value "true" selects this branch. The CRC is written as a decimal
			// long and no image bytes are sent.
			if ("true".equals(request.getParameter("crc"))) {
				response.setContentType("text/plain");
				response.getWriter().write(Long.toString(bytes.getCrc32()));
				response.getWriter().close();
				return;
			}

			ImageFormat format = image.format();
			if (format != null) {
				response.setContentType(format.getMimeType());

				// The stream is closed by try-with-resources once all bytes are written.
				try (OutputStream os = response.getOutputStream()) {
					bytes.writeToStream(os);
				}
			} else {
				// Without a known format no MIME type can be set, so the image is not sent.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error in ImageViewer. Type null not known.");
			}
		} catch (SException | IOException ex) {
			getServletContext().log("Error in ImageViewer.", ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error in ImageViewer." + ex.getMessage());
		}
	}

}
