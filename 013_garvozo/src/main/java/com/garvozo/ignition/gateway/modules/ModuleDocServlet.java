/*
 * Serves documentation files packaged inside gateway modules for HTTP GET. The path info is split
 * into a module id and a path under that module's doc folder, the module is looked up through the
 * GatewayContext stored as a servlet-context attribute, and the extracted bytes are written out
 * with a MIME type guessed from the requested path. Unmatched paths, unknown modules and failed
 * extraction all answer 404.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ModuleDocServlet extends HttpServlet {

	/**
	 * Example: /moduledocs/abc/guide/intro.htm gives module id abc and doc path guide/intro.htm,
	 * while /moduledocs/abc/ gives an empty doc path.
	 */
	private Pattern pattern = Pattern.compile("/moduledocs/([^/]+)/(.*)");


	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		Matcher matcher = pattern.matcher(path);

		if (!matcher.matches()) {
			resp.sendError(404);
			return;
		}

		String moduleId = matcher.group(1);
		String docPath = matcher.group(2);

		GatewayContext context = (GatewayContext)getServletContext().getAttribute(GatewayContext.SERVLET_CONTEXT_KEY);
		GatewayModule module = context.getModuleManager().getModule(moduleId);
		if (module == null) {
			resp.sendError(404, String.format("Module \"%s\" not found.", moduleId));
			return;
		}

		byte[] resource = null;
		try {
			// A blank path tries doc/index.htm, then doc/index.html; if the second also fails, its
			// IOException reaches the outer catch and becomes a 404.
			if (StringUtils.isBlank(docPath)) {
				try {
					resource = module.extractResource("doc/index.htm");
				} catch (IOException ignore) {
					resource = module.extractResource("doc/index.html");
				}
			} else {
				resource = module.extractResource("doc/" + docPath);
			}
		}
		catch (IOException ex) {
			resp.sendError(404, ex.toString());
			return;
		}

		resp.setContentType(getServletContext().getMimeType(docPath));

		ServletOutputStream out = resp.getOutputStream();
		out.write(resource);
		out.close();
	}

}
