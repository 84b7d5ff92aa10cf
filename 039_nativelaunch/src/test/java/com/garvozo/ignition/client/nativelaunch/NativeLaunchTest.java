/*
 * Checks that the launch config survives a round trip through launch.xml, and that gateway
 * requests work against a local HTTP server. The first test saves with ClientLauncherUtil and
 * reads back with its loader. The second parses the saved file with LaunchPropsHandler directly,
 * to check text that holds an ampersand. The third starts a JDK HttpServer with three canned
 * endpoints and drives GatewayCommUtil against it.
 */
package com.garvozo.ignition.client.nativelaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.client.nativelaunch.config.GatewayInfoBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchPropsHandler;
import com.garvozo.ignition.client.nativelaunch.config.ProjectsConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.TabBean;
import com.garvozo.ignition.client.nativelaunch.error.HttpResponseException;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;
import com.garvozo.ignition.client.nativelaunch.util.GatewayCommUtil;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import javax.xml.parsers.SAXParserFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeLaunchTest {

    @Test
    void launchConfigIsSavedAndReadBack(@TempDir Path dir) {
        LaunchConfigBean config = new LaunchConfigBean();
        config.setDataFolder(dir.toString());
        config.setGatewayAddr("localhost:8088", false);
        config.setGatewayBackupAddr("backup:8088", false);
        config.setMulticastAddr("231.1.1.1");
        config.setMulticastReceivePort("4446");
        config.setTimeoutSecs(30, false);
        config.setRetries(-1, false);
        config.setScreenIndex(0, false);
        config.setWindowMode(ClientLauncher.WINDOW, false);
        TabBean tab = new TabBean();
        tab.setName("Alarms");
        tab.setClassName("com.example.AlarmTab");
        config.getExtraTabs().add(tab);

        // The save has to land in launch.xml under the data folder, because that is the file the
        // next line reads back.
        ClientLauncherUtil.saveLaunchConfig(config);
        LaunchConfigBean read = ClientLauncherUtil.loadLaunchConfig(new File(dir.toFile(), "launch.xml"));

        assertEquals("localhost:8088", read.getGatewayAddr());
        assertEquals("backup:8088", read.getGatewayBackupAddr());
        assertEquals(30, read.getTimeoutSecs());
        assertEquals(1, read.getExtraTabs().size());
        assertEquals("com.example.AlarmTab", read.getExtraTabs().get(0).getClassName());
    }

    @Test
    void tabNameAndArgumentWithAmpersandAreSavedAndReadBack(@TempDir Path dir) throws Exception {
        LaunchConfigBean config = new LaunchConfigBean();
        config.setDataFolder(dir.toString());
        config.setGatewayAddr("localhost:8088", false);
        config.setMulticastAddr("231.1.1.1");
        config.setMulticastReceivePort("4446");
        config.setTimeoutSecs(30, false);
        config.setRetries(-1, false);
        config.setScreenIndex(0, false);
        config.setWindowMode(ClientLauncher.WINDOW, false);
        TabBean tab = new TabBean();
        tab.setName("Alarms & Events");
        tab.setClassName("com.example.AlarmTab");
        config.getExtraTabs().add(tab);
        config.appendOtherArg("-Dsite=North & South", false);

        ClientLauncherUtil.saveLaunchConfig(config);
        LaunchPropsHandler handler = new LaunchPropsHandler();
        // The file is parsed with a plain SAX parser and LaunchPropsHandler rather than the
        // loader, so the check is on the XML as written. Each '&' must be escaped on save and
        // restored on parse, or the parse fails or the text comes back altered.
        SAXParserFactory.newInstance().newSAXParser().parse(new File(dir.toFile(), "launch.xml"), handler);
        LaunchConfigBean read = handler.getPopulatedConfig();

        assertEquals("Alarms & Events", read.getExtraTabs().get(0).getName());
        // The appended argument must come back as a single entry, with its spaces and ampersand
        // intact.
        assertEquals(List.of("-Dsite=North & South"), read.getSavedOtherArgs());
    }

    @Test
    void gatewayIsPingedAndItsProjectsListed() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from the server
        // address below. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The body uses gwinfo's "Field=value;" form. RedundantBackupAddresses is empty, so
        // splitting it yields one empty string, which parseGatewayInfo skips; that is why zero
        // backups are expected.
        server.createContext("/system/gwinfo", ex -> reply(ex, 200,
            "ContextStatus=RUNNING;PlatformName=plant-gw;Version=8.3.0;PlatformEdition=standard;AllowDesignerSSO=true;"
                + "RedundancyStatus=Independent;RedundantNodeActiveStatus=Active;RedundantBackupAddresses=;OS=Linux;"));
        // The list has a designer entry and a single client named Plant. Only the client is
        // expected among the client configs, with its max-heap of 1g.
        server.createContext("/system/projectlist", ex -> reply(ex, 200,
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><designer><title>Designer</title></designer>"
                + "<client name=\"Plant\"><title>Plant Overview</title><max-heap>1g</max-heap></client></config>"));
        // A 503 makes getGatewayConnection throw before any body is read, so the test can check
        // that the status reaches the exception.
        server.createContext("/system/launchclient-info", ex -> reply(ex, 503, "busy"));
        server.start();
        try {
            String addr = "localhost:" + server.getAddress().getPort();
            // The address has no scheme, so getGatewayRawResponse requests it over http.
            GatewayInfoBean info = GatewayCommUtil.pingGateway(addr, 5);
            assertEquals("RUNNING", info.getContextStatus());
            assertEquals("plant-gw", info.getPlatformName());
            assertEquals("Active", info.getRedundantNodeActiveStatus());
            assertEquals(0, info.getRedundantBackups().size());

            ProjectsConfigBean projects = GatewayCommUtil.getProjects(new LaunchConfigBean(), addr, 5);
            assertEquals(1, projects.getClientConfigs().size());
            assertEquals("Plant", projects.getClientConfigs().get(0).getProjectName());
            assertEquals("1g", projects.getClientConfigs().get(0).getMaxHeapSize());

            HttpResponseException e = assertThrows(HttpResponseException.class,
                () -> GatewayCommUtil.getGatewayRawResponse(addr, "/system/launchclient-info", 5, null));
            assertEquals(503, e.getResponseCode());
        } finally {
            // This runs in finally so the server stops even when an assertion fails. A delay of 0
            // does not wait for open exchanges.
            server.stop(0);
        }
    }

    /**
     * The content length is sent with the headers and must equal the byte count written after
     * them. Closing the exchange completes the response.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
