/*
 * Handles the older shortcut format of Java client launchers. It finds the first
 * "application=NAME" argument, looks up that stored application and marks it as the launch target.
 * It then applies the remaining KEY=VALUE arguments to that application's settings. Unknown keys
 * are skipped, and numbers that don't parse are logged and skipped.
 */
package com.garvozo.ignition.launcher.common.launch;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.LauncherConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Base of the launchers of Java clients (Vision client, Designer): the launcher settings are a
 * {@link GlobalLaunchConfigBean}, and an "application=NAME" argument (the older shortcut format)
 * launches a stored application, with KEY=VALUE arguments overriding its settings for this launch.
 */
public abstract class Launcher<T extends ApplicationLaunchConfigBean, V extends LauncherConfigBean<T>>
    extends BaseLauncher<T, GlobalLaunchConfigBean, V> {

    /**
     * String.matches needs the whole argument to match, so this accepts "application=..." or
     * "-Dapplication=..." only at the start.
     */
    private static final String APPLICATION_ARG = "^(-D)?application=.*";

    protected Launcher(String[] args) {
        super(args);
    }

    @Override
    protected void handleApplicationOverrides(V launcherBean, String[] args, LaunchLogger logger) {
        logger.warnf("Using deprecated shortcut format. please create new shortcuts");
        Optional<String> applicationArg = Arrays.stream(args).filter(arg -> arg.matches(APPLICATION_ARG)).findFirst();
        if (applicationArg.isEmpty()) {
            return;
        }
        // The name is the text after the first "=", with "%20" standing for a space.
        String argument = applicationArg.get();
        // For example, "-Dapplication=My%20App" yields "My App". Any later "=" stays part of the
        // name.
        String application = argument.substring(argument.indexOf('=') + 1).replace("%20", " ");

        T bean = launcherBean.getApplicationConfig(application);
        if (bean != null) {
            logger.debugf("Application %s launch override found", application);
            launcherBean.setOverrideTargetedApplication(bean);
            String[] otherArgs = Arrays.stream(args).filter(arg -> !arg.matches(APPLICATION_ARG)).toArray(String[]::new);
            applyOverrides(launcherBean, bean, otherArgs, logger);
        } else {
            logger.warnf("Application %s launch override not found", application);
        }
    }

    /**
     * Applies the KEY=VALUE arguments (with or without "-D") named like the application's settings;
     * other arguments are ignored.
     */
    private void applyOverrides(V launcherBean, T bean, String[] args, LaunchLogger logger) {
        // Map.of rejects duplicate keys, so the eight key constants must stay distinct or building
        // the map throws IllegalArgumentException. A fallback name with no stored application sets
        // the fallback to whatever getApplicationConfig returns for it.
        Map<String, Consumer<String>> overrides = Map.of(
            ApplicationLaunchConfigBean.WINDOW_MODE_KEY, bean::setWindowMode,
            ApplicationLaunchConfigBean.TIMEOUT_KEY, val -> bean.setTimeout(Integer.parseInt(val)),
            ApplicationLaunchConfigBean.SCREEN_KEY, val -> bean.setScreen(Integer.parseInt(val)),
            ApplicationLaunchConfigBean.RETRIES_KEY, val -> bean.setRetries(Integer.parseInt(val)),
            ApplicationLaunchConfigBean.INIT_HEAP_KEY, bean::setInitHeap,
            ApplicationLaunchConfigBean.MAX_HEAP_KEY, bean::setMaxHeap,
            ApplicationLaunchConfigBean.CUSTOM_JRE_PATH_KEY, bean::setCustomJrePath,
            ApplicationLaunchConfigBean.FALLBACK_KEY, val -> bean.setFallbackApplication(launcherBean.getApplicationConfig(val))
        );

        for (int i = 0; i < args.length; i++) {
            String arg = args[i].startsWith("-D") ? args[i].substring(2) : args[i];
            logger.debugf("arg[%d]:%s", i, arg);
            // split drops trailing empty strings. So "timeout=" gives one part and "a=b=c" gives
            // three, and both are skipped. Only a single "=" with a non-empty value reaches an
            // override.
            String[] keyValue = arg.split("=");
            if (keyValue.length == 2) {
                try {
                    // Keys that are not in the map go to BaseLauncher::ignore. Values get "%20"
                    // turned into a space, as the application name does.
                    overrides.getOrDefault(keyValue[0], BaseLauncher::ignore).accept(keyValue[1].replace("%20", " "));
                } catch (NumberFormatException e) {
                    logger.warnf("Launch override %s has an invalid value '%s'", keyValue[0], keyValue[1]);
                }
            }
        }
    }
}
