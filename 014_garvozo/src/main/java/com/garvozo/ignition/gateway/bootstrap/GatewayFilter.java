/*
 * Checks and prepares the directories named by servlet context init parameters before handing
 * startup to Wicket, and on shutdown tries to finalize the native libraries held by its class
 * loader. init requires data.dir and temp.dir, creates the lib and temp folders if absent, and
 * tries to clean the temp folder. It then publishes the temp path as a context attribute, and
 * calls WicketFilter.init last, so Wicket starts only after every check has passed.
 */
package com.garvozo.ignition.gateway.bootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.wicket.protocol.http.WicketFilter;
import org.slf4j.LoggerFactory;

public class GatewayFilter extends WicketFilter {
	/**
	 * Context attribute key under which init stores the temp.dir parameter string for other code
	 * to read.
	 */
	public static final String TMP_DIR_PARAM = "igition.tmpdir";

	@Override
	public void init(boolean isServlet, FilterConfig filterConfig)
			throws ServletException {

		String home = filterConfig.getServletContext().getInitParameter("data.dir");
		String libDir = filterConfig.getServletContext().getInitParameter("lib.dir");

		// An empty data.dir is rejected the same as a missing one, and startup aborts before any
		// folder is touched.
		if (home == null || home.length() == 0)
			throw new ServletException("Unable to start up context. \"data.dir\" parameter missing.");
		
		// mkdirs also creates missing parent folders; if creation fails, startup aborts.
		File libDirFile = new File(libDir);
		if (!libDirFile.exists()) {
			if (!libDirFile.mkdirs()) {
				throw new ServletException(String.format("Unable to start up context. Context lib folder \"%s\" does not exist and could not be created", libDir));
			}
		}
		
		
		String tmpDir = filterConfig.getServletContext().getInitParameter("temp.dir");
		if (tmpDir == null || tmpDir.length() == 0)
			throw new ServletException("Unable to start up context. \"temp.dir\" parameter missing.");
		File tmpDirFile = new File(tmpDir);
		if (!tmpDirFile.exists()) {
			if (!tmpDirFile.mkdirs()) {
				throw new ServletException(String.format("Unable to start up context. Context temp folder \"%s\" does not exist.", tmpDir));
			}
		}

		// Attempt to clean temp dir
		try {
			// A failed clean is only logged, so startup continues with whatever the folder already
			// holds.
			BootstrapFileUtils.cleanDirectory(tmpDirFile);
		}
		catch (IOException e) {
			LoggerFactory.getLogger(GatewayFilter.class).warn("Unable to clean temp dir", e);
		}
		
		
		// The raw parameter string is stored, not a resolved absolute path.
		filterConfig.getServletContext().setAttribute(GatewayFilter.TMP_DIR_PARAM, tmpDir);
		
		// Hand off to wicket.
		super.init(isServlet, filterConfig);
	}
	
	@Override
    protected ClassLoader getClassLoader()
    {
        return super.getClassLoader();
    }

    @Override
    public void destroy() {
        // Wicket is shut down first, so the native libraries are finalized only after it has
        // stopped.
        super.destroy();

        // Finalize the native libraries loaded by this class loader so they are released.
        try {
            // This is the loader that loaded this filter class, not the thread context loader.
            final ClassLoader classLoader = getClass().getClassLoader();
            final Field field = ClassLoader.class.getDeclaredField("nativeLibraries");
            field.setAccessible(true);
            // This reads the JDK ClassLoader's private nativeLibraries field and assumes it holds
            // a Vector. A missing field, a different type or denied access throws here and is
            // caught below.
            final Vector<?> libs = (Vector<?>) field.get(classLoader);
            for (final Object o : libs) {
                // getDeclaredMethod looks only on the element's own class, not on its
                // superclasses.
                Method finalize = o.getClass().getDeclaredMethod("finalize");
                finalize.setAccessible(true);
                finalize.invoke(o);
            }
        } catch (Throwable t) {
            // Catching Throwable makes every reflection failure a logged warning, so shutdown is
            // never interrupted.
            LoggerFactory.getLogger(GatewayFilter.class).warn("Throwable caught when destroying wicket servlet filter.", t);
        }
    }
}
