/*
 * Builds Vision application beans from a gateway's XML project list as a SAX handler. Each client
 * element starts a new bean named by its first attribute, with a new map from tag names to
 * setters. Text is collected in currentField, and each closing child tag inside a client passes
 * the trimmed text to its setter, while unknown tags go to ignoreField. Closing the client tag
 * attaches the gateway info and appends the bean to the list that getApplicationConfigs returns.
 */
package com.garvozo.ignition.launcher.client.utils;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.ApplicationHandler;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.xml.sax.Attributes;

public class VisionClientProjectsHandler extends ApplicationHandler<VisionClientApplicationBean> {

    LaunchLogger logger = LaunchLogger.newBuilder().build(VisionClientProjectsHandler.class);

    private VisionClientApplicationBean currentProject;
    private final StringBuilder currentField = new StringBuilder();
    private final GatewayInfoBean gatewayInfoBean;

    /**
     * True between a client start tag and its end tag; closing child tags outside a client are not
     * applied.
     */
    private boolean projectMode = false;

    private Map<String, Consumer<String>> mapping;

    private final List<VisionClientApplicationBean> beans = new ArrayList<>();

    public VisionClientProjectsHandler(GatewayInfoBean bean) {
        this.gatewayInfoBean = bean;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if( "client".equalsIgnoreCase(qName) ) {
            // The name comes from the first attribute by position, not by attribute name.
            String name = attributes.getValue(0);
            currentProject = new VisionClientApplicationBean(name, name);
            projectMode = true;
            mapping = getMappings(currentProject);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        logger.tracef("parsing field %s: value=%s", qName, currentField);
        if( "client".equalsIgnoreCase(qName)) {
            currentProject.setGatewayInfo(gatewayInfoBean);
            beans.add(currentProject);
            projectMode = false;
        } else if( projectMode ) {
            mapping.getOrDefault(qName,this::ignoreField)
                    .accept(currentField.toString().trim());
            // The buffer is cleared after each applied field so the next child field starts empty.
            currentField.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int end) {
        currentField.append(ch, start, end);
    }

    /**
     * Builds the mapping of xml tags to project info hooks
     */
    private Map<String, Consumer<String>> getMappings(VisionClientApplicationBean currentProject) {
        Map<String, Consumer<String>> map = new HashMap<>();

        map.put("init-heap", currentProject::setInitHeap);
        // parseBoolean returns false for any text other than true, ignoring case.
        map.put("hidden", val -> currentProject.setHidden(Boolean.parseBoolean(val)));
        map.put("max-heap", currentProject::setMaxHeap);
        map.put("sun.java2d.d3d", val -> currentProject.setSunJava2dD3d(Boolean.parseBoolean(val)));
        // A non-numeric screen value makes parseInt throw NumberFormatException out of the
        // handler.
        map.put("screen", val -> currentProject.setScreen(Integer.parseInt(val)));

        // The image download runs during parsing, on the parser's thread.
        map.put("imagepath", val -> getImage(val, currentProject));
        map.put("title", currentProject::setName);

        // The description is set only when the text is neither empty nor the literal "null".
        map.put("descr", val -> cleanValue(val, currentProject::setDescription));

        map.put("default-launchmode", currentProject::setWindowMode);

        return map;
    }

    private void getImage(String path, VisionClientApplicationBean bean) {
        if (!"null".equals(path) && !"".equals(path)) {
            // A fixed timeout value of 30 is passed here, whereas the JSON path's getImage passes
            // the bean's own timeout.
            try { GatewayCommUtil.downloadImage(path, gatewayInfoBean.getGatewayAddress(), 30);
                    bean.setImagePath(path);
            } catch (IOException ignore) {
                logger.infof("Unable to download image at path %s", path);
            }
        }
    }

    private void cleanValue(String val, Consumer<String> consumer) {
        if (!"null".equals(val) && !"".equals(val)) {
            consumer.accept(val);
        }
    }

    @Override
    public List<VisionClientApplicationBean> getApplicationConfigs() {
        // Returns the handler's own list, not a copy.
        return beans;
    }
}
