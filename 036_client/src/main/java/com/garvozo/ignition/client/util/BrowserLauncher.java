package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.SystemProps;
import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Locale;

/**
 * Opens a URL in the user's web browser. If the system property
 * {@code ignition.externalBrowserLauncherClassName} names a class, its {@code openURL(String)}
 * method (static, or on an instance made with the no-argument constructor) opens it instead.
 * Otherwise the desktop's default browser is used, and where Java has no desktop support the
 * platform's open command (open, xdg-open, rundll32).
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * @throws IOException if no browser could be started for the URL
     */
    public static void openURL(String url) throws IOException {
        try {
            String external = SystemProps.BROWSER_LAUNCHER_CLASSNAME.getValueOrNull();
            // A blank value counts as unset. Surrounding spaces are trimmed from the class name.
            if (external != null && !external.isBlank()) {
                openWithExternalLauncher(external.trim(), url);
                return;
            }
            // isDesktopSupported is false on headless systems, and some desktops support Desktop
            // but not BROWSE, so both are checked before use.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // A malformed url makes new URI throw URISyntaxException, which the second catch
                // turns into an IOException.
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String[] command;
            if (os.contains("win")) {
                // The url is a separate argument, not part of a shell command line.
                command = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
            } else if (os.contains("mac")) {
                command = new String[]{"open", url};
            } else {
                command = new String[]{"xdg-open", url};
            }
            // Does not wait for the command. A command that starts and then fails to open the page
            // still leaves this method returning normally.
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            // IOExceptions pass through as they are; every other failure is wrapped with the url.
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to open browser for URL '" + url + "'", e);
        }
    }

    private static void openWithExternalLauncher(String className, String url) throws Exception {
        // initialize is true, so the class's static initializer runs on first use.
        Class<?> launcher = Class.forName(className, true, BrowserLauncher.class.getClassLoader());
        Method open = launcher.getMethod("openURL", String.class);
        // An instance method needs a public no-argument constructor.
        Object target = Modifier.isStatic(open.getModifiers()) ? null : launcher.getConstructor().newInstance();
        // An exception from openURL arrives wrapped in InvocationTargetException and is then
        // wrapped again as an IOException.
        open.invoke(target, url);
    }
}
