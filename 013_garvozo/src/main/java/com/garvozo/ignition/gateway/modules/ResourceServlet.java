/*
 * Serves GET requests for mounted static resources. The path info is split into a mount path and a
 * remainder, and that pair is looked up through a ResourceLocator whose resolver reads the module
 * manager given to setModuleManager. A found resource is written to the response; otherwise a 404
 * is sent. For mount paths other than "sys", the owning module's hook is told of the request
 * before the body is written. init registers this servlet with the gateway's web resource manager.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public class ResourceServlet extends HttpServlet {
    /**
     * Volatile so that request threads running the locator's resolver see the manager once it is
     * set; until then, every non-sys lookup resolves to empty.
     */
    private volatile ModuleManagerImpl manager;

    private final LoggerEx log = new LoggerEx.Builder().build("gateway.Servlets.ResourceServlet");
    private final ResourceLocator locator = new ResourceLocator(
        mountPath -> Optional.ofNullable(manager)
            .flatMap(manager -> Optional.ofNullable(manager.findModuleByMountPath(mountPath)))
    );

    public void init() throws ServletException {
        IgnitionGateway.get().getWebResourceManager().setResourceServlet(this);
    }

    /**
     * Split the path into [moduleId]/[mount-path]
     * <p>
     * Ex:
     * /core/svg/somefile.svg => {"core", "svg/somefile.svg"}
     * /sys/svg/res/somefile.svg => {"sys", "svg/res/somefile.svg"}
     * <p>
     * Splits on the module id.
     */
    private @Nullable Pair<String, String> splitPath(String path) {
        // Example: "/core/svg/somefile.svg" gives begin 1 and index 5, so moduleId is "core" and
        // remaining is "svg/somefile.svg"; "/core" has no second slash and yields null.
        int begin = 0;
        if (path.startsWith("/")) {
            begin = 1;
        }
        int index = path.indexOf('/', begin);
        // Requiring index > begin rejects an empty first segment, as in "//x", where index equals
        // begin.
        if (index > begin) {
            String moduleId = path.substring(begin, index);
            String remaining = path.substring(path.indexOf(moduleId) + moduleId.length() + 1);
            return Pair.of(moduleId, remaining);
        }
        return null;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
        Pair<String, String> pathSplit = splitPath(path);

        ResourceLocator.Resource res = null;
        if (pathSplit != null) {
            res = locator.locate(pathSplit).orElse(null);
        }

        // Lookup failures of any kind, including an unknown resource, reach here as null because
        // locate returns empty.
        if (res == null) {
            try {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            } catch (IOException ex) {
                log.debug("Exception sending 404.", ex);
            }
            return;
        }

        // pathSplit is non-null here, since res can only be set when it was.
        String moduleId = pathSplit.getKey();
        if (!"sys".equals(moduleId)) {
            // hook is only defined for non-sys
            GatewayModule module = manager.findModuleByMountPath(moduleId);

            if (module != null) {
                GatewayModuleHook hook = module.getHook();

                if (hook != null) {
                    hook.onMountedResourceRequest(path, resp);
                }
            }
        }

        // The hook ran first, so it can still set headers on resp before the body is streamed.
        res.write(req, resp);
    }

    void clearCache() {
        locator.clearCache();
    }

    public void setModuleManager(ModuleManagerImpl moduleManager) {
        manager = moduleManager;
    }
}
