/*
 * Fetches a gateway's designer launch settings as a bean. It normalises the address, reads the
 * gateway info, then picks an endpoint by launcher API version. Below version 5 it parses the XML
 * project list with DesignerHandler and takes the first bean; from version 5 it converts the JSON
 * launchDesigner response. It returns null for a malformed address, SSL or I/O failures, or an
 * empty project list. Parse failures are rethrown unchecked.
 */
package com.garvozo.ignition.launcher.designer.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.common.utils.XMLUtil;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.model.DesignerLaunchData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class DesignerLauncherCommUtil {

    public static DesignerApplicationBean getDesignerInfo(String gatewayAddress, int timeoutSecs) {

        String gateway;

        try {
            // Parsing and re-rendering normalises the address. A malformed address returns null
            // before any request is made.
            gateway = GatewayAddress.parse(gatewayAddress).toString();
        } catch (GatewayAddress.GatewayAddressFormatException e) {
            GatewayCommUtil.logger.errorf("Gateway Address '%s' is malformed", gatewayAddress);
            return null;
        }

        try {
            GatewayInfoBean gatewayInfo = GatewayCommUtil.getGatewayInfo(gateway);

            // For example, API version 4 reads /system/projectlist as XML, while version 5 reads
            // /system/launchDesigner as JSON.
            if (gatewayInfo.getLauncherApiVersion() < 5) {
                String response = GatewayCommUtil.getGatewayRawResponse(gateway,
                    "/system/projectlist",
                    timeoutSecs,
                    "text/xml;charset=utf-8");

                // get(0) on an empty list throws IndexOutOfBoundsException, which is caught below
                // and ends in null.
                return new XMLUtil<>(new DesignerHandler(gatewayInfo), gatewayInfo)
                    .fromGatewayProjects(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))).get(0);

            } else {
                String response = GatewayCommUtil.getGatewayRawResponse(
                        gateway,
                        "/system/launchDesigner",
                        timeoutSecs,
                        "application/json;charset=utf-8");
                DesignerLaunchData details = (DesignerLaunchData) JsonUtils.fromJson(response, DesignerLaunchData.class);
                // A null JSON result gives null rather than a partial bean.
                return details == null ? null : details.toDesignerApplicationBean(gatewayInfo);
            }

        } catch (SSLException e) {
            GatewayCommUtil.logger.errorf("SSL Certificate for gateway %s was not found in keystore."
                + "Import the certificate to allow communication", gateway);
        } catch (IndexOutOfBoundsException | IOException e) {
            GatewayCommUtil.logger.warnf("Unable to retrieve project information from the gateway %s", gateway);
        } catch (SAXException | ParserConfigurationException | StringUtils.PatternConformanceException e) {
            GatewayCommUtil.logger.errorf("Unable to parse project information from the gateway %s", gateway);
            // Unlike network failures, parse failures escape as a RuntimeException, so callers
            // such as verifyThenLaunch and the config refresh supplier receive the exception
            // instead of null.
            throw new RuntimeException("Gateway Project info parse error", e);
        }
        return null;
    }

    private DesignerLauncherCommUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
