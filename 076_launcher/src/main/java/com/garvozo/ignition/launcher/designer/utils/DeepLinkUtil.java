/*
 * Turns a deep-link URI into a designer application bean. The name comes from the link's host, the
 * gateway info from its gateway address, and the project name from the first path segment when
 * there is one.
 */
package com.garvozo.ignition.launcher.designer.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.model.DeepLink;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;

import java.net.URI;
import java.util.Optional;

public final class DeepLinkUtil {
    public static Optional<DesignerApplicationBean> parse(URI uri) {
        DeepLink deepLink = DeepLink.from(uri);
        DesignerApplicationBean applicationBean = new DesignerApplicationBean(deepLink.host);
        applicationBean.setGatewayInfo(new GatewayInfoBean(deepLink.gatewayAddress));
        deepLink.firstPathPart().ifPresent(applicationBean::setProjectName);
        // The result is always present. A link with no path leaves the project name unset.
        return Optional.of(applicationBean);
    }

    private DeepLinkUtil() {
    }
}
