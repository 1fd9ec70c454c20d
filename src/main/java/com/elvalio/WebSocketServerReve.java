/*
 * Wraps a WebSocketServer: it builds a non-SSL config for the given port and callbacks and starts
 * the server in the constructor, so the port is bound once construction returns.
 */
package com.elvalio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocket.WebSocketServer.WebSocketCallBacks;
import websocket.WebSocketServer.WebSocketConfig;
import websocket.WebSocketServer.WebSocketServer;

public class WebSocketServerReve {
    private static final Logger logger = LoggerFactory.getLogger("WebSocketServerReve");
    WebSocketCallBacks callbacks;
    WebSocketServer server;

    public WebSocketServerReve(int port, WebSocketCallBacks callbacks) {
        WebSocketConfig config = WebSocketConfig.Builder.aWebSocketConfig()
                .withIsSSL(false)
                .withWebSocketBindPort(port)
                .withWebSocketCallBacks(callbacks)
                .build();
        server = new WebSocketServer(config);
        this.callbacks = callbacks;
    }

    /**
     * Delegates to shutdown, which closes the listening channel and releases its event loops.
     */
    public void stop() {
        server.shutdown();
    }
}
