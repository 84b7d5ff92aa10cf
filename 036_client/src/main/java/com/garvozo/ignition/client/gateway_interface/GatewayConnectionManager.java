/*
 * Holds one process-wide GatewayConnection in a static field and converts between HttpURL and
 * GatewayAddress. setConnection must run before getInstance, and isInitialized lets callers check
 * this first. The converters copy protocol, address, port and path field by field, and the list
 * forms apply them to each element through ListMap.map.
 */
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.util.ListMap;

import java.util.List;

public class GatewayConnectionManager {
    private static GatewayConnection _instance;

    /**
     * Throws NullPointerException instead of returning null until setConnection has stored a
     * connection.
     */
    public static GatewayConnection getInstance() {
        if (_instance == null) {
            throw new NullPointerException("Gateway connection not created yet.");
        }
        return _instance;
    }

    /**
     * Replacing is allowed while no connection is held or the held one is not connected; replacing
     * a connected one throws IllegalStateException, and the old one is kept.
     */
    public static void setConnection(GatewayConnection connection) {
        if (_instance != null && _instance.isConnected())
            throw new IllegalStateException("Gateway connection  already initialized.");
        _instance = connection;
    }

    public static boolean isInitialized() {
        return _instance != null;
    }

    public static GatewayAddress toGatewayAddress(HttpURL url) {
        return new GatewayAddress(url.getProtocol(), url.getAddress(), url.getPort(), url.getPath());
    }

    public static List<GatewayAddress> toGatewayAddressList(List<HttpURL> urls) {
        return ListMap.map(urls, new ListMap.Mapper<HttpURL, GatewayAddress>() {
            @Override
            public GatewayAddress map(HttpURL url) {
                return GatewayConnectionManager.toGatewayAddress(url);
            }
        });
    }

    public static HttpURL toHttpURL(GatewayAddress address) {
        return new HttpURL(address.getProtocol(), address.getAddress(), address.getPort(), address.getPath());
    }

    public static List<HttpURL> toHttpURLList(List<GatewayAddress> addresses) {
        return ListMap.map(addresses, new ListMap.Mapper<GatewayAddress, HttpURL>() {
            @Override
            public HttpURL map(GatewayAddress address) {
                return GatewayConnectionManager.toHttpURL(address);
            }
        });
    }

}
