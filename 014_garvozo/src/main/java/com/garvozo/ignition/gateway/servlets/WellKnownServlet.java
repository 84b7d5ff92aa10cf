/*
 * Serves the gateway's `.well-known` URL space by mounting two route groups on this servlet. ACME
 * challenge routes and PKI validation routes each get a subdirectory of a single `.well-known`
 * base path. The groups are created and mounted in `init`, so they are not in place until the
 * container initializes the servlet.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.gateway.acme.AcmeRoutes;
import com.garvozo.ignition.gateway.dataroutes.RouteGroupCollectionServlet;
import com.garvozo.ignition.gateway.pki.PkiValidationRoutes;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;

public class WellKnownServlet extends RouteGroupCollectionServlet {

    public static final String WELL_KNOWN_DIR_NAME = ".well-known";

    /**
     * Relative path; on the default file system it resolves against the process's current working
     * directory.
     */
    final Path pathToWellKnownDir;

    public WellKnownServlet() {
        this(FileSystems.getDefault());
    }

    /**
     * Package-private so another `FileSystem`, such as an in-memory one, can supply the base path
     * instead of the default.
     */
    WellKnownServlet(FileSystem fileSystem) {
        pathToWellKnownDir = fileSystem.getPath(WELL_KNOWN_DIR_NAME);
    }

    @Override
    public void init() {
        // Each route group is named after the subdirectory its routes are given, for example
        // "acme-challenge" for `.well-known/acme-challenge`.
        new AcmeRoutes(pathToWellKnownDir.resolve("acme-challenge"))
                .mount(createRouteGroup("acme-challenge"));
        new PkiValidationRoutes(pathToWellKnownDir.resolve("pki-validation"))
                .mount(createRouteGroup("pki-validation"));
    }
}
