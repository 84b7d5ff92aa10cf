/*
 * Builds the classloader for the client's modules, creates the launch hook class named by the
 * context, and starts the hook on a background thread. On the first launch the classpath is built
 * from the launch manifest's jars and the loader is kept in a static field. Later runs in the same
 * JVM reuse that loader and skip staticSetup. The Starter thread calls hook.startup and reports
 * completion to the Launcher or failure to the parent.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchHook;
import com.garvozo.ignition.client.launch.LaunchManifest;
import com.garvozo.ignition.client.launch.Launcher;
import com.garvozo.ignition.client.launch.LauncherParent;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.UIManager;

public class StartupStep extends BaseStep {
    /**
     * Shared by all StartupStep instances, so later launches reuse it; a first launch must have
     * set it.
     */
    private static URLClassLoader _classloader;

    public StartupStep(LaunchContextImpl context) {
        super(context);
    }

    @Override
    public String getDescriptionKey() {
        return "StartupStep.Description";
    }

    @Override
    public void run() throws Exception {
        setMessagef("StartupStep.ClearTemp");
        setProgress(0);
        setIndeterminate(true);

        final URLClassLoader classloader;

        if (Launcher.isFirstLaunch()) {
            LaunchManifest mf = context.getLaunchManifest();

            // prepare classpath urls
            List<URL> urlList = new ArrayList<>();
            for (LaunchManifest.Module module : mf.getModules()) {
                for (LaunchManifest.Jar jar : module.getJarFiles()) {
                    File jarParent = BootstrapUtilities.getJarParentFolder(context.getResourceDir(), module, jar);

                    // Jars are found at <jarParent>/<CRC32 as 16 uppercase hex digits>/<name>,
                    // e.g. CRC 0x1A2B gives folder 0000000000001A2B.
                    File crcParent = new File(jarParent, String.format("%016X", jar.getCrc32()));
                    File jarFile = new File(crcParent, jar.getName());
                    if (!jarFile.exists()) {
                        throw new Exception(String.format("Unable find jar %s", jarFile.getPath()));
                    } else if ("launchclient.jar".equals(jar.getName())) {
                        // copy the launch client into the gateway cache instead of adding it to the classpath
                        File copyOfLaunchClient = new File(context.getGwCacheDir(), "launchclient.jar");
                        BootstrapUtilities.copyFile(jarFile, copyOfLaunchClient);
                    } else {
                        urlList.add(jarFile.toURI().toURL());
                    }
                }
            }

            URL[] urls = urlList.toArray(new URL[urlList.size()]);

            setMessagef("StartupStep.Message");
            context.log("Creating classloader with JAR files: %s", Arrays.toString(urls));
            // With this class's loader as parent, classes the launcher already has, such as
            // LaunchHook, resolve through the parent.
            classloader = new URLClassLoader(urls, this.getClass().getClassLoader());
            // Swing's UIDefaults loads UI delegate classes through the loader stored under this
            // key, so look-and-feel classes in module jars can be found.
            UIManager.put("ClassLoader", classloader);

            _classloader = classloader;

            Thread.currentThread().setContextClassLoader(_classloader);
        } else {
            assert(_classloader != null);
            classloader = _classloader;
        }

        // load hook
        context.log("Starting class: %s", context.getMainClass());
        Class<? extends LaunchHook> mainClass = (Class<? extends LaunchHook>) classloader.loadClass(context.getMainClass());
        // newInstance needs a no-arg constructor the launcher can access.
        LaunchHook hook = mainClass.newInstance();
        if (Launcher.isFirstLaunch()) {
            hook.staticSetup();
        }
        // setup runs on every launch, while staticSetup runs only on the first.
        hook.setup(this, context);

        // run returns at once; startup continues on its own thread.
        new Thread(new Starter(context, hook), "StartupStep-Starter").start();
    }

    private class Starter implements Runnable {
        LaunchContextImpl context;
        LaunchHook hook;

        public Starter(LaunchContextImpl context, LaunchHook hook) {
            this.context = context;
            this.hook = hook;
        }

        @Override
        public void run() {
            try {
                hook.startup();
                Launcher.notifyLaunchFinished();
            } catch (Throwable t) {
                t.printStackTrace();
                ((LauncherParent)context.getParent()).handleError(t.toString());
            }
        }
    }
}
