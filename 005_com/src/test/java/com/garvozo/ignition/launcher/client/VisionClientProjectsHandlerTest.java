/*
 * Checks that the gateway's project list XML, parsed by XMLUtil with a VisionClientProjectsHandler
 * bound to one gateway, yields one client application per client element. The XML string is given
 * to the parser as a UTF-8 byte stream.
 */
package com.garvozo.ignition.launcher.client;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.utils.VisionClientProjectsHandler;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Vision client projects list as the gateway's project list servlet writes it.
 */
class VisionClientProjectsHandlerTest {

    @Test
    void direct3dSettingOfAProjectIsRead() throws Exception {
        String xml = "<projects><client name=\"Plant\"><title>Plant</title>"
                + "<sun.java2d.d3d>true</sun.java2d.d3d></client></projects>";
        GatewayInfoBean gateway = new GatewayInfoBean("http://gateway.example:8088");

        List<VisionClientApplicationBean> projects = new XMLUtil<>(new VisionClientProjectsHandler(gateway), gateway)
                .fromGatewayProjects(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // One client element in the input gives exactly one application bean.
        assertEquals(1, projects.size());
        // The element text true comes back as Boolean.TRUE, a typed value rather than a string.
        assertEquals(Boolean.TRUE, projects.get(0).getSunJava2dD3d());
    }
}
