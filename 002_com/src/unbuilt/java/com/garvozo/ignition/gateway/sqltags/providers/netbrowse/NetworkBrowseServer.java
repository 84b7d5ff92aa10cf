/*
 * Serves browse requests over TCP for one tag provider. start binds a server socket and runs an
 * accept loop on a daemon thread, handing each connection to its own BrowseJob thread. A job reads
 * one framed request with NetworkOPCBrowser.readFromStream, browses each requested element through
 * the gateway's tag manager, writes one framed response with writeToStream, then closes the
 * connection. stop sets the shared stopped flag and closes the socket to end the loop.
 */
package com.garvozo.ignition.gateway.sqltags.providers.netbrowse;

import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NetworkBrowseServer {
    ServerSocket server;
    GatewayContext context;
    String providerName;
    Logger log;
    int port = 5500;
    String browseAddr = null;
    boolean stopped = false;
    Thread runThread;

    public NetworkBrowseServer(GatewayContext context, String providerName, String browseAddr, int port) {
        this.log = LogManager.getLogger(getClass());
        this.context = context;
        this.providerName = providerName;
        this.browseAddr = browseAddr;
        this.port = port;
    }

    public String getBrowseAddress() {
        return this.browseAddr;
    }

    public int getPort() {
        return this.port;
    }

    protected Logger getLogger() {
        return log;
    }

    public void start() throws IOException {
        // Binds the port on all local addresses.
        server = new ServerSocket(port);
        runThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each job runs on its own thread, so a slow browse does not hold up the next
                    // accept.
                    while (!stopped) {
                        Socket in = server.accept();
                        new BrowseJob(in).start();
                    }
                } catch (Exception e) {
                    // Closing the socket in stop makes accept throw; this check keeps that
                    // expected exception out of the log.
                    if (!stopped) {
                        getLogger().error("Unexpected error running network browse server daemon.", e);
                    }
                }
            }
        });

        runThread.setDaemon(true);
        runThread.start();

        getLogger().info(String.format("SQLTags OPC network browse server started on port %d", port));
    }

    public void stop() {
        // Set before the close so the accept loop treats the resulting exception as a shutdown.
        stopped = true;
        try {
            if (server != null) {
                server.close();
            }

            if (runThread != null) {
                // Waits at most five seconds for the accept thread to exit; errors during shutdown
                // are ignored.
                runThread.join(5000);
            }
        } catch (Exception e) {
        } finally {
            server = null;
            runThread = null;
        }
    }

    protected class BrowseJob extends Thread {
        Socket sock;

        public BrowseJob(Socket s) {
            this.sock = s;
        }

        /**
         * Handles exactly one exchange per connection. The response is marked as a response before
         * anything can fail, so even a failed browse sends back a ResCode and ResMessage.
         */
        public void run() {
            InputStream inStream = null;
            DataOutputStream outStream = null;
            try {
                NetworkBrowseRequest request = null;
                NetworkBrowseRequest response = new NetworkBrowseRequest();
                inStream = sock.getInputStream();
                outStream = new DataOutputStream(sock.getOutputStream());

                response.setIsResponse();

                try {
                    request = NetworkOPCBrowser.readFromStream(inStream);

                    if (request != null) {
                        List<BrowseElement> elems = request.getElements();
                        // Each requested element is browsed in turn and every result is appended
                        // in order: roots with 3 and 4 children give a response of 7 elements.
                        if (elems != null && elems.size() != 0) {
                            for (BrowseElement e : elems) {
                                List<BrowseElement> tempRes = context.getTagManager().browseOPC(providerName, e);
                                if (tempRes != null) {
                                    for (BrowseElement re : tempRes) {
                                        response.addElement(re);
                                    }
                                }
                            }
                        } else {
                            // An empty element list, as the client sends when it has no root,
                            // browses from the top level with a null element.
                            List<BrowseElement> tempRes = context.getTagManager().browseOPC(providerName, null);
                            if (tempRes != null) {
                                for (BrowseElement re : tempRes) {
                                    response.addElement(re);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure sets PROCESS_ERR with the exception's message; elements gathered
                    // before it stay in the response.
                    getLogger().error("Error running network browse job.", e);
                    response.setCode(BrowseResCode.PROCESS_ERR);
                    response.setMsg(e.getMessage());
                    request = null;
                }

                try {
                    // Write failures are only logged, since the connection is closed below either
                    // way.
                    NetworkOPCBrowser.writeToStream(response, outStream);
                } catch (Exception e) {
                    getLogger().error("Error writing network browse response to socket.", e);
                }

            } catch (Exception e) {
                getLogger().error("Unexpected error executing network browse.");
            } finally {
                IOUtils.closeQuietly(inStream);
                IOUtils.closeQuietly(outStream);

                try {
                    sock.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
