/*
 * Serves files from a module's doc folder in response to HTTP GET requests. doGet splits the path
 * info into a module id and a doc path, finds the module through the GatewayContext stored in the
 * servlet context, and reads the bytes with extractResource. A blank doc path tries the index
 * page, while any other path goes through normalizeDocPath first. An unmatched path, a missing
 * module, a rejected path or a failed read each ends in a 404.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ModuleDocServlet extends HttpServlet {
    /**
     * For "/moduledocs/abc/img/a.png", group 1 is "abc" and group 2 is "img/a.png".
     * "/moduledocs/abc" without the trailing slash does not match.
     */
    private Pattern pattern = Pattern.compile("/moduledocs/([^/]+)/(.*)");

    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String path = request.getPathInfo();
        Matcher matcher = pattern.matcher(path);
        if (matcher.matches()) {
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
                if (StringUtils.isBlank(docPath)) {
                    // index.htm is tried first; if that read fails, index.html is tried, and a
                    // second failure reaches the outer catch and becomes a 404.
                    try {
                        resource = module.extractResource("doc/index.htm");
                    } catch (IOException ignore) {
                        resource = module.extractResource("doc/index.html");
                    }
                } else {
                    String normalizedPath = normalizeDocPath(docPath);
                    if (normalizedPath == null) {
                        resp.sendError(404);
                        return;
                    }
                    resource = module.extractResource("doc/" + normalizedPath);
                }
            } catch (IOException ex) {
                resp.sendError(404, ex.toString());
                return;
            }

            // The content type is looked up from the name in the requested doc path, so the
            // extension the client asked for decides it.
            resp.setContentType(getServletContext().getMimeType(docPath));
            ServletOutputStream out = resp.getOutputStream();
            out.write(resource);
            out.close();
            return;
        }

        resp.sendError(404);
    }

    /**
     * Resolves "." and ".." segments of a path relative to the doc folder. Returns null if the path would
     * leave the doc folder.
     */
    private static String normalizeDocPath(String docPath) {
        // Backslashes count as separators too. For example, "a/./b/../c.htm" keeps a, adds b,
        // drops b on .., and returns "a/c.htm". "../x" returns null because the .. arrives with
        // nothing left to remove.
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : docPath.split("[/\\\\]")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                if (segments.isEmpty()) {
                    return null;
                }
                segments.removeLast();
            } else {
                segments.addLast(segment);
            }
        }
        return String.join("/", segments);
    }
}
