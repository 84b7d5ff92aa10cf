/*
 * Turns a deep-link URI into a new VisionClientApplicationBean. The first path part becomes the
 * project name, which is checked by StringUtils.testProjectName and used for both bean names. The
 * link's gateway address becomes the gateway info, and optional query values set the window mode,
 * the screen index and the client tag overrides.
 */
package com.garvozo.ignition.launcher.client.utils;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.model.DeepLink;
import com.garvozo.ignition.launcher.common.utils.StringUtils;

import java.net.URI;
import java.util.Optional;

public final class DeepLinkUtil {

    public static Optional<VisionClientApplicationBean> parse(URI uri) throws StringUtils.PatternConformanceException {
        DeepLink deepLink = DeepLink.from(uri);

        Optional<String> projectName = deepLink.firstPathPart();
        // A link with no path part throws instead of returning empty, so the returned Optional is
        // never empty.
        if (projectName.isEmpty()) throw new StringUtils.PatternConformanceException("Missing project field");
        String project = StringUtils.testProjectName(projectName.get());

        VisionClientApplicationBean applicationBean = new VisionClientApplicationBean(
                project,
                project);

        applicationBean.setGatewayInfo(new GatewayInfoBean(deepLink.gatewayAddress));

        deepLink.queryValue("mode").ifPresent(applicationBean::setWindowMode);

        deepLink.queryValue("screen").ifPresent(index -> {
            try {
                // A non-numeric screen value is dropped without a message, leaving the bean's
                // screen unset by this link.
                applicationBean.setScreen(Integer.parseInt(index));
            } catch (NumberFormatException ignore) {
            }
        });

        // Each entry that queryMultiple returns for the tag. prefix is added as a client tag
        // override.
        deepLink.queryMultiple("tag.").forEach((applicationBean::addClientTagOverride));

        return Optional.of(applicationBean);
    }

    private DeepLinkUtil() {
    }



}
