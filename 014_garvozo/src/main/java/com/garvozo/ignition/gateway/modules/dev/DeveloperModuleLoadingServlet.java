/*
 * Accepts an HTTP POST whose body is a Base64-encoded module file, decodes it and hands the bytes
 * to the gateway's module manager for installation under a generated file name. An install failure
 * is logged and sent back to the caller as an HTTP 500 carrying the exception text.
 */
package com.garvozo.ignition.gateway.modules.dev;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This servlet is the backend endpoint for installing developer modules to the gateway.
 */
public class DeveloperModuleLoadingServlet extends HttpServlet {
	private final Logger log = Logger.getLogger(getClass());
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Read in the modl file and decode it
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStreamReader isr = new InputStreamReader(request.getInputStream());
		int byteRead = -1;
		// Each character the reader returns is passed to write(int), which keeps only its low
		// eight bits, so one character of the Base64 text becomes one byte.
		while ((byteRead = isr.read()) != -1) {
			baos.write(byteRead);
		}
		
		byte[] source = baos.toByteArray();
		// Decodes the whole buffer, from offset 0 to its length, with option flags 0.
		byte[] moduleBytes = Base64.decode(source, 0, source.length, 0);
		// The millisecond clock keeps names apart between uploads, e.g. a clock value of 1234
		// gives devmodule-1234.modl.
		String filename = String.format("devmodule-%s.modl", System.currentTimeMillis());
		
		// Attempt to install the module
		try {
			IgnitionGateway.get().getModuleManager().installModule(filename, moduleBytes);
		} catch(Exception e) {
			log.error("Could not install developer module.", e);
			// The message carries the exception's toString; when installation succeeds nothing is
			// written and the response keeps its default status.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("Could not install developer module. Reason: %s", e));
		}
		
		IOUtils.closeQuietly(isr);
		IOUtils.closeQuietly(baos);
	}
}
