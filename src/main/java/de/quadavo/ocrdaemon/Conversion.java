/*
 * Turns uploaded images into searchable PDFs with the Tesseract command line and passes all other
 * input through unchanged. conversion detects the type from the bytes, stages the image in a temp
 * file and calls convertToPdf, which makes Tesseract write the PDF beside an output base name with
 * a ".pdf" suffix. Paths and languages come from OcrDaemon's static settings, so those must be set
 * first. If no PDF bytes come back, the original body is returned and the headers are left alone.
 */
package de.quadavo.ocrdaemon;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;
import org.apache.tika.Tika;

public class Conversion {

    /**
     * Types detected by Tika that go to Tesseract; anything else, PDFs included, is returned as
     * is.
     */
    private static List<String> toPdfMimeTypes = Arrays.asList("image/tiff", "image/jpeg", "image/gif", "image/png", "image/x-ms-bmp", "image/tiff");

    public byte[] conversion( @Body byte[] body, @Headers Map<String, Object> headers) {

        // Get mime type from body.
        Tika tika = new Tika();
        String mimeType = tika.detect(body);

        // Only convert image files.
        if (toPdfMimeTypes.contains(mimeType)) {

            try {

                // Save file temporarily.
                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save input file...");
                File tmpInputFile = File.createTempFile("ocr", ".tmp");
                FileUtils.writeByteArrayToFile(tmpInputFile, body);

                // Create dummy temporary output file.
                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily save dummy output file...");
                // Only its path matters: Tesseract uses it as a base name and writes base +
                // ".pdf", e.g. ocr1.tmp gives ocr1.tmp.pdf.
                File tmpOutputDummyFile = File.createTempFile("ocr", ".tmp");

                // Convert document to pdf.
                OcrDaemon.LOGGER.log(Level.INFO, "Converting to pdf...");
                convertToPdf(tmpInputFile, tmpOutputDummyFile, OcrDaemon.tesseractPath, OcrDaemon.languages);

                // Load temporary output file.
                OcrDaemon.LOGGER.log(Level.INFO, "Temporarily load output file...");
                File tmpOutputFile = new File(tmpOutputDummyFile.getAbsolutePath() + ".pdf");
                // convertToPdf deletes the PDF after a failed or timed-out run, so a missing file
                // yields the empty array and the pass-through branch.
                byte[] bytes = tmpOutputFile.exists() ? FileUtils.readFileToByteArray(tmpOutputFile) : new byte[0];

                // Delete temporary files.
                OcrDaemon.LOGGER.log(Level.INFO, "Delete temp files...");
                tmpInputFile.delete();
                tmpOutputDummyFile.delete();
                tmpOutputFile.delete();

                // If something went wrong return plain body again.
                if (bytes.length <= 0) {

                    return body;

                } else {

                    // Exchange filetype.
                    String oldFilename = headers.get("filename") == null ? null : headers.get("filename").toString();
                    // E.g. "scan.tif" becomes "scan.pdf"; a missing or empty filename header
                    // yields null, which is then stored under filename.
                    String newFilename = changeFiletype(oldFilename, "pdf");
                    headers.remove("filename");
                    headers.put("filename", newFilename);

                    // Exchange type of output file.
                    headers.remove("Content-Type");
                    headers.put("Content-Type", "application/pdf");
                    headers.remove("mimeType");
                    headers.put("mimeType", "application/pdf");

                    return bytes;

                }

            } catch (Exception ex) {

                // Any I/O or process-start failure ends here and the caller still gets its
                // original bytes.
                OcrDaemon.LOGGER.log(Level.SEVERE, "Error while converting to pdf.", ex);
                return body;

            }

        } else {

            return body;

        }

    }

    /**
     * Runs "tesseract <input> <base> pdf" with languages "eng+" plus the configured list, e.g.
     * "deu" gives "eng+deu", and waits at most ten minutes, a limit fixed here rather than read
     * from OcrDaemon.timeout. Success is reported only through whether base + ".pdf" exists.
     */
    public void convertToPdf(File inputFile, File outputDummyFile, String tesseractPath, String language) throws Exception {

        // Define input and output.
        ProcessBuilder processBuilder = new ProcessBuilder(tesseractPath + System.getProperty("file.separator") + "tesseract", "-l", "eng+" + language, inputFile.getPath(), outputDummyFile.getPath(), "pdf");

        // Set the tessdata path.
        final Map<String, String> environment = processBuilder.environment();
        environment.put("TESSDATA_PREFIX", OcrDaemon.tessdataPath);

        // Redirect error output and append it to the log file.
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(new File(OcrDaemon.logPath + System.getProperty("file.separator") + "ocrdaemon_tesseract.log")));

        // Execute.
        final Process process = processBuilder.start();

        // Set futuretask from process.
        FutureTask<Integer> waitTask = new FutureTask<>(new Callable<Integer>() {
            // Waiting happens on its own thread so FutureTask.get below can give up after the
            // limit; waitFor alone would block until Tesseract ends.
            public Integer call() throws Exception {
                return process.waitFor();
            }
        });

        // Start execution thread.
        Thread waitThread = new Thread(waitTask);
        waitThread.start();

        // Wait for it to finish.
        boolean succeeded = false;
        // Only exit code 0 counts as success; a non-zero exit leaves succeeded false without an
        // exception.
        try {

            // Wait for 10 minutes for Tesseract.
            succeeded = waitTask.get(10, TimeUnit.MINUTES) == 0;

        } catch (InterruptedException ex) {

            // Each failure path stops the waiting thread and kills Tesseract so the child process
            // does not outlive the call.
            waitThread.interrupt();
            process.destroy();
            Thread.currentThread().interrupt();
            OcrDaemon.LOGGER.log(Level.SEVERE, "Tesseract interrupted.", ex);

        } catch (ExecutionException ex) {

            waitThread.interrupt();
            process.destroy();
            OcrDaemon.LOGGER.log(Level.SEVERE, "Tesseract error.", ex);

        } catch (TimeoutException ex) {

            waitThread.interrupt();
            process.destroy();
            OcrDaemon.LOGGER.log(Level.SEVERE, "Tesseract timeout.", ex);

        }

        // Leave no output of a failed run.
        if (!succeeded) {

            // Removing any partial PDF makes every failed run look like no output to conversion.
            new File(outputDummyFile.getPath() + ".pdf").delete();

        }

    }

    /**
     * Replaces the last dot-separated suffix: "a.b.tif" gives "a.b.pdf"; "scan" has no dot, its
     * only element is not a ".scan" suffix, so "scan.pdf" results; "scan." has an empty suffix and
     * also gives "scan.pdf". Null or empty input returns null.
     */
    private String changeFiletype(String oldFilename, String newFiletype) {

        if (oldFilename != null && !oldFilename.isEmpty()) {

            // Replace old filename ending.
            String[] splitOldFilename = oldFilename.split("\\.", -1);
            // The -1 limit keeps the trailing empty element that lets "scan." be trimmed.
            String oldFileType = splitOldFilename[splitOldFilename.length - 1];
            String newFilename = oldFilename.endsWith("." + oldFileType) ? oldFilename.substring(0, oldFilename.length() - oldFileType.length() - 1) : oldFilename;

            // Solve & add . from filetype and filetype to new filename.
            if (!newFiletype.startsWith(".") && newFiletype.length() > 0) {
                // Accepts "pdf" or ".pdf"; an empty newFiletype adds nothing.
                newFiletype = "." + newFiletype;
            }
            newFilename = newFilename + newFiletype;

            return newFilename;

        } else {

            return null;

        }

    }

}
