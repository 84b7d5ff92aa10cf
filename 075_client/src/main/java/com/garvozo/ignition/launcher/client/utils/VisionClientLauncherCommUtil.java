/*
 * Fetches the Vision projects a gateway offers and downloads project images. getProjectInfo
 * normalizes the address, asks the gateway for its info, then chooses a protocol by launcher API
 * version. Below 5 it reads an XML project list parsed by VisionClientProjectsHandler; from 5 up
 * it reads a JSON launch-data set and converts each entry to an application bean. Address, SSL and
 * I/O problems are logged and give an empty set, while parse failures are logged and rethrown as a
 * RuntimeException.
 */
package com.garvozo.ignition.launcher.client.utils;

import com.google.gson.JsonParseException;
import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.model.VisionClientLaunchData;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.common.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Utility class for launcher communication with the corresponding gateway
 */
public final class VisionClientLauncherCommUtil {

    public static Set<VisionClientApplicationBean> getProjectInfo(String gatewayAddress, int timeoutSecs) {
        final String gateway;

        try {
            // Parsing the address and turning it back into a string normalizes it; a malformed
            // address returns an empty set without any network call.
            gateway = GatewayAddress.parse(gatewayAddress).toString();
        } catch (GatewayAddress.GatewayAddressFormatException gatewayAddressFormatException) {
            GatewayCommUtil.logger.errorf("Gateway Address '%s' is malformed", gatewayAddress);
            return Collections.emptySet();
        }

        try {
            GatewayInfoBean gatewayInfo = GatewayCommUtil.getGatewayInfo(gateway);
            // API versions below 5, for example 4, use the XML project list; version 5 and above
            // use the JSON launch endpoint.
            if (gatewayInfo.getLauncherApiVersion() < 5) {
                String response = GatewayCommUtil.getGatewayRawResponse(gateway, "/system/projectlist", timeoutSecs, "text/xml;charset=utf-8");

                // A null response gives an empty set rather than a parse error.
                if(response == null)
                    return Collections.emptySet();

                return new HashSet<>(
                        new XMLUtil<>(
                                new VisionClientProjectsHandler(gatewayInfo),
                                gatewayInfo).fromGatewayProjects(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))));

            } else {
                String response = GatewayCommUtil.getGatewayRawResponse(gateway, "/system/launchVision", timeoutSecs, "application/json;charset=utf-8");
                Set<VisionClientLaunchData> set = JsonUtils.fromJson(response, VisionClientLaunchData.SET_TYPE);
                if(set == null)
                    return Collections.emptySet();

                // An entry whose conversion throws PatternConformanceException becomes null and is
                // filtered out, so a bad entry drops only that one project.
                return set.stream().map(it -> {
                    try {
                        return it.toApplicationBean(gatewayInfo);
                    } catch (StringUtils.PatternConformanceException e) {
                        return null;
                    }
                }).filter(Objects::nonNull).collect(Collectors.toSet());
            }
        } catch (SSLException sslException) {
            GatewayCommUtil.logger.errorf(
                    "SSL Certificate for gateway %s was not found in keystore." +
                            "Import the certificate to allow communication", gateway);
        } catch (IOException ioException) {
            GatewayCommUtil.logger.warnf("Unable to retrieve project information from the gateway %s", gateway);
        } catch (JsonParseException | SAXException | ParserConfigurationException | StringUtils.PatternConformanceException exception) {
            GatewayCommUtil.logger.errorf("Unable to parse project information from the gateway %s", gateway);
            // Unlike I/O errors, parse errors reach the caller as an unchecked exception, and
            // retrieveFromGateway in this document does not catch it.
            throw new RuntimeException("Gateway Project info parse error", exception);
        }

        // Reached only after an SSL or I/O error has been logged.
        return Collections.emptySet();
    }

    public static void getImage(String path, String gatewayAddress, VisionClientApplicationBean bean) {
        // Skips empty paths and the literal text "null". After a successful download the path is
        // recorded on the bean; on IOException the bean's image path is left as it was.
        if (!"null".equals(path) && !"".equals(path)) {
            try { GatewayCommUtil.downloadImage(path, gatewayAddress, bean.getTimeout());

                bean.setImagePath(path);
            } catch (IOException ignore) {
                GatewayCommUtil.logger.debugf("Unable to download image at path %s", path);
            }
        }
    }

    private VisionClientLauncherCommUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

}
