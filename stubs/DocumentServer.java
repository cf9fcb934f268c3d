/*
 * Stand-in for the document server that the re-index polling calls; the real one is a separate
 * product. It serves the documents of one folder over HTTPS at /Dms/rest/reIndex on 127.0.0.1:
 * GET with the header id answers the bytes of <folder>/<id> (404 where there is none), PUT writes
 * what came (the metadata and languages headers, then the text) to <folder>/<id>.put and answers
 * 204. Both answer 401 unless basic auth names the user and password it was started with.
 *
 * java stubs/DocumentServer.java <port> <folder> <user> <password> <keystore.p12> <storepass>
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DocumentServer {

    public static void main(String[] args) throws Exception {

        // Load the self-signed key.
        char[] storePassword = args[5].toCharArray();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(KeyStore.getInstance(new File(args[4]), storePassword), storePassword);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        // Define the expected credentials and the document folder.
        String authorization = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
        Path folder = Paths.get(args[1]);

        // Serve the rest service.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/Dms/rest/reIndex", exchange -> {

            Headers headers = exchange.getRequestHeaders();
            Path document = folder.resolve(String.valueOf(headers.getFirst("id")));
            byte[] answer = new byte[0];
            int status;
            if (!authorization.equals(headers.getFirst("Authorization"))) {

                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Dms\"");
                status = 401;

            } else if (exchange.getRequestMethod().equals("GET")) {

                status = Files.isRegularFile(document) ? 200 : 404;
                answer = status == 200 ? Files.readAllBytes(document) : answer;

            } else {

                // Record the extracted text and its headers beside the document.
                String record = "metadata: " + headers.getFirst("metadata") + "\nlanguages: " + headers.getFirst("languages") + "\n\n";
                Files.write(folder.resolve(document.getFileName() + ".put"), (record + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                status = 204;

            }
            System.out.println(exchange.getRequestMethod() + " " + headers.getFirst("id") + " (tenantId " + headers.getFirst("tenantId") + ", bucket " + headers.getFirst("bucket") + "): " + status);
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();

        });
        server.start();
        System.out.println("Document server listening on https://127.0.0.1:" + args[0] + "/Dms/rest/reIndex");

    }

}
