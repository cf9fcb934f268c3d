/*
 * Drives the static start, stop and destroy entry points that procrun calls, once around the whole
 * class, so every test shares one daemon on port 55555. /conversion should turn the drawn PNG into
 * a PDF whose text Tika reads back, and it should return plain text unchanged. /detection should
 * answer the recognised text in the body, with languages and metadata in headers.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.tika.Tika;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Conversion and detection through the daemon as procrun starts and stops it.
 *
 */
public class ProcrunTest {

    @BeforeClass
    public static void start() throws Exception {

        OcrDaemon.start(TestDaemon.arguments());

    }

    @AfterClass
    public static void stop() throws Exception {

        OcrDaemon.stop(new String[0]);
        OcrDaemon.destroy(new String[0]);
        // This check runs after both stop and destroy, so it covers the two steps together.
        TestDaemon.assertClosed();

    }

    @Test
    public void convertsImageToSearchablePdf() throws Exception {

        HttpResponse<byte[]> response = TestDaemon.put("/conversion", TestDaemon.image(), "filename", "scan.png");
        // The name keeps its stem and takes the pdf extension, so scan.png becomes scan.pdf.
        assertEquals("scan.pdf", response.headers().firstValue("filename").orElse(null));
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals("application/pdf", response.headers().firstValue("mimeType").orElse(null));
        // Finding the drawn words in the PDF's extracted text shows that recognised text was put
        // into it.
        String text = new Tika().parseToString(new ByteArrayInputStream(response.body()));
        assertTrue(text, text.contains("quick brown fox"));

    }

    @Test
    public void returnsOtherDocumentsUnchanged() throws Exception {

        byte[] body = "Plain text, no image.".getBytes();
        HttpResponse<byte[]> response = TestDaemon.put("/conversion", body, "filename", "notes.txt");
        assertArrayEquals(body, response.body());
        assertEquals("notes.txt", response.headers().firstValue("filename").orElse(null));

    }

    @Test
    public void detectsTextAndLanguage() throws Exception {

        HttpResponse<byte[]> response = TestDaemon.put("/detection", TestDaemon.image());
        String text = new String(response.body());
        assertTrue(text, text.contains("quick brown fox") && text.contains("weather today"));
        assertFalse(text.contains("\0"));
        // The language is detected as English although the daemon was started with deu, and the
        // header carries it in quotes.
        assertTrue(response.headers().firstValue("languages").orElse("").contains("\"en\""));
        assertTrue(response.headers().firstValue("metadata").orElse("").contains("image/png"));

        // A plain text gives its text too.
        String plain = new String(TestDaemon.put("/detection", String.join("\n", TestDaemon.WORDS).getBytes()).body());
        // Text sent with no image still has its text returned.
        assertTrue(plain, plain.contains("quick brown fox"));

    }

}
