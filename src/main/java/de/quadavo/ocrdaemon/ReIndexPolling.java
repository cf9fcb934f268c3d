/*
 * Background worker that processes queued re-index jobs: it fetches a document over HTTPS from the
 * server that queued it, extracts text, metadata and languages with Tika and Tesseract, and puts
 * the results back to the same endpoint. ReIndex fills the static queue and credential maps, and
 * each scheduled run takes at most one job. Failed connections and most error statuses put the job
 * back at the head of the queue, while a job whose server has no credentials goes to the tail. A
 * 401 removes that server's credentials, so its jobs wait until ReIndex records new ones.
 */
package de.quadavo.ocrdaemon;

import com.mongodb.util.JSON;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.tika.langdetect.OptimaizeLangDetector;
import org.apache.tika.language.detect.LanguageResult;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

public class ReIndexPolling implements Runnable {

    /**
     * Credentials per caller address, written by ReIndex and read here; both maps are concurrent
     * because pool threads and HTTP requests use them at the same time.
     */
    public static Map<String, String> usernames = new ConcurrentHashMap<>();
    public static Map<String, String> passwords = new ConcurrentHashMap<>();

    /**
     * Job queue of header maps; retries go to the head so a failed job is tried again before newer
     * ones.
     */
    public static ConcurrentLinkedDeque<Map<String, Object>> queue = new ConcurrentLinkedDeque<>();

    /**
     * Static, so each new instance resets them; they remain unset if the constructor's setup
     * fails.
     */
    private static SSLContext sslContext;
    private static HostnameVerifier hostnameVerifier;

    public ReIndexPolling() {

        // Define ssl context.
        try {

            sslContext = SSLContext.getDefault();

            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        } catch (Exception ex) {

            // Show errors.
            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while setting up client.", ex);

        }

    }
    
    @Override
    public void run() {

        // Start only if queue size is more than 0 and a server has set credentials.
        if (queue.size() > 0 && !usernames.isEmpty()) {

            // Poll one job from queue.
            Map<String, Object> headers = queue.poll();
            OcrDaemon.LOGGER.log(Level.INFO, "Polled from queue: " + queue.size());

            // Another polling thread may have taken the last job.
            if (headers == null) {
                // size and poll are separate calls, so the queue can empty in between.
                return;
            }

            // Parse headers.
            String givenId = headers.get("id") == null ? null : headers.get("id").toString();
            String bucket = headers.get("bucket") == null ? "" : headers.get("bucket").toString();
            String tenantId = headers.get("tenantId") == null ? null : headers.get("tenantId").toString();
            String remoteAddr = headers.get("remoteAddr") == null ? null : headers.get("remoteAddr").toString();
            String remotePort = headers.get("remotePort") == null ? null : headers.get("remotePort").toString();

            // Start only if necessary headers are set.
            if (givenId != null && tenantId != null && remoteAddr != null && remotePort != null) {

                // Take the credentials of the job's server, or wait for them.
                String username = usernames.get(remoteAddr);
                String password = passwords.get(remoteAddr);
                if (username == null || password == null) {

                    // Tail insertion lets jobs of servers with credentials go first; this job is
                    // retried on later runs until ReIndex records credentials for its address.
                    queue.addLast(headers);
                    return;

                }

                // Build client.
                Client client = ClientBuilder.newBuilder().sslContext(sslContext).hostnameVerifier(hostnameVerifier).build();

                // Get document from server restservice.
                Response getResponse;
                try {

                    getResponse = client.register(HttpAuthenticationFeature.basic(username, password)).target("https://" + remoteAddr + ":" + remotePort + "/Dms/rest/reIndex").request()
                            .header("id", givenId)
                            .header("bucket", bucket)
                            .header("tenantId", tenantId)
                            .get();

                } catch (ProcessingException ex) {

                    // Requeue if the server can't be reached.
                    OcrDaemon.LOGGER.log(Level.SEVERE, "Error while connection to server.", ex);
                    // A network failure requeues at the head and ends this run; the client is
                    // closed here because no later step releases it.
                    queue.addFirst(headers);
                    client.close();
                    return;

                }

                // Continue only if request returns 200.
                if (getResponse.getStatus() == Response.Status.OK.getStatusCode()) {

                    // Read response stream.
                    InputStream body = getResponse.readEntity(InputStream.class);

                    // Skip character chunks with a length of at most 1 or at least 4096.
                    ContentHandlerDecorator contentHandler = new ContentHandlerDecorator() {

                        private String bodyContent = "";

                        @Override
                        public void characters(char[] ch, int start, int length) {

                            // Same filter as the text handler in Detection: chunks of 2 to 4095
                            // chars, each followed by a line separator.
                            if (length > 1 && length < 4096) {

                                this.bodyContent = this.bodyContent + (new String(ch, start, length) + System.getProperty("line.separator"));

                            }

                        }

                        @Override
                        public String toString() {

                            return this.bodyContent;

                        }

                    };

                    // Define metadata holder.
                    Metadata metadata = new Metadata();

                    // Define parser context and add tesseract config.
                    ParseContext parseContext = new ParseContext();
                    TesseractOCRConfig tesseractOCRConfig = new TesseractOCRConfig();
                    tesseractOCRConfig.setTesseractPath(OcrDaemon.tesseractPath);
                    tesseractOCRConfig.setTessdataPath(OcrDaemon.tessdataPath);
                    tesseractOCRConfig.setLanguage("eng+" + OcrDaemon.languages);
                    // Integer.parseInt throws NumberFormatException for a non-numeric timeout; an
                    // exception that leaves run cancels later runs of that scheduled task.
                    tesseractOCRConfig.setTimeout(Integer.parseInt(OcrDaemon.timeout));
                    parseContext.set(TesseractOCRConfig.class, tesseractOCRConfig);

                    // Add inline image extraction to pdf config.
                    PDFParserConfig pdfParserConfig = new PDFParserConfig();
                    pdfParserConfig.setExtractInlineImages(true);
                    parseContext.set(PDFParserConfig.class, pdfParserConfig);

                    // Add auto detect parser to context.
                    AutoDetectParser autoDetectParser = new AutoDetectParser();
                    parseContext.set(Parser.class, autoDetectParser);

                    // Parse metadata and text content.
                    Map<String, String> metadataMap = new HashMap<>();
                    try {

                        // Parse text and metadata.
                        OcrDaemon.LOGGER.log(Level.INFO, "Parsing text & metadata...");
                        // Parses the response stream directly, so the GET response must stay open
                        // until parsing ends.
                        autoDetectParser.parse(body, contentHandler, metadata, parseContext);
                        for (String name : metadata.names()) {

                            if (metadata.get(name).length() < 500) {

                                metadataMap.put(name,  metadata.get(name));

                            }

                        }

                    } catch (Exception ex) {

                        // Show errors and send nothing back.
                        OcrDaemon.LOGGER.log(Level.SEVERE, "Error while parsing text & metadata.", ex);
                        // A parse failure drops the job without requeueing, and nothing is sent
                        // back.
                        getResponse.close();
                        client.close();
                        return;

                    }

                    // Detect language.
                    Map<String, String> languagesMap = new HashMap<>();
                    try {

                        // Detect language.
                        OcrDaemon.LOGGER.log(Level.INFO, "Detecting language...");
                        OptimaizeLangDetector optimaizeLangDetector = new OptimaizeLangDetector();
                        optimaizeLangDetector.loadModels();
                        // A detection failure leaves languagesMap empty and the results are still
                        // sent.
                        List<LanguageResult> languageResults = optimaizeLangDetector.detectAll(contentHandler.toString());
                        for (LanguageResult languageResult : languageResults) {

                            languagesMap.put(languageResult.getLanguage(), languageResult.getConfidence().toString());

                        }

                    } catch (Exception ex) {

                        // Show errors.
                        OcrDaemon.LOGGER.log(Level.SEVERE, "Error while detecting language.", ex);

                    }

                    // Put text and metadata to server restservice.
                    Response putResponse;
                    try {

                        // PUT to the same URL, with the text as a text/html entity and metadata
                        // and languages as JSON header values.
                        putResponse = client.register(HttpAuthenticationFeature.basic(username, password)).target("https://" + remoteAddr + ":" + remotePort + "/Dms/rest/reIndex").request()
                                .header("id", givenId)
                                .header("bucket", bucket)
                                .header("tenantId", tenantId)
                                .header("metadata", JSON.serialize(metadataMap))
                                .header("languages", JSON.serialize(languagesMap))
                                .put(Entity.entity(contentHandler.toString(), "text/html"), Response.class);

                    } catch (ProcessingException ex) {

                        // Requeue if the server can't be reached.
                        OcrDaemon.LOGGER.log(Level.SEVERE, "Error while connection to server.", ex);
                        queue.addFirst(headers);
                        getResponse.close();
                        client.close();
                        return;

                    }

                    // Requeue if request returns other than 200 or 204.
                    if (putResponse.getStatus() != Response.Status.OK.getStatusCode() && putResponse.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {

                        // 200 and 204 count as success; any other status puts the job back at the
                        // head.
                        OcrDaemon.LOGGER.log(Level.SEVERE, "Error while connection to server. (PUT: " + putResponse.getStatus() + ")");
                        queue.addFirst(headers);
                        OcrDaemon.LOGGER.log(Level.INFO, "Reverse added from queue: " + queue.size());

                        if (putResponse.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {

                            // After a 401 the next run finds no credentials for this address and
                            // moves the job to the tail until new ones arrive.
                            usernames.remove(remoteAddr);
                            passwords.remove(remoteAddr);

                        }

                    }

                    // Release the put response.
                    putResponse.close();

                } else {

                    OcrDaemon.LOGGER.log(Level.SEVERE, "Error while connection to server. (GET: " + getResponse.getStatus() + ")");

                    // Requeue unless the document is not found.
                    if (getResponse.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {

                        // Only a 404 drops the job; every other failed GET status retries it from
                        // the head.
                        queue.addFirst(headers);
                        OcrDaemon.LOGGER.log(Level.INFO, "Reverse added from queue: " + queue.size());

                    }

                }

                // Reached after both the success and the error branch; a 401 on the GET also
                // discards the stored credentials.
                if (getResponse.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {

                    usernames.remove(remoteAddr);
                    passwords.remove(remoteAddr);

                }

                // Release the response and the client.
                getResponse.close();
                // The client is built anew for every job, so it is released here each run.
                client.close();

            }

        }

    }

}
