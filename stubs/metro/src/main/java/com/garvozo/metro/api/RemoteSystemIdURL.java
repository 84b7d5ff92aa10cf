// Stands in for com.garvozo.metro.api.RemoteSystemIdURL of the gateway network library.
package com.garvozo.metro.api;

/**
 * The id of an outgoing connection, named by the URL it connects to.
 */
public class RemoteSystemIdURL extends RemoteSystemId {
    private static final long serialVersionUID = 1L;

    public RemoteSystemIdURL(String url) {
        super(url, url);
    }

    @Override
    public String toString() {
        return id;
    }
}
