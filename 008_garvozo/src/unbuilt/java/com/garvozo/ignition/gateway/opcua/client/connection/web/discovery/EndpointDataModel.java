/*
 * Holds the endpoint discovery wizard's state in one EndpointData object that the model keeps in a
 * field and returns from load. Every load after a detach therefore returns the same instance, and
 * entered values survive across requests. Each field starts as an empty string, an empty list or a
 * blank endpoint, so the getters return non-null values unless a setter is given null.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.model.LoadableDetachableModel;

public class EndpointDataModel extends LoadableDetachableModel<EndpointDataModel.EndpointData> {

    /**
     * Kept in an ordinary field, so it is serialized with the model and reused by load rather than
     * rebuilt.
     */
    private EndpointData dataObject = new EndpointData();

    @Override
    protected EndpointData load() {
        return dataObject;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to its enclosing model.
     */
    public class EndpointData implements Serializable {
        private String serverName = "";
        /**
         * The wizard constructor seeds this from an existing connection record's discovery URL. It
         * is separate from discoveryUrl, which the wizard's finish step writes back to the record.
         */
        private String tempDiscoveryUrl = "";
        private String discoveryUrl = "";
        private String hostOverride = "";
        private List<DiscoveryDescription> discoveryList = new ArrayList<>(0);
        private List<SimpleEndpointDescription> endpointList = new ArrayList<>(0);
        private SimpleEndpointDescription chosenEndpoint = new SimpleEndpointDescription();

        public String getDiscoveryUrl() {
            return discoveryUrl;
        }

        public void setDiscoveryUrl(String discoveryUrl) {
            this.discoveryUrl = discoveryUrl;
        }

        public List<DiscoveryDescription> getDiscoveryList() {
            return discoveryList;
        }

        public void setDiscoveryList(List<DiscoveryDescription> discoveryList) {
            this.discoveryList = discoveryList;
        }

        public List<SimpleEndpointDescription> getEndpointList() {
            return endpointList;
        }

        public void setEndpointList(List<SimpleEndpointDescription> endpointList) {
            this.endpointList = endpointList;
        }

        public SimpleEndpointDescription getChosenEndpoint() {
            return chosenEndpoint;
        }

        public void setChosenEndpoint(SimpleEndpointDescription chosenEndpoint) {
            this.chosenEndpoint = chosenEndpoint;
        }

        public String getTempDiscoveryUrl() {
            return tempDiscoveryUrl;
        }

        public void setTempDiscoveryUrl(String tempDiscoveryUrl) {
            this.tempDiscoveryUrl = tempDiscoveryUrl;

        }

        public String getHostOverride() {
            return hostOverride;
        }

        public void setHostOverride(String hostOverride) {
            this.hostOverride = hostOverride;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }
    }
}
