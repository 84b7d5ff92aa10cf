/*
 * Converts between a flat shortcut description and a WorkstationApplicationBean in both
 * directions. from captures the application's effective values, including an inherited URL and
 * modes and a nested fallback shortcut. toApplicationBean validates the gateway address and
 * project, normalizes the display list and applies only the non-null fields. Fallbacks are
 * converted recursively, so a chain of fallback shortcuts becomes a chain of portable fallback
 * beans, and only the first redundant backup address survives a round trip.
 */
package com.garvozo.ignition.launcher.workstation.model;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.FragileConsumerEx;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.StringUtils;

import java.util.List;

public class WorkstationShortcutData {
    private String name;
    private String project;
    private String gatewayAddress;
    private String backupAddress;
    private String imagePath;
    private String launchUrl;
    private WorkstationApplicationBean.LaunchMode launchMode;
    private WorkstationApplicationBean.BrowserTabMode tabMode;
    private List<WorkstationApplicationBean.Display> displayList;
    private WorkstationShortcutData fallback;
    private Boolean fallbackReturn;
    private Integer fallbackDelay;

    /**
     * Throws PatternConformanceException naming the field when the gateway address cannot be
     * parsed, then builds gateway info with at most one backup address.
     */
    public WorkstationApplicationBean toApplicationBean() throws StringUtils.PatternConformanceException {
        if (!GatewayAddress.canParse(gatewayAddress)) {
            throw new StringUtils.PatternConformanceException("gatewayAddress");
        }

        var gatewayInfoBean = new GatewayInfoBean(gatewayAddress);
        setIfNonNull(backupAddress, address -> gatewayInfoBean.setRedundantBackups(List.of(address)));

        return this.toApplicationBean(gatewayInfoBean);
    }

    /**
     * The project is required. The other optional fields leave the bean's own defaults in place
     * when they are null.
     */
    public WorkstationApplicationBean toApplicationBean(GatewayInfoBean gatewayInfoBean) throws StringUtils.PatternConformanceException {
        var app = new WorkstationApplicationBean(name);
        app.setGatewayInfo(gatewayInfoBean);

        if (project != null) {
            app.setProject(project);
        }
        else {
            throw new StringUtils.PatternConformanceException("project");
        }

        // Runs before the optional setters and may modify this shortcut's own list in place.
        app.setDisplayList(getCleanDisplayList(displayList));

        setIfNonNull(imagePath, app::setImagePath);
        setIfNonNull(launchUrl, app::setLaunchUrl);
        setIfNonNull(launchMode, app::setLaunchMode);
        setIfNonNull(tabMode, app::setBrowserTabMode);
        // Converts the nested shortcut and enables the redirect; a validation failure in the
        // nested shortcut propagates out of this method.
        setIfNonNull(fallback, redirect -> setFallback(app, redirect));
        setIfNonNull(fallbackReturn, app::setFallbackRedirectAutoReturnEnabled);
        setIfNonNull(fallbackDelay, app::setFallbackRedirectDelay);

        return app;
    }

    /**
     * Reads resolved values through the getters, so a URL or mode inherited from the gateway
     * project is copied as an explicit value, and an unset URL becomes an empty string.
     */
    public static WorkstationShortcutData from(WorkstationApplicationBean applicationBean) {
        var details = new WorkstationShortcutData();
        details.name = applicationBean.getName();
        details.project = applicationBean.getProject();
        details.gatewayAddress = applicationBean.getGatewayAddress();
        details.backupAddress = backupAddress(applicationBean);
        details.imagePath = applicationBean.getImagePath();
        details.launchUrl = applicationBean.getLaunchUrl();
        details.launchMode = applicationBean.getLaunchMode();
        details.tabMode = applicationBean.getBrowserTabMode();
        details.displayList = applicationBean.getDisplayList();

        if (applicationBean.getFallbackRedirectEnabled()) {
            // Looks up the fallback by name through BaseLauncherApplication; if it is not found,
            // the fallback fields stay null.
            var fallback = (WorkstationApplicationBean) BaseLauncherApplication.getApplication(applicationBean.getFallbackRedirectApplication());

            if (fallback != null) {
                details.fallback = WorkstationShortcutData.from(fallback);
                details.fallbackDelay = applicationBean.getFallbackRedirectDelay();
                details.fallbackReturn = applicationBean.getFallbackRedirectAutoReturnEnabled();
            }
        }

        return details;
    }

    /**
     * Null or empty input yields a single immutable entry for index 0 at page "/". Otherwise an
     * index-0 entry is inserted at the front when one is missing, and the first entry is forced
     * primary, changing the given list in place. For example, [Display(2, "/a")] becomes
     * [Display(0, "/"), Display(2, "/a")]. Other entries keep their own primary flags.
     */
    private static List<WorkstationApplicationBean.Display> getCleanDisplayList(List<WorkstationApplicationBean.Display> displays) {
        if (displays == null || displays.isEmpty()) {
            return List.of(new WorkstationApplicationBean.Display(0, "/"));
        }

        if (displays.stream().noneMatch(it -> it.getIndex() == 0)) {
            displays.add(0, new WorkstationApplicationBean.Display(0, "/"));
        }

        displays.stream().findFirst().ifPresent(it -> it.setPrimary(true));

        return displays;
    }

    private static void setFallback(WorkstationApplicationBean launch, WorkstationShortcutData fallback) throws StringUtils.PatternConformanceException {
        var applicationBean =  fallback.toApplicationBean();

        launch.setFallbackRedirectEnabled(true);
        launch.setPortableFallbackApplication(applicationBean);
    }

    /**
     * Skips null values. The setter type lets the checked PatternConformanceException escape,
     * which the setFallback lambda relies on.
     */
    private static <T> void setIfNonNull(T value, FragileConsumerEx<T, StringUtils.PatternConformanceException> setter) throws StringUtils.PatternConformanceException {
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * Returns the first redundant backup, or null when the list is null or empty.
     */
    private static String backupAddress(WorkstationApplicationBean applicationBean) {
        List<String> backupAddresses = applicationBean.getGatewayInfo().getRedundantBackups();

        String backupAddress = null;
        if (backupAddresses != null && !backupAddresses.isEmpty()) {
            backupAddress = backupAddresses.get(0);
        }

        return backupAddress;
    }
}
