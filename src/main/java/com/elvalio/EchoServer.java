/*
 * Runs a WebSocket echo service on port 63636 and keeps the JVM alive until it is told to stop.
 * Each text message starts a background thread that answers it five times. A TERM signal handler
 * and a JVM shutdown hook both stop the server and set the shared shutDown flag, which the main
 * thread polls before it logs its final line.
 */
package com.elvalio;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;

import websocket.WebSocketServer.WebSocketCallBacks;

public class EchoServer {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerReve.class);
    /**
     * Set by the signal handler or the shutdown hook and read by the main loop; once true it is
     * never reset.
     */
    private static boolean shutDown = false;
    private static final Object LOCK = new Object();

    public static void main(String[] args) {
        final long start = System.nanoTime();
        final Thread mainThread = Thread.currentThread();
        logger.debug("Hello world!");
        // The constructor binds the port before it returns, so a bind failure throws out of main
        // here, before either stop handler is installed.
        final WebSocketServerReve server = new WebSocketServerReve(63636, new WebSocketCallBacks() {
            @Override
            public void onMessage(ChannelHandlerContext webSocket, String message) {
                // Each message gets its own thread, so the 500 ms pause happens off the thread
                // that delivered the message.
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    // Sends five separate frames: for the message "hi" each frame carries "Echo:
                    // hi", and each successful write logs once.
                    for (int i = 0; i < 5; i++) {
                        TextWebSocketFrame frame = new TextWebSocketFrame("Echo: " + message);
                        webSocket.channel().writeAndFlush(frame).addListener(future -> {
                            if (future.isSuccess())
                                logger.debug("Websocket message received : {} message: {} replying echo response", webSocket, message);
                        });
                    }
                }).start();
            }

            @Override
            public void onError(ChannelHandlerContext webSocket, Throwable throwable) {
                logger.warn("onError", throwable);
            }

            @Override
            public void onClose(ChannelHandlerContext webSocket, int statusCode, String reason) {
                logger.debug("webSocket connection closed: {} statusCode: {} reason: {}", webSocket, statusCode, reason);
            }
        });

        // Elapsed time is nanoseconds divided by 1e9, so 2,500,000,000 ns logs as 2.5 seconds; if
        // stop fails, the error is logged and the flag is still set.
        Signal.handle(new Signal("TERM"), sig -> {
            logger.warn("\n\n\n**********************\nTERM Signal: Program execution took " + (System.nanoTime() - start) / 1e9f +
                    " seconds\n**********************\n");
            try {
                server.stop();
            } catch (Exception e) {
                logger.error("Exception stopping request handler. Terminating!!!!", e);
            }
            shutDown = true;
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.warn("\n\n\n**********************\nShut Down Hook: Program execution took " + (System.nanoTime() - start) / 1e9f +
                    " seconds\n**********************\n");
            try {
                server.stop();
            } catch (Exception e) {
                logger.error("Exception stopping request handler. Terminating!!!!", e);
            }
            shutDown = true;
            // The JVM halts once the hooks end, so wait for the main thread to finish.
            try {
                mainThread.join();
            } catch (InterruptedException e) {
            }
        }));

        // The wait times out after 1000 ms, so the flag is rechecked about once a second and the
        // loop ends within roughly a second of shutDown becoming true.
        while (!shutDown) {
            try {
                synchronized (LOCK) {
                    LOCK.wait(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.info("Program ended successfully");
    }
}
