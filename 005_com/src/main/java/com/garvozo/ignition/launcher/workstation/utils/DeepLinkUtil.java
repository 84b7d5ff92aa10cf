/*
 * Turns a deep-link URI into a `WorkstationApplicationBean` for launching a project. The first
 * path segment must be a valid project name, and the link's gateway address becomes the gateway
 * info. Indexed `display` query values become the display list, and an optional `mode` query value
 * sets the launch mode. `parse` always returns a present Optional and signals bad input only by
 * throwing.
 */
package com.garvozo.ignition.launcher.workstation.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.model.DeepLink;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean.Display;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean.LaunchMode;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public final class DeepLinkUtil {
    public static Optional<WorkstationApplicationBean> parse(URI uri) throws StringUtils.PatternConformanceException {
        DeepLink deepLink = DeepLink.from(uri);

        Optional<String> projectName = deepLink.firstPathPart();
        // A link with no path cannot name a project, so it is rejected before any bean is built.
        if (projectName.isEmpty()) throw new StringUtils.PatternConformanceException("Missing project field");

        // `testProjectName` either returns the accepted name or throws
        // `PatternConformanceException`, which propagates to the caller.
        String project = StringUtils.testProjectName(projectName.get());

        WorkstationApplicationBean applicationBean = new WorkstationApplicationBean(project);
        applicationBean.setGatewayInfo(new GatewayInfoBean(deepLink.gatewayAddress));
        applicationBean.setProject(project);
        applicationBean.setDisplayList(getDisplayList(deepLink));

        deepLink.queryValue("mode")
                .ifPresent(mode -> applicationBean.setLaunchMode(LaunchMode.parse(mode)));

        return Optional.of(applicationBean);
    }

    /**
     * Builds displays from the `display` query sequence, or falls back to a single display from
     * the second path segment when that sequence is empty.
     */
    static List<Display> getDisplayList(DeepLink deepLink) {
        List<Display> displays = deepLink.querySequence("display")
                .entrySet()
                .stream()
                .map(entry -> {
                    // A display entry with no value shows the root view.
                    String viewPath = Objects.requireNonNullElse(entry.getValue(), "/");
                    // Sequence keys are treated as 1-based and shifted to 0-based, with anything
                    // below 1 clamped to 0. For example, key 2 with value `main` gives Display(1,
                    // "/main").
                    return new Display(Math.max(0, entry.getKey() - 1), viewPath.startsWith("/") ? viewPath : "/" + viewPath);
                })
                .collect(Collectors.toList());

        // With no second path segment this becomes just "/", and it is used only when no display
        // parameters exist.
        String viewInPath = "/" + deepLink.pathPart(1).orElse("");

        if (displays.isEmpty()) {
            // The fallback list is immutable and its display is not marked primary.
            return List.of(new Display(0, viewInPath));
        }

        // Only the first display in stream order is flagged primary.
        displays.stream().findFirst().ifPresent(it -> it.setPrimary(true));
        return displays;
    }

    private DeepLinkUtil() {}
}
