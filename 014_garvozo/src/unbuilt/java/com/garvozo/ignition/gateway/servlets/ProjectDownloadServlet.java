/*
 * Serves a project, or a diff of it, as gzipped XML over HTTP GET. doGet first requires the
 * gateway context to be running, then splits the path info with argPattern into a scope, an
 * optional staging marker, an edit count, an optional UUID and a project name, and asks the
 * project manager for the diff. The XML is gzipped into memory so that an exact Content-Length and
 * a ProjectChecksum header can be set before the body is sent.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.common.util.CRC32OutputStream;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to process requests for project diffs.
 */
@SuppressWarnings({"JavaDoc"})
public class ProjectDownloadServlet extends HttpServlet {

	public static final String MOUNT_PATH = "project";
	// Groups are a one-character scope, an optional character plus slash, a possibly negative edit
	// count, a possibly empty hex-and-dash UUID, and the name; for example
	// "/project/X/S/42/0/Demo" gives "X", "S/", "42", "0" and "Demo".
	private static final Pattern argPattern = Pattern.compile("/project/(.)/(./)?(\\-?\\d+)/([\\-a-fA-F0-9]*)/(.+)");

	// ========================== Servlet Methods ==========================

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		GatewayUtils.noCache(resp);
		SRContext context = SRContext.get();
		ContextState state = context.getState();
		// Any state other than RUNNING answers 503 and serves nothing.
		if (state != ContextState.RUNNING) {
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Context state is: " + state);
			return;
		}

		String path = req.getPathInfo();
		Matcher m = argPattern.matcher(path);
		if (m.matches()) {
			String scopeStr = m.group(1);
			String versionStr = m.group(2);
			String editCountStr = m.group(3);
			String uuidStr = m.group(4);
			String projectName = m.group(5);

			int scope = ApplicationScope.parseScope(scopeStr);
			// parseScope returning 0 is taken to mean the character names no scope.
			if (scope == 0) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("No such scope: %s", scopeStr));
				return;
			}

			ProjectVersion version = ProjectVersion.Published;
			// Only "S/" selects Staging; an absent group or any other character falls back to
			// Published.
			if ("S/".equals(versionStr)) {
				version = ProjectVersion.Staging;
			}

			long editCount = 0;
			try {
				// The pattern ensures digits only, but too many of them overflow a long and throw
				// here, e.g. a 20-digit count.
				editCount = Long.parseLong(editCountStr);
			} catch (NumberFormatException ex) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Malformed edit count in url: " + path);
				return;
			}

			UUID uuid = null;
			try {
				// An empty string or "0" means no UUID, so null is passed to getProjectDiff.
				uuid = TypeUtilities.isNullOrEmpty(uuidStr) ||
				       "0".equals(uuidStr)
				       ? null : UUID.fromString(uuidStr);
			} catch (IllegalArgumentException ex) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Malformed uuid in url: " + path);
				return;
			}

			Long id = context.getProjectManager().getProjectId(projectName);
			if (id == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND,
				               String.format("Project \"%s\" does not exist.", projectName));
				return;
			}
			long projectId = id;

			Project project;
			try {
				project = context.getProjectManager().getProjectDiff(projectId, uuid, editCount, scope, version);
			} catch (Exception ex) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
				return;
			}

			// write the XML straight into an in-memory gzipping stream, no disk access needed
			int estimate = Math.min(1024, Math.round(project.getProjectSize() * 1.5f));
			// Initial capacity is 1.5 times the project size capped at 1024, e.g. 400 gives 600
			// and 10000 gives 1024; the buffer grows past it as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(estimate);
			CRC32OutputStream crc32 = new CRC32OutputStream(baos);
			GZIPOutputStream gzip = new GZIPOutputStream(crc32);
			project.toXML(gzip);
			// Closing writes the gzip trailer, so the buffer size and checksum read next cover the
			// complete compressed output.
			gzip.close();

			resp.setContentLength(baos.size());
			resp.setHeader("ProjectChecksum", Long.toString(crc32.getChecksum()));

			OutputStream out = resp.getOutputStream();
			baos.writeTo(out);

			out.close();
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("Project url invalid: \"%s\"", path));
		}
	}

}
