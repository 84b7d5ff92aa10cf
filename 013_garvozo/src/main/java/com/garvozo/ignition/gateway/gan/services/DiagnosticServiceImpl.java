/*
 * Answers crawl requests by describing this gateway's connections as JSON and asking each running
 * neighbour to do the same, which repeats across the network. crawlGateways checks the crawler
 * setting first. crawlGatewaysInternal then lists the local connections, copies the visited list
 * into a CrawlerInfo, and for each unvisited connection runs or reuses a remote crawlGateways
 * call. processServiceResult attaches each remote answer under its local entry and adds every
 * connection ID in it to the visited list, so later calls skip those gateways.
 */
package com.garvozo.ignition.gateway.gan.services;

import com.codahale.metrics.Counter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.WSChannelManager;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public class DiagnosticServiceImpl implements DiagnosticService, SecuredEntityImplementation<DiagnosticSecurityConfigValues, Void> {
    private final GatewayContext context;
    private final LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Services.DiagnosticService");

    private final Gson gson = new Gson();

    /**
     * Maps a connection ID to the parsed remote crawl answer. A cached answer reflects the visited
     * list that was in effect when it was stored.
     */
    private final Cache<String, JsonObject> crawledRoutes;

    public DiagnosticServiceImpl(GatewayContext context) {
        this.context = context;
        // Entries expire ten minutes after they are written, however often they are read.
        crawledRoutes = CacheBuilder.newBuilder()
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build();
    }

    @Override
    public String crawlGateways(List<String> visitedGateways, boolean ignoreCache) {
        try {
            // Runs before any crawling, so a gateway with the setting off never queries its
            // neighbours.
            getClassSecurityConfig().checkCrawlerAllowed();
        } catch (SecurityException e) {
            logger.warn(e.getMessage());
            // The refusal is returned as {"error": message} rather than thrown, so a calling
            // gateway still parses a JSON object and processServiceResult takes its "error"
            // branch.
            JsonObject errJson = new JsonObject();
            errJson.addProperty("error", e.getMessage());
            return gson.toJson(errJson);
        }

        JsonObject json = crawlGatewaysInternal(visitedGateways, ignoreCache);

        return gson.toJson(json);
    }

    /**
     * Adds this gateway's own "name|uuid" ID to the caller's list in place, then describes each
     * available connection. If the UUID cannot be read, it returns an empty array and leaves the
     * list untouched.
     */
    public JsonArray getLocallyConnectedGateways(List<String> visitedGateways, boolean crawler) {
        Collection<ConnectionWatcher> watchers = context.getGatewayNetworkManager().getAvailableConnections();

        String localUuid = null;
        try {
            localUuid = WSChannelManager.getLocalGanUuid();
        } catch (Exception e) {
            logger.error("Local UUID cannot be retrieved, connected gateways cannot be determined", e);
            return new JsonArray();
        }

        String localName = context.getGatewayNetworkManager().getServerAddress().toDescriptiveString();
        // Uses the same "name|id" layout that getDiagramConnectionId gives remote connections.
        String localConnectionId = String.format("%s|%s", localName, localUuid);
        visitedGateways.add(localConnectionId);

        return processLocalConnections(crawler, watchers, visitedGateways);
    }

    /**
     * Returns {"connections": [...]} with one entry per local connection; each entry's own
     * "connections" array is filled from the remote crawl of that connection. The caller's
     * visitedGateways gains the local ID along the way.
     */
    public JsonObject crawlGatewaysInternal(List<String> visitedGateways, boolean ignoreCache) {
        logger.debugf("Starting gateway network crawler: visitedGateways=%s", visitedGateways);

        JsonObject json = new JsonObject();

        JsonArray gateways = getLocallyConnectedGateways(visitedGateways, true);
        json.add("connections", gateways);

        // Maps each entry's connection ID to its position in gateways, so that a remote answer can
        // later be attached to the entry it came from.
        Map<String, Integer> connectionIdIndexes = new HashMap<>();
        for (int i = 0; i < gateways.size(); i++) {
            JsonObject gw = (JsonObject) gateways.get(i);
            if (gw.has("connectionId")) {
                connectionIdIndexes.put(gw.get("connectionId").getAsString(), i);
            }
        }

        // A copy taken after the local ID was added. This copy grows as remote answers arrive,
        // while visitedGateways does not.
        List<String> crawlerVisited = new ArrayList<>();
        crawlerVisited.addAll(visitedGateways);

        ServiceManager sm = context.getGatewayNetworkManager().getServiceManager();
        Collection<ConnectionWatcher> watchers = context.getGatewayNetworkManager().getAvailableConnections();

        // Shared by every pass of the loop; processServiceResult mutates its visited list and its
        // gateways array, which is the array already placed in json.
        CrawlerInfo crawlerInfo = new CrawlerInfo(crawlerVisited, connectionIdIndexes, gateways, ignoreCache);

        for (ConnectionWatcher cw : watchers) {
            ServerId serverId = cw.getRemoteServerAddress();
            // Without a remote address, no connection ID can be built, so the connection is not
            // crawled, although processLocalConnections still lists it.
            if (serverId == null) {
                continue;
            }

            String connectionId = getDiagramConnectionId(cw, serverId);
            // The list grows during this loop, so a connection already reported in an earlier
            // remote answer is skipped.
            if (!crawlerVisited.contains(connectionId)) {
                JsonObject connJson = null;
                if (ignoreCache) {
                    connJson = runServiceCall(sm, crawlerInfo, cw);
                } else {
                    // Use the cached crawl result for this connection if available, otherwise run the service
                    // call and cache its result

                    try {
                        // Guava runs the loader only on a miss and stores its result under
                        // connectionId. A checked exception thrown by the loader reaches the
                        // caller wrapped in ExecutionException.
                        connJson = crawledRoutes.get(connectionId, () -> {
                            logger.tracef("Crawl information for connection '%s' was not in cache, will run crawler service call now.", connectionId);

                            JsonObject result = runServiceCall(sm, crawlerInfo, cw);

                            // A Guava cache cannot hold null, so a failed call is turned into an
                            // exception; nothing is stored, and the next crawl tries again.
                            if (result == null) {
                                throw new ExecutionException(new Throwable("Null JSON returned from service call"));
                            }

                            return result;
                        });
                    } catch (ExecutionException e) {
                        // The failure is only logged; connJson stays null and this connection gets
                        // no children.
                        logger.debug(String.format("ExecutionException thrown when retrieving crawl JSON for connection '%s': %s", connectionId, e));
                    }
                }

                if (connJson != null) {
                    // Check if the service result is useful
                    processServiceResult(connectionId, serverId, connJson, crawlerInfo);
                }
            } else {
                logger.debugf("Not running service call 'crawlGateways' against '%s' as it is in the already visited gateways list.", connectionId);
            }
        }

        if (logger.isTraceEnabled()) {
            logger.tracef("Final generated json: '%s'", json);
        }

        return json;
    }

    /**
     * Returns null if the address is missing, the connection is not Running, the remote side
     * offers no DiagnosticService, or the call or the parsing throws. Otherwise it returns the
     * remote answer as a JSON object. The current visited list is forwarded so the remote gateway
     * skips gateways that are already known.
     */
    private @Nullable JsonObject runServiceCall(ServiceManager sm, CrawlerInfo crawlerInfo, ConnectionWatcher cw) {
        ServerId serverId = cw.getRemoteServerAddress();
        if (serverId == null) {
            logger.debugf("Not running service call 'crawlGateways' against gateway as its remote server address is unavailable");
            return null;
        }

        String connectionId = getDiagramConnectionId(cw, serverId);
        logger.tracef("Crawl information for connection '%s' was not in cache, will run crawler service call now.", connectionId);

        JsonObject theJson = null;
        if (cw.getState() == ConnectionEvent.ConnectStatus.Running) {
            Service<DiagnosticService> svc = sm.getService(serverId, DiagnosticService.class);
            if (svc == null) {
                logger.debugf("DiagnosticService is not available on the other gateway, 'crawlGateways' function cannot be called");
                return null;
            }

            try {
                logger.debugf("Running service call 'crawlGateways' against '%s'", connectionId);
                String jsonText = svc.get().crawlGateways(crawlerInfo.crawlerVisited, crawlerInfo.ignoreCache);

                if (logger.isTraceEnabled()) {
                    logger.trace("Service call result=" + jsonText);
                }

                // getAsJsonObject throws if the reply is not a JSON object; the catch below turns
                // that into a logged null.
                theJson = JsonParser.parseString(jsonText).getAsJsonObject();
            } catch (Exception e) {
                logger.error(String.format("Could not query '%s' for remote connections", cw.getRemoteServerAddress().toDescriptiveString()), e);
            }
        } else {
            logger.debugf("Not running service call 'crawlGateways' against '%s' as its service is not in a running state", connectionId);
        }

        return theJson;
    }

    /**
     * Handles three answer shapes: a crawl result with "connections", an {"error": ...} reply from
     * a gateway that refuses to crawl, and anything else, which is only logged.
     */
    private void processServiceResult(String connectionId, ServerId serverId, JsonObject connJson, CrawlerInfo crawlerInfo) {

        if (connJson.has("connections")) {
            JsonArray crawledConns = (JsonArray)connJson.get("connections");

            List<String> visited = new ArrayList<>();
            for (int i = 0; i < crawledConns.size(); i++) {
                JsonObject crawled = crawledConns.get(i).getAsJsonObject();
                getCrawledPath(crawled, visited);
            }

            crawlerInfo.crawlerVisited.addAll(visited);

            logger.debugf("Crawled list updated to %s", crawlerInfo.crawlerVisited);

            // Only connections that appear in the local list have an entry to extend. That entry
            // lives in the array returned as the result, so appending here changes the returned
            // JSON.
            if (crawlerInfo.connectionIdIndexes.containsKey(connectionId)) {
                int index = crawlerInfo.connectionIdIndexes.get(connectionId);
                JsonObject locallyConnected = crawlerInfo.localGateways.get(index).getAsJsonObject();
                // In crawler mode, each such entry was created with an empty "connections" array,
                // so the remote gateway's connections become its children.
                locallyConnected.get("connections").getAsJsonArray().addAll(
                        connJson.getAsJsonArray("connections")
                );
            }
        } else if (connJson.has("error")) {
            String errMsg = connJson.get("error").getAsString();
            logger.debugf("Gateway network service call returned error for server '%s': '%s'", serverId.toDescriptiveString(), errMsg);
        } else {
            logger.debugf("Gateway network service call result did not return useful JSON data" +
                    "for call to server '%s;. Call result:'%s'", serverId.toDescriptiveString(), connJson.toString());
        }
    }

    /**
     * Builds one JSON entry per connection in two passes. The first pass collects the
     * unspecified-role twin of every redundant server. The second describes each connection and,
     * outside crawler mode, lists its routed servers except those twins. Connections whose ID has
     * already been visited are left out.
     */
    private JsonArray processLocalConnections(boolean crawler, Collection<ConnectionWatcher> watchers, List<String> visitedGateways) {
        JsonArray gateways = new JsonArray();

        // Process virtual connections
        // For each connection with a redundant role, mark the node with the same name and no
        // redundant role as virtual, so that routed servers matching it are not shown twice.

        Set<ServerId> virtualConnections = new HashSet<>();
        for (ConnectionWatcher cw : watchers) {
            ServerId serverId = cw.getRemoteServerAddress();
            if ((serverId == null) || (serverId.getRole().isRedundant() == false)) {
                continue;
            }

            // For a redundant server named "X", this adds X with role Unspecified; processProxies
            // then drops a routed server equal to that ID, so the same system is not listed twice.
            virtualConnections.add(
                new ServerId(serverId.getServerName(), ServerId.Role.Unspecified)
            );
        }


        // Now process connections normally.
        for (ConnectionWatcher cw : watchers) {
            ServerId cwServerId = cw.getRemoteServerAddress();
            JsonObject conn = new JsonObject();

            String networkAddr = cw.getRemoteNetworkAddress().orElse("N/A");
            networkAddr = networkAddr.replace("/system", "")
                    .replace("http://", "")
                    .replace("https://", "");
            conn.addProperty("networkAddress", networkAddr);

            // Without a server address, the network address serves as the ID and the other fields
            // get placeholders. The entry is added before the visited check and without a
            // "connections" array.
            if (cwServerId == null) {
                conn.addProperty("connectionId", networkAddr);
                conn.addProperty("systemName", "N/A");
                conn.addProperty("redundantRole", "N/A");
                conn.addProperty("connectionStatus", cw.getState().toString());
                conn.addProperty("pingTime", -1);

                gateways.add(conn);
                continue;
            }

            String connectionId = getDiagramConnectionId(cw, cwServerId);
            if (visitedGateways.contains(connectionId)) {
                continue;
            }
            conn.addProperty("direction", cw.getDirection().toString());

            conn.addProperty("connectionStatus", cw.getState().toString());
            String useSsl = cw.getConnectionProperty("webserver.use.ssl");
            conn.addProperty("ssl", Boolean.parseBoolean(useSsl));

            // Reads the counter "gateway-network.faults.<connection id>". Dropwizard's counter
            // call creates it at zero if it does not exist yet.
            String counterMetric = String.format("gateway-network.faults.%s", cw.getId().id);
            Counter faultCounter = context.getMetricRegistry().counter(counterMetric);
            conn.addProperty("faultCount", faultCounter.getCount());

            // -1 means no ping is known: the connection is not Running, or no ping time is
            // available.
            long pingTime = (ConnectionEvent.ConnectStatus.Running == cw.getState()) ?
                    cw.getPingTime().orElse(-1L) : -1;
            conn.addProperty("pingTime", pingTime);
            // The rates are added only when present, so consumers must treat these keys as
            // optional.
            cw.getOutgoingOneMinRate().ifPresent(theRate -> {
                conn.addProperty("outgoing_rate", theRate);
            });
            cw.getIncomingOneMinRate().ifPresent(theRate -> {
                conn.addProperty("incoming_rate", theRate);
            });
            conn.addProperty("systemName", cwServerId.getServerName());

            if (cw.getRemoteServerAddress() == null) {
                conn.addProperty("redundantRole", ServerId.Role.Unspecified.name());
            } else {
                // An unspecified role is written as an empty string, and any other role by its
                // enum name.
                String role = cw.getRemoteServerAddress().getRole() == ServerId.Role.Unspecified ?
                        "" :
                        cw.getRemoteServerAddress().getRole().name();
                conn.addProperty("redundantRole", role);
            }
            conn.addProperty("connectionId", connectionId);

            // Add the version and edition info
            Server svr = (Server) context.getGatewayNetworkManager().getServer(cwServerId);
            // This call also appends conn to gateways. The "connections" property set further down
            // still appears, because the array holds the same object.
            addVersionAndEdition(gateways, svr, conn);

            JsonArray connections = null;
            // Outside crawler mode, the children are the routed servers known locally. In crawler
            // mode they start empty and are filled from remote answers.
            if (crawler == false) {
                List<Server> routedServers = cw.getRoutedServers();
                connections = processProxies(routedServers, cw, virtualConnections);
            } else {
                // Crawl results are appended to this array later
                connections = new JsonArray();
            }
            conn.add("connections", connections);

        }
        return gateways;
    }

    /**
     * Lists the servers routed through cw, skipping the connection's own server and the
     * unspecified-role twins of redundant servers. Returns an empty array if cw has no remote
     * address.
     */
    private JsonArray processProxies(List<Server> routedServers, ConnectionWatcher cw, Set<ServerId> virtualConnections) {
        JsonArray connections = new JsonArray();

        ServerId cwServerId = cw.getRemoteServerAddress();
        if (cwServerId == null) {
            return connections;
        }

        for (Server server : routedServers) {
            if (!cwServerId.equals(server.getServerAddress()) && !virtualConnections.contains(server.getServerAddress())) {
                ServerId proxyServerId = server.getServerAddress();
                String proxyConnectionId = getDiagramConnectionId(cw, proxyServerId);
                JsonObject serverJson = new JsonObject();
                serverJson.addProperty("systemName", proxyServerId.getServerName());
                serverJson.addProperty("connectionId", proxyConnectionId);
                // Routed servers are marked with isProxy and have no ping. Their IDs pair the
                // routed server's ID with cw's remote ID.
                serverJson.addProperty("pingTime", -1);
                serverJson.addProperty("isProxy", true);
                serverJson.addProperty("connectionStatus", server.getState().toString());
                serverJson.addProperty("redundantRole", proxyServerId.getRole().toString());

                addVersionAndEdition(connections, server, serverJson);
            }
        }


        return connections;
    }

    /**
     * Sets "version" from platformVersion, or "N/A" if it is absent, and adds "edition" only when
     * it is known. It then appends the object to the given array, and callers rely on this append.
     */
    private void addVersionAndEdition(JsonArray connections, Server server, JsonObject serverJson) {
        server.getServerMetaProp("platformVersion")
                .ifPresentOrElse(
                        (version) -> serverJson.addProperty("version", version),
                        () -> serverJson.addProperty("version", "N/A"));

        server.getServerMetaProp("edition").ifPresent((edition) -> serverJson.addProperty("edition", edition));

        connections.add(serverJson);
    }

    /**
     * For example, a server shown as "GW-A" on a connection whose remote ID is "abc" gives
     * "GW-A|abc".
     */
    private String getDiagramConnectionId(ConnectionWatcher cw, ServerId remoteServerId) {
        return String.format("%s|%s", remoteServerId.toDescriptiveString(), cw.getRemoteId());
    }

    /**
     * Depth-first walk that collects every connectionId in a crawl answer. An object without a
     * connectionId is skipped along with everything nested under it.
     */
    private void getCrawledPath(JsonObject json, List<String> visited) {
        if (json.has("connectionId")) {
            visited.add(json.get("connectionId").getAsString());

            if (json.has("connections")) {
                JsonArray conns = json.getAsJsonArray("connections");
                for (int i = 0; i < conns.size(); i++) {
                    JsonObject conn = conns.get(i).getAsJsonObject();
                    getCrawledPath(conn, visited);
                }
            }
        }
    }

    /**
     * Per-crawl state: the growing visited list, the map from connection ID to index, the result
     * array that the map indexes, and the cache flag forwarded to remote calls.
     */
    private static class CrawlerInfo {
        public final List<String> crawlerVisited;
        public final Map<String, Integer> connectionIdIndexes;
        public final JsonArray localGateways;
        public final boolean ignoreCache;

        public CrawlerInfo(List<String> crawlerVisited, Map<String, Integer> connectionIdIndexes, JsonArray localGateways, boolean ignoreCache) {
            this.crawlerVisited = crawlerVisited;
            this.connectionIdIndexes = connectionIdIndexes;
            this.localGateways = localGateways;
            this.ignoreCache = ignoreCache;
        }
    }
}
