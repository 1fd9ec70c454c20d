package websocket.WebSocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import java.io.InputStream;
import java.net.Socket;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FrameHandlingTest {
    private static final String UPGRADE = "GET / HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
            + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: ";

    private final Recorder recorder = new Recorder();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final AppenderSkeleton errorWatch = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                errors.add(event.getRenderedMessage());
            }
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };
    private WebSocketServer server;

    @BeforeEach
    void start() {
        org.apache.log4j.Logger.getRootLogger().addAppender(errorWatch);
        server = recorder.serve(WebSocketConfig.Builder.aWebSocketConfig());
    }

    @AfterEach
    void stop() {
        server.shutdown();
        org.apache.log4j.Logger.getRootLogger().removeAppender(errorWatch);
        assertEquals(List.of(), errors);
    }

    private WebSocket connect() {
        return recorder.connect(HttpClient.newHttpClient(), "ws://127.0.0.1:" + Recorder.port(server) + "/");
    }

    /** Opens a raw connection to the server and sends the given bytes on it. */
    private Socket send(String request) throws Exception {
        Socket socket = new Socket("127.0.0.1", Recorder.port(server));
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** Reads a response's status line and headers. */
    private static String readHead(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        return head.toString();
    }

    @Test
    void pingIsAnsweredWithItsPayload() throws Exception {
        WebSocket webSocket = connect();
        webSocket.sendPing(ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8))).join();
        assertEquals("pong abc", Recorder.next(recorder.client));
        // the answer to a later message shows that the ping has been handled through
        webSocket.sendText("after", true).join();
        assertEquals("text after", Recorder.next(recorder.client));
    }

    @Test
    void closeIsAnsweredAndReported() throws Exception {
        connect().sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
        assertEquals("closed 1000", Recorder.next(recorder.client));
        assertEquals("close 1000 bye", Recorder.next(recorder.server));
    }

    @Test
    void unmaskedFrameClosesTheConnectionAndReachesOnError() throws Exception {
        try (Socket socket = send(UPGRADE + "13\r\n\r\n")) {
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 101"));
            socket.getOutputStream().write(new byte[]{(byte) 0x81, 2, 'h', 'i'});
            while (socket.getInputStream().read() != -1) {
            }
        }
        assertEquals("error", Recorder.next(recorder.server));
    }

    @Test
    void requestWithoutUpgradeHeadersIsNotUpgraded() throws Exception {
        // the plain requests get no answer, so the first answer is the upgrade's
        try (Socket socket = send("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n"
                + "GET / HTTP/1.1\r\nHost: localhost\r\nConnection: keep-alive\r\n\r\n" + UPGRADE + "13\r\n\r\n")) {
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 101"));
        }
    }

    @Test
    void requestsAreReleased() {
        FullHttpRequest plain = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        FullHttpRequest upgrade = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        upgrade.headers().set("Host", "localhost").set("Connection", "Upgrade").set("Upgrade", "websocket")
                .set("Sec-WebSocket-Key", "dGhlIHNhbXBsZSBub25jZQ==").set("Sec-WebSocket-Version", "13");
        new EmbeddedChannel(new HttpServerCodec(), new HttpServerHandler(false, recorder)).writeInbound(plain, upgrade);
        assertEquals(0, plain.refCnt());
        assertEquals(0, upgrade.refCnt());
    }

    @Test
    void unsupportedVersionGets426() throws Exception {
        try (Socket socket = send(UPGRADE + "99\r\n\r\n")) {
            String head = readHead(socket.getInputStream());
            assertTrue(head.startsWith("HTTP/1.1 426"), head);
            assertTrue(head.contains("sec-websocket-version: 13"), head);
        }
    }
}
