package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.XMLUtil;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Every POST receives a fixed XML error, code 309 "Version mismatch", and every GET is redirected.
 */
@Deprecated(since = "8.3.0", forRemoval = true)
public final class Gateway extends HttpServlet {

	/**
	 * Answers every POST with a version mismatch error response.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		response.setContentType("text/xml");

		// Output is UTF-8 and buffered. The PrintWriter is created without auto-flush, so nothing
		// reaches the response until the flush below.
		try (ServletOutputStream outputStream = response.getOutputStream(); 
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
				BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
				PrintWriter out = new PrintWriter(bufferedWriter, false)) {

			XMLUtil.printXMLHead(out);
			XMLUtil.openElement(out, "ResponseWrapper");

			XMLUtil.openElement(out, "Response");
			XMLUtil.writeElement(out, "errorNo", String.valueOf(309));
			XMLUtil.writeElement(out, "errorMsg", "Version mismatch");
			XMLUtil.closeElement(out, "Response");

			XMLUtil.closeElement(out, "ResponseWrapper");

			out.flush();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// An empty location is resolved by the container relative to the request URI.
		response.sendRedirect("");
	}
}
