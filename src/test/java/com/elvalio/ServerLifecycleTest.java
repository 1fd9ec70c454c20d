package com.elvalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import websocket.WebSocketServer.Recorder;
import websocket.WebSocketServer.WebSocketConfig;
import websocket.WebSocketServer.WebSocketServer;

class ServerLifecycleTest {

    @Test
    void echoServerWhosePortIsTakenFailsAndExits() throws Exception {
        File output = File.createTempFile("echo", ".log");
        try (ServerSocket taken = new ServerSocket(63636)) {
            Process process = EchoServerTest.startEchoServer(output);
            boolean ended = process.waitFor(15, TimeUnit.SECONDS);
            process.destroyForcibly();
            assertTrue(ended, EchoServerTest.read(output));
            assertNotEquals(0, process.exitValue());
            assertTrue(EchoServerTest.read(output).contains("could not bind port 63636"));
        }
    }

    @Test
    void stoppingOneServerLeavesAnotherServing() throws Exception {
        Recorder recorder = new Recorder();
        WebSocketServer first = recorder.serve(WebSocketConfig.Builder.aWebSocketConfig());
        WebSocketServer second = recorder.serve(WebSocketConfig.Builder.aWebSocketConfig());
        first.shutdown();
        try {
            recorder.connect(HttpClient.newHttpClient(), "ws://127.0.0.1:" + Recorder.port(second) + "/")
                    .sendText("still here", true).join();
            assertEquals("text still here", Recorder.next(recorder.client));
        } finally {
            second.shutdown();
        }
    }

    @Test
    void listensOnTheConfiguredAddress() {
        WebSocketServer server = new Recorder().serve(WebSocketConfig.Builder.aWebSocketConfig().withWebSocketBindIp("127.0.0.1"));
        try {
            assertEquals("127.0.0.1", ((InetSocketAddress) server.channel.localAddress()).getAddress().getHostAddress());
        } finally {
            server.shutdown();
        }
    }

    @Test
    void getInstanceSharesOneServerUntilShutdown() {
        WebSocketConfig config = WebSocketConfig.Builder.aWebSocketConfig().withWebSocketCallBacks(new Recorder()).build();
        WebSocketServer first = WebSocketServer.getInstance(config);
        assertSame(first, WebSocketServer.getInstance(config));
        first.shutdown();
        WebSocketServer second = WebSocketServer.getInstance(config);
        assertNotSame(first, second);
        second.shutdown();
    }
}
