/*
 * Accepts re-index requests from a document server: records that caller's credentials and queues
 * the job for ReIndexPolling to fetch, process and send back.
 */
package de.quadavo.ocrdaemon;

import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.eclipse.jetty.server.Request;

public class ReIndex {
    
    public void reIndex(@Body byte[] body, @Headers Map<String, Object> headers) {

        // Parse headers.
        String givenId = headers.get("id") == null ? null : headers.get("id").toString();
        String tenantId = headers.get("tenantId") == null ? null : headers.get("tenantId").toString();
        String username = headers.get("username") == null ? null : headers.get("username").toString();
        String password = headers.get("password") == null ? null : headers.get("password").toString();
        // The address comes from the Jetty request, not from a header, so credentials and jobs are
        // keyed by the caller's network address.
        String remoteAddr = headers.get("CamelHttpServletRequest") == null ? null : ((Request) headers.get("CamelHttpServletRequest")).getRemoteAddr();
        String remotePort = headers.get("remotePort") == null ? null : headers.get("remotePort").toString();

        // Set username and password of the calling server according to headers.
        if (username != null && password != null && remoteAddr != null) {

            // A later request with credentials from the same address replaces the stored pair.
            ReIndexPolling.usernames.put(remoteAddr, username);
            ReIndexPolling.passwords.put(remoteAddr, password);

        }

        // Only start polling if necessary headers are used.
        if (givenId != null && tenantId != null && remoteAddr != null && remotePort != null) {

            // Stored so the polling thread, which has no request, knows where to connect; the
            // whole header map, credentials included, becomes the job.
            headers.put("remoteAddr", remoteAddr);

            // Add job to queue.
            ReIndexPolling.queue.add(headers);
            OcrDaemon.LOGGER.log(Level.INFO, "Added to queue: " + ReIndexPolling.queue.size());

        }

    }

}
