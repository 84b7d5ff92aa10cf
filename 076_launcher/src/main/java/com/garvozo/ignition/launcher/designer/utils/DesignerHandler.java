/*
 * SAX handler that turns a gateway's XML project list into designer beans. A designer start tag
 * switches into project mode and binds field setters to the current bean. Each closing child tag
 * in that mode passes the last trimmed text to its setter. The closing designer tag attaches the
 * gateway info and adds the bean to the result list.
 */
package com.garvozo.ignition.launcher.designer.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.ApplicationHandler;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.xml.sax.Attributes;

public class DesignerHandler extends ApplicationHandler<DesignerApplicationBean> {

    /**
     * Created once in the constructor and never replaced, so each designer element fills and adds
     * this same instance. Two elements give a list holding one object twice.
     */
    private DesignerApplicationBean currentProject;
    /**
     * Text from the latest characters call, trimmed. It is reset to "" after each field is
     * consumed.
     */
    private String currentField;
    private GatewayInfoBean gatewayInfoBean;
    private LaunchLogger logger = LaunchLogger.newBuilder().build(DesignerHandler.class);
    /**
     * Outside project mode, closing tags are ignored apart from designer itself.
     */
    private boolean projectMode = false;
    private Map<String, Consumer<String>> mapping;
    private List<DesignerApplicationBean> beans = new ArrayList<>();

    public DesignerHandler(GatewayInfoBean bean) {
        gatewayInfoBean = bean;
        currentProject = new DesignerApplicationBean(bean.getPlatformName());
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("designer".equalsIgnoreCase(qName)) {
            projectMode = true; // mode to parse fields
            mapping = getMappings(currentProject);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        logger.tracef("parsing field %s: value=%s", qName, currentField);
        if ("designer".equalsIgnoreCase(qName)) {
            currentProject.setGatewayInfo(gatewayInfoBean);
            beans.add(currentProject);
            projectMode = false;
        } else if (projectMode) {
            // Tags with no mapping go to ignoreField, so unknown elements are skipped rather than
            // rejected.
            mapping.getOrDefault(qName, this::ignoreField).accept(currentField);
            currentField = "";
        }
    }

    @Override
    public void characters(char[] ch, int start, int end) {
        // Each call replaces the previous text rather than appending to it.
        currentField = new String(ch, start, end);
        currentField = currentField.trim();
    }

    private Map<String, Consumer<String>> getMappings(DesignerApplicationBean currentProject) {
        Map<String, Consumer<String>> map = new HashMap<>();
        map.put("init-heap", currentProject::setInitHeap);
        map.put("max-heap", currentProject::setMaxHeap);
        // Boolean.valueOf yields true only for "true" in any case; any other text, including "",
        // gives false.
        map.put("sun.java2d.d3d", val -> currentProject.setSunJava2dD3d(Boolean.valueOf(val)));
        return map;
    }

    @Override
    public List<DesignerApplicationBean> getApplicationConfigs() {
        return beans;
    }
}
