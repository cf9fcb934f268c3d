package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Re-index round trips against the document server stand-in in stubs/.
 *
 */
public class ReIndexTest {

    private static Path folder;
    private static String keyStore;
    private static String bin;
    private static String port;
    private static Process documentServer;

    @BeforeClass
    public static void start() throws Exception {

        // Make the stand-in's self-signed key and trust it.
        folder = Files.createTempDirectory("documents");
        keyStore = folder.resolve("key.p12").toString();
        bin = Paths.get(System.getProperty("java.home"), "bin").toString();
        new ProcessBuilder(bin + "/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "changeit").inheritIO().start().waitFor();
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // Start the stand-in on a free port with two images and two plain texts.
        Files.write(folder.resolve("letter.png"), TestDaemon.image());
        Files.copy(folder.resolve("letter.png"), folder.resolve("memo.png"));
        Files.write(folder.resolve("note.txt"), String.join("\n", TestDaemon.WORDS).getBytes());
        Files.copy(folder.resolve("note.txt"), folder.resolve("draft.txt"));
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = String.valueOf(socket.getLocalPort());
        }
        startDocumentServer();

        // Start the daemon with one polling thread.
        String[] arguments = TestDaemon.arguments();
        arguments[4] = "1";
        OcrDaemon.start(arguments);

    }

    private static void startDocumentServer() throws Exception {

        // Start the stand-in and wait for its first line.
        documentServer = new ProcessBuilder(bin + "/java", "stubs/DocumentServer.java", port, folder.toString(), "user", "secret", keyStore, "changeit")
                .redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(documentServer.getInputStream())).readLine();

    }

    @AfterClass
    public static void stop() throws Exception {

        OcrDaemon.stop(new String[0]);
        documentServer.destroy();

    }

    private static String received(String id) {

        // What the stand-in recorded for a document, empty until then.
        try {
            return new String(Files.readAllBytes(folder.resolve(id + ".put")));
        } catch (Exception ex) {
            return "";
        }

    }

    @Test
    public void sendsExtractedTextBack() throws Exception {

        TestDaemon.put("/reIndex", new byte[0], "id", "letter.png", "tenantId", "1", "username", "user", "password", "secret", "remotePort", port);
        assertTrue(TestDaemon.await(() -> received("letter.png").contains("quick brown fox")));
        String received = received("letter.png");
        assertTrue(received, received.contains("languages: { \"en\""));
        assertFalse(received.contains("\0"));

    }

    @Test
    public void queuesNothingWithoutRemotePort() throws Exception {

        ReIndexPolling.usernames.clear();
        TestDaemon.put("/reIndex", new byte[0], "id", "letter.png", "tenantId", "1");
        assertTrue(ReIndexPolling.queue.isEmpty());

    }

    @Test
    public void keepsJobUntilCredentialsAreRight() throws Exception {

        // The stand-in refuses: the job stays queued and the credentials are dropped.
        TestDaemon.put("/reIndex", new byte[0], "id", "memo.png", "tenantId", "1", "username", "user", "password", "wrong", "remotePort", port);
        assertTrue(TestDaemon.await(() -> ReIndexPolling.usernames.isEmpty() && ReIndexPolling.queue.size() == 1));

        // New credentials get it through.
        TestDaemon.put("/reIndex", new byte[0], "username", "user", "password", "secret");
        assertTrue(TestDaemon.await(() -> received("memo.png").contains("quick brown fox")));

    }

    @Test
    public void keepsJobWhileServerIsDown() throws Exception {

        // The job stays queued while the stand-in is down.
        documentServer.destroy();
        documentServer.waitFor();
        TestDaemon.put("/reIndex", new byte[0], "id", "draft.txt", "tenantId", "1", "username", "user", "password", "secret", "remotePort", port);
        Thread.sleep(2000);

        // It goes through once the stand-in is back.
        startDocumentServer();
        assertTrue(TestDaemon.await(() -> received("draft.txt").contains("quick brown fox")));

    }

    @Test
    public void dropsJobOfMissingDocument() throws Exception {

        // The stand-in has no such document; the job behind it goes through.
        TestDaemon.put("/reIndex", new byte[0], "id", "gone.txt", "tenantId", "1", "username", "user", "password", "secret", "remotePort", port);
        TestDaemon.put("/reIndex", new byte[0], "id", "note.txt", "tenantId", "1", "username", "user", "password", "secret", "remotePort", port);
        assertTrue(TestDaemon.await(() -> received("note.txt").contains("quick brown fox")));
        assertTrue(ReIndexPolling.queue.isEmpty());

    }

}
