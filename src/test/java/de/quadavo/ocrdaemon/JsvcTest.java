/*
 * Runs OcrDaemon through the instance lifecycle that jsvc uses (init with a DaemonContext, then
 * start, stop and destroy). It checks that the daemon answers a /conversion PUT, writes its start
 * arguments to the log, and frees port 55555 afterwards.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.Test;

public class JsvcTest {

    @Test
    public void startsAndStopsAsJsvcDoes() throws Exception {

        // Init and start with the arguments jsvc hands on.
        String[] arguments = TestDaemon.arguments();
        OcrDaemon daemon = new OcrDaemon();
        // The anonymous context hands init the arguments array built above, and its controller is
        // null.
        daemon.init(new DaemonContext() {

            @Override
            public DaemonController getController() {
                return null;
            }

            @Override
            public String[] getArguments() {
                return arguments;
            }

        });
        daemon.start();

        // The REST interface answers and the log records the arguments.
        assertEquals(200, TestDaemon.put("/conversion", "ping".getBytes()).statusCode());
        // Index 2 is the new log folder from TestDaemon.arguments, so the log holds only this
        // run's lines.
        String log = new String(Files.readAllBytes(Paths.get(arguments[2], "ocrdaemon.log")));
        assertTrue(log, log.contains("Tesseract path: /usr/bin") && log.contains("Languages: deu") && log.contains("Timeout: 60"));

        // Stop and destroy close the port.
        daemon.stop();
        daemon.destroy();
        TestDaemon.assertClosed();

    }

}
