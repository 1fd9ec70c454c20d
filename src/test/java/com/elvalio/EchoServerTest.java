package com.elvalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import websocket.WebSocketServer.Recorder;

class EchoServerTest {

    /** Starts EchoServer in its own JVM, its output going to the given file. */
    static Process startEchoServer(File output) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.elvalio.EchoServer")
                .redirectErrorStream(true).redirectOutput(output).start();
    }

    static String read(File output) throws Exception {
        return Files.readString(output.toPath());
    }

    @Test
    void answersEachMessageFiveTimesAndEndsOnTerm() throws Exception {
        File output = File.createTempFile("echo", ".log");
        Process process = startEchoServer(output);
        try {
            for (int tries = 0; ; tries++) {
                try (Socket probe = new Socket("127.0.0.1", 63636)) {
                    break;
                } catch (Exception e) {
                    if (tries == 100) throw e;
                    Thread.sleep(200);
                }
            }
            Recorder recorder = new Recorder();
            WebSocket webSocket = recorder.connect(HttpClient.newHttpClient(), "ws://127.0.0.1:63636/");
            webSocket.sendText("one", true).join();
            webSocket.sendText("two", true).join();
            List<String> answers = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                answers.add(Recorder.next(recorder.client));
            }
            Collections.sort(answers);
            assertEquals(List.of("text Echo: one", "text Echo: one", "text Echo: one", "text Echo: one", "text Echo: one",
                    "text Echo: two", "text Echo: two", "text Echo: two", "text Echo: two", "text Echo: two"), answers);
        } finally {
            process.destroy();
        }
        boolean ended = process.waitFor(15, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended);
        assertTrue(read(output).contains("Program ended successfully"));
    }
}
