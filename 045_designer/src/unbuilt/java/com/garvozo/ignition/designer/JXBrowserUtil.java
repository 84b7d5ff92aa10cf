/*
 * Starts and stops the embedded Chromium engine used by the designer. startup turns system
 * properties carrying the switch prefix into global Chromium switches, then calls initialize,
 * which starts the engine and checks it by creating and disposing a throwaway browser on a lazily
 * built shared context. Every method that touches the engine or the context is synchronized on the
 * class, so the cached context is built at most once. shutdown stops the engine with a five-second
 * time limit.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserContextParams;
import com.teamdev.jxbrowser.chromium.BrowserCore;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.StorageType;
import com.teamdev.jxbrowser.chromium.internal.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public final class JXBrowserUtil {

    private static final String chromiumSwitchPrefix = "ignition.chromium.switch.";
    private static final LoggerEx log = LogUtil.getLogger("designer.JXBrowserUtil");

    private static BrowserContext BROWSER_CONTEXT = null;

    private JXBrowserUtil() {
    }

    /**
     * Builds the context on first call only; later calls return the same instance, even when given
     * a different launchContext.
     */
    private static synchronized BrowserContext getBrowserContext(@Nonnull LaunchContext launchContext) {
        if (BROWSER_CONTEXT == null) {
            // The path where the cache of this BrowserContext will be stored
            String cachePath = launchContext.getGwCacheDir().getPath() + File.separator + "jx-browser-canary";
            // Creates BrowserContextParams
            BrowserContextParams params = new BrowserContextParams(cachePath);
            // Keep browser storage in memory
            params.setStorageType(StorageType.MEMORY);
            // Create new BrowserContext with params
            BROWSER_CONTEXT = new BrowserContext(params);
        }
        return BROWSER_CONTEXT;
    }


    public static synchronized void startup(@Nonnull LaunchContext launchContext) {

        // the switches are set before initializing JxBrowser
        Map<String, String> switches = new HashMap<>(2);
        // get all switches from the system properties
        System.getProperties().forEach((key, value) -> {
            // Only non-empty String keys with the prefix count, so
            // "ignition.chromium.switch.disable-gpu" becomes the switch name "disable-gpu".
            if (key instanceof String && StringUtils.isNotEmpty((String) key) && ((String) key).startsWith(chromiumSwitchPrefix)) {
                String chromeSwitch = ((String) key).replace(chromiumSwitchPrefix, "");

                if (value instanceof String) {
                    switches.put(chromeSwitch, (String) value);
                } else {
                    // Non-String values are stored as null, which later yields a bare flag with no
                    // value.
                    switches.put(chromeSwitch, null);
                }
            }
        });

        // Sets the user specified global switches to apply to the Chromium:
        BrowserPreferences.setChromiumSwitches(
                switches.entrySet().stream().map(entry -> {
                    // Key "lang" with value "en" gives "--lang=en"; a null or empty value gives
                    // just "--lang".
                    if (StringUtils.isNotEmpty(entry.getValue())) {
                        return "--" + entry.getKey() + "=" + entry.getValue();
                    } else {
                        return "--" + entry.getKey();
                    }
                }).toArray(String[]::new)
        );

        // An unsupported platform or a failed initialize both end in the exception below.
        if (Environment.isSupported()) {
            if (initialize(launchContext)) {
                return;
            }
        }
        throw new IllegalStateException("Unable to start JxBrowser");
    }

    public static synchronized boolean initialize(@Nonnull LaunchContext launchContext) {
        try {
            // Initialize the engine
            BrowserCore.initialize();

            // Create test browser
            Browser testBrowser = new Browser(BrowserType.HEAVYWEIGHT, getBrowserContext(launchContext));
            // The test browser only proves a browser can be created, so it is stopped and disposed
            // at once and holds nothing afterwards.
            testBrowser.stop();
            testBrowser.dispose();

            return true;
        } catch (Throwable t) {
            // Any Throwable, including errors raised while loading native code, is logged and
            // turned into false instead of propagating.
            log.error("Failed to initialize JxBrowser", t);
            return false;
        }
    }

    public static synchronized void shutdown() {
        if (BrowserCore.isInitialized()) {
            try {
                // Runs shutdown on the common pool and waits at most 5 seconds; after a timeout
                // the task keeps running while this method returns.
                CompletableFuture.runAsync(BrowserCore::shutdown).get(5, TimeUnit.SECONDS);
                log.debug("Successfully shut down BrowserCore.");
            } catch (TimeoutException te) {
                log.warn("Failed to shut down BrowserCore in a timely manner. Moving on.");
            } catch (Exception e) {
                log.warn("There was a problem shutting down BrowserCore", e);
            }
        }
    }
}
