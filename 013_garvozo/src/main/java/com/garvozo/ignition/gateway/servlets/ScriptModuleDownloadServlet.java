/*
 * Serves a zip file from the gateway as a binary download on HTTP GET, but only while the gateway
 * state is RUNNING; any other state gets a 503 that names the state. If the request carries a
 * non-blank scramble-byte header, the header is decoded to a byte, the response stream is wrapped
 * in ScrambleOutputStream with that byte, and the header is echoed back.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

public class ScriptModuleDownloadServlet extends HttpServlet {

	public static final String MOUNT_PATH = "scriptModules";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		IgnitionGateway context = IgnitionGateway.get();
		ContextState state = context.getState();
		if (state != ContextState.RUNNING) {
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
			return;
		}

		File zippedModules = context.getThirdPartyScriptZip();

		// Headers are all set before any body bytes are written, because headers can no longer
		// change once the response is committed.
		GatewayUtils.noCache(resp);
		resp.setContentType("application/octet-stream");
		// setContentLength takes an int, so a file of Integer.MAX_VALUE bytes or more is sent with
		// no Content-Length header.
		if (zippedModules.length() < Integer.MAX_VALUE) {
			resp.setContentLength((int) zippedModules.length());
		}
		resp.setHeader("content-disposition", "attachment; filename=" + zippedModules.getName());

		FileInputStream in = new FileInputStream(zippedModules);
		OutputStream ostream = resp.getOutputStream();

		// get a scramble byte from the request, if it exists
		// if the request has a `scramble-byte` header, let's scramble the output stream
		String scrambleByteString = req.getHeader("scramble-byte");
		if (StringUtils.isNotBlank(scrambleByteString)) {
			try {
				// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x1F"
				// gives 31. The byte cast keeps only the low 8 bits, so "300" becomes 44.
				int b = Integer.decode(scrambleByteString);
				ostream = new ScrambleOutputStream(ostream, (byte) b);
				// echo the byte back as a header in the response
				resp.setHeader("scramble-byte", scrambleByteString);
			} catch (NumberFormatException ex) {
				/*
				 * Catch number formating (decode) exceptions but let all other exceptions fly.
				 */
				LogUtil.getLogger(ScriptModuleDownloadServlet.class.getSimpleName()).warn("Error in pylib download.", ex);
			}
		}

		// Copies the file in 8192-byte chunks until read returns -1 at end of file.
		byte[] buf = new byte[8192];
		int bytesRead;
		while ((bytesRead = in.read(buf)) != -1) {
			ostream.write(buf, 0, bytesRead);
		}

		ostream.close();
		in.close();
	}
}
