/*
 * Reads two kinds of XML with SAX parsers that refuse DOCTYPE declarations and external entities.
 * The static convertToBean path streams a launch file through LaunchPropsHandler, which copies
 * recognised element text into a GlobalLaunchConfigBean. The instance path passes a gateway's
 * project list to the supplied ApplicationHandler and then stamps every config it returns with the
 * gateway info given to the constructor.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtil<T extends BaseApplicationConfig> {

    /**
     * Parser features applied to every parser: DOCTYPE declarations are rejected, and external
     * DTDs and general or parameter entities are never loaded.
     */
    private static final Map<String, Boolean> FEATURES = Map.of(
            "http://apache.org/xml/features/disallow-doctype-decl", true,
            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false,
            "http://xml.org/sax/features/external-general-entities", false,
            "http://xml.org/sax/features/external-parameter-entities", false);

    private final GatewayInfoBean gatewayInfoBean;

    private final ApplicationHandler<T> projectHandler;

    public XMLUtil(ApplicationHandler<T> projectHandler, GatewayInfoBean gatewayInfo) {
        this.projectHandler = projectHandler;
        gatewayInfoBean = gatewayInfo;
    }

    /**
     * A file that does not exist fails before any parsing starts. Any parse or mapping failure is
     * rethrown as an IOException naming the file, and the stream is closed in either case.
     */
    public static GlobalLaunchConfigBean convertToBean(File xmlFile, GlobalLaunchConfigBean configBean) throws IOException {
        if (!xmlFile.exists()) throw new IOException("Unable to find the xml launch file: " + xmlFile.getAbsolutePath());

        try (FileInputStream fis = new FileInputStream(xmlFile)) {
            try {
                // Null handler and gateway info are enough here because fromXml uses neither
                // field.
                return new XMLUtil<>(null, null).fromXml(fis, configBean);
            } catch (Exception e) {
                throw new IOException("Unable to parse the xml launch file: " + xmlFile.getAbsolutePath());
            }
        }
    }

    GlobalLaunchConfigBean fromXml(InputStream fis, GlobalLaunchConfigBean configBean) throws Exception {
        LaunchPropsHandler handler = new LaunchPropsHandler(configBean);
        createSafeParser().parse(fis, handler);
        return handler.getPopulatedConfig();
    }

    /**
     * The handler collects configs while parsing, so the gateway info can only be attached after
     * parse returns.
     */
    public List<T> fromGatewayProjects(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        createSafeParser().parse(is, projectHandler);
        List<T> apps = projectHandler.getApplicationConfigs();
        apps.forEach(app -> app.setGatewayInfo(gatewayInfoBean));
        return apps;
    }

    /**
     * Driven by SAX callbacks: characters stores the trimmed text of the current element, and
     * endElement hands that text on according to the tag name and the two mode flags.
     */
    private static class LaunchPropsHandler extends DefaultHandler {

        private String currentField;

        private final GlobalLaunchConfigBean config;

        private boolean clientOverrideMode = false;
        private boolean otherArgsMode = false;

        private final Map<String, Consumer<String>> mapping;

        LaunchPropsHandler(GlobalLaunchConfigBean globalLaunchConfigBean) {
            this.mapping = new HashMap<>();
            config = globalLaunchConfigBean;

            // A later gateway.backup.addr entry adds to the gateway created here, so it needs
            // gateway.addr to have appeared earlier in the document.
            mapping.put("gateway.addr", val -> config.setFirstStartGateway(new GatewayInfoBean(GatewayAddress.parseLegacy(val, false).toString())));
            mapping.put("gateway.backup.addr", val -> {
                if (!"".equals(val))
                    config.getFirstStartGateway().addRedundantBackup(GatewayAddress.parseLegacy(val, false).toString());
            });

            mapping.put("multicast.addr", config::setMulticastAddress);
            mapping.put("multicast.receive.port", val -> config.setMulticastReceivePort(Integer.parseInt(val)));
            mapping.put("logger", val -> config.setLoggerLevel(LaunchLogger.Level.valueOf(val)));
        }

        GlobalLaunchConfigBean getPopulatedConfig() {
            return config;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("client.override".equals(qName)) {
                clientOverrideMode = true;
            } else if ("other-args".equals(qName)) {
                otherArgsMode = true;
            }
        }

        /**
         * The third argument is a character count, not an end index, and each call replaces the
         * stored text instead of adding to it.
         */
        @Override
        public void characters(char[] ch, int start, int end) {
            currentField = new String(ch, start, end);
            currentField = currentField.trim();
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("client.override".equals(qName)) {
                clientOverrideMode = false;
            } else if ("other-args".equals(qName)) {
                otherArgsMode = false;
            } else if (clientOverrideMode) {
                processClientSetting(qName);
            } else if (otherArgsMode) {
                processClientTagOverrides();
            } else {
                mapping.getOrDefault(qName, this::ignoreField).accept(currentField);
            }
        }

        private void processClientSetting(String qName) {
            if ("init-heap".equals(qName)) {
                config.getClientDefaults().setInitHeap(currentField);
            } else if ("max-heap".equals(qName)) {
                config.getClientDefaults().setMaxHeap(currentField);
            } else if ("sun.java2d.d3d".equals(qName) && !currentField.isEmpty()) {
                config.getClientDefaults().addJvmArgument("sun.java2d.d3d=" + currentField);
            } else if ("sun.java2d.noddraw".equals(qName) && !currentField.isEmpty()) {
                config.getClientDefaults().addJvmArgument("sun.java2d.noddraw=" + currentField);
            } else if ("jvm-args".equals(qName)) {
                processJvmArgs();
            }
        }

        private void processJvmArgs() {
            // Example: "-Xmx1g,,-Dfoo=1" splits into "-Xmx1g", "" and "-Dfoo=1", and the empty
            // piece is skipped. These arguments go to the global config, not to the client
            // defaults.
            if (currentField.contains(",")) {
                Arrays.stream(currentField.split(",")).forEach(arg -> {
                    if (!"".equals(arg)) config.addJvmArgument(arg);
                });
            } else if (!"".equals(currentField)) {
                config.addJvmArgument(currentField);
            }
        }

        private void processClientTagOverrides() {
            if (currentField.startsWith("-Djavaws.launchparams=")) {   // legacy "blanket" configuration
                // Example: "-Djavaws.launchparams=a;b" adds the tags "a" and "b", each with an
                // empty value.
                String[] tags = currentField.substring(currentField.indexOf('=') + 1).split(";");
                Arrays.stream(tags).forEach(clientTag -> config.getClientDefaults().addClientTagOverride(clientTag, ""));
            } else if (currentField.startsWith("-Djavaws.launchparam.") && currentField.contains("=")) {
                // The limit of -1 keeps a trailing empty value, so "-Djavaws.launchparam.tag="
                // gives the key "tag" and the value "". The contains check above makes sure index
                // 1 exists.
                String[] tag = currentField.substring("-Djavaws.launchparam.".length()).split("=", -1);
                config.getClientDefaults().addClientTagOverride(tag[0], tag[1]);
            }
        }

        private void ignoreField(Object ignored) {
            // ignored
        }
    }

    /**
     * Builds a new factory on each call. A feature the parser implementation does not support
     * makes setFeature throw, so no parser is returned.
     */
    public static SAXParser createSafeParser() throws ParserConfigurationException, SAXException {
        final var factory = SAXParserFactory.newInstance();

        for (var feature : FEATURES.entrySet()) {
            factory.setFeature(feature.getKey(), feature.getValue());
        }

        return factory.newSAXParser();
    }
}
