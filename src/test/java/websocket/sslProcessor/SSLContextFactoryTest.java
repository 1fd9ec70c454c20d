package websocket.sslProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import websocket.WebSocketServer.Recorder;
import websocket.WebSocketServer.WebSocketConfig;
import websocket.WebSocketServer.WebSocketServer;

class SSLContextFactoryTest {

    @Test
    void tlsServerExchangesMessagesWithAWssClient() throws Exception {
        String keyStore = Files.createTempDirectory("tls").resolve("server.p12").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", keyStore, "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "secret1".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        Recorder recorder = new Recorder();
        WebSocketServer server = recorder.serve(WebSocketConfig.Builder.aWebSocketConfig()
                .withIsSSL(true).withKeyStoreFilepath(keyStore).withKeyStorePassword("secret1"));
        try {
            recorder.connect(HttpClient.newBuilder().sslContext(clientContext).build(),
                    "wss://localhost:" + Recorder.port(server) + "/").sendText("secret", true).join();
            assertEquals("message secret", Recorder.next(recorder.server));
            assertEquals("text secret", Recorder.next(recorder.client));
        } finally {
            server.shutdown();
        }
    }
}
