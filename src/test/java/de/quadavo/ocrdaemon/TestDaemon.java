/*
 * Shared helpers for the daemon tests: fresh start arguments, PUT requests and a closed-port check
 * against the fixed port 55555, a PNG of WORDS to recognise, and a bounded wait for background
 * work.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Helpers for tests that run the daemon on port 55555 with Debian's tesseract.
 *
 */
class TestDaemon {

    /**
     * Each line is drawn into image() and joined for plain-text uploads, and tests look for a
     * phrase from each line.
     */
    static final String[] WORDS = {"The quick brown fox jumps over the lazy dog.", "This is a short letter about the weather today."};

    static String[] arguments() throws Exception {

        // Six start arguments with a new log folder.
        File logPath = Files.createTempDirectory("ocrdaemon").toFile();
        // Index 2 is the log folder and the re-index test sets index 4 to 1 for one polling
        // thread; /usr/bin, deu and 60 show up in the log as the Tesseract path, the languages and
        // the timeout.
        return new String[] {"/usr/bin", "/usr/share/tesseract-ocr/5/tessdata", logPath.getPath(), "deu", "2", "60"};

    }

    static HttpResponse<byte[]> put(String path, byte[] body, String... headers) throws Exception {

        // Send a PUT request to the daemon.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:55555" + path)).PUT(HttpRequest.BodyPublishers.ofByteArray(body));
        // Headers come as name and value pairs, and the builder rejects an odd count.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // The status is not checked here; callers assert on it or on the body themselves.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());

    }

    static byte[] image() throws Exception {

        // Draw the words as black text on white.
        BufferedImage image = new BufferedImage(1200, 100 + 70 * WORDS.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // A new RGB image starts black, so it is painted white before the black text.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        for (int i = 0; i < WORDS.length; i++) {
            graphics.drawString(WORDS[i], 40, 80 + 70 * i);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();

    }

    /**
     * Polls every 100 ms up to 600 times, about 60 s, and stops early once the condition holds;
     * the last check also counts a success that arrives during the final sleep.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {

        // Wait up to a minute.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();

    }

    static void assertClosed() throws Exception {

        // Nothing may listen on port 55555 any more.
        try (Socket socket = new Socket("127.0.0.1", 55555)) {
            fail("Port 55555 is still open.");
        } catch (ConnectException expected) {
        }

    }

}
