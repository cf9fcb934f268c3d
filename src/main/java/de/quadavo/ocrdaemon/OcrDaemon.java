/*
 * Daemon entry point that holds the process-wide settings and starts two workers: a scheduled pool
 * that drains the re-index queue and a Camel context serving the REST routes. Settings arrive as
 * six positional arguments, either through the Commons Daemon lifecycle (init, then start) or
 * through the static start(String[]), which does both. The public static fields are read by
 * Conversion, Detection and ReIndexPolling, so they must be set before start schedules any polling
 * or opens the routes.
 */
package de.quadavo.ocrdaemon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class OcrDaemon implements Daemon {

    static String hostname;
    /**
     * One Camel context shared by both lifecycle paths; start adds the routes to it and stop stops
     * it.
     */
    static CamelContext context = new DefaultCamelContext();
    /**
     * Instance driven by the static start, stop and destroy methods.
     */
    static OcrDaemon ocrDaemon = new OcrDaemon();

    public static final Logger LOGGER = Logger.getLogger(OcrDaemon.class.getName());
    public static String tesseractPath;
    public static String tessdataPath;
    public static String logPath;
    public static String languages;
    /**
     * Kept as strings: poolSize is parsed in start, timeout in ReIndexPolling, where it becomes
     * the Tika Tesseract timeout.
     */
    public static String poolSize;
    public static String timeout;

    private ScheduledExecutorService executorService;

    @Override
    public void init(DaemonContext dc) throws Exception {

        // Check parameters.
        if (dc.getArguments().length < 6) {

            // The check only logs; the six reads below still require all six entries.
            LOGGER.log(Level.SEVERE, "Missing arguments (tesseractPath, tessdataPath, logPath, languages, poolSize, timeout)");

        }

        // Set parameters.
        tesseractPath = dc.getArguments()[0];
        tessdataPath = dc.getArguments()[1];
        logPath = dc.getArguments()[2];
        languages = dc.getArguments()[3];
        poolSize = dc.getArguments()[4];
        timeout = dc.getArguments()[5];

        // Set log file.
        FileHandler fileHandler = new FileHandler(logPath + System.getProperty("file.separator") + "ocrdaemon.log", true);
        fileHandler.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(fileHandler);
        // Records go only to the appending file handler under logPath, not to the console, and
        // every level is written.
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.ALL);

        // Log params
        LOGGER.log(Level.INFO, "Tesseract path: " + tesseractPath);
        LOGGER.log(Level.INFO, "Tessdata path: " + tessdataPath);
        LOGGER.log(Level.INFO, "Log path: " + logPath);
        LOGGER.log(Level.INFO, "Languages: " + languages);
        LOGGER.log(Level.INFO, "Pool size: " + poolSize);
        LOGGER.log(Level.INFO, "Timeout: " + timeout);

        // Log initialisation.
        LOGGER.log(Level.INFO, "Initializing ocr daemon...");

    }

    @Override
    public void start() throws Exception {

        // Init polling tasks.
        ReIndexPolling reIndexPolling = new ReIndexPolling();

        // Start thread pools for reIndex polling.
        LOGGER.log(Level.INFO, "Starting polling thread pools...");
        // The pool gets poolSize threads and the same ReIndexPolling instance is scheduled
        // poolSize times at a one-second rate, so up to poolSize jobs can run at once;
        // Integer.parseInt throws if poolSize is not a number.
        this.executorService = Executors.newScheduledThreadPool(Integer.parseInt(poolSize));
        for (int i = 0; i < Integer.parseInt(poolSize); i++) {
            LOGGER.log(Level.INFO, "Starting polling thread " + (i + 1) + "...");
            this.executorService.scheduleAtFixedRate(reIndexPolling, 0, 1, TimeUnit.SECONDS);
        }

        // Start REST interface.
        LOGGER.log(Level.INFO, "Starting camel route...");
        // Routes are added before the context starts so all three endpoints open together.
        context.addRoutes(new SystemRoutes(context));
        context.start();

    }

    @Override
    public void stop() throws Exception {

        // Stop camel route and polling thread pool.
        LOGGER.log(Level.INFO, "Stopping camel route...");
        context.stop();
        // shutdownNow interrupts running polling tasks instead of letting a current job finish.
        this.executorService.shutdownNow();

    }

    @Override
    public void destroy() {

        // Show destroy message.
        LOGGER.log(Level.INFO, "Ocr daemon destroyed.");

    }

    /**
     * Same argument handling as init, followed by start on the shared instance.
     */
    public static void start(String[] args) throws Exception {

        // Check parameters.
        if (args.length < 6) {

            LOGGER.log(Level.SEVERE, "Missing arguments (tesseractPath, tessdataPath, logPath, languages, poolSize, timeout)");

        }

        // Set parameters.
        tesseractPath = args[0];
        tessdataPath = args[1];
        logPath = args[2];
        languages = args[3];
        poolSize = args[4];
        timeout = args[5];

        // Set log file.
        FileHandler fileHandler = new FileHandler(logPath + System.getProperty("file.separator") + "ocrdaemon.log", true);
        fileHandler.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(fileHandler);
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.ALL);

        // Log params
        LOGGER.log(Level.INFO, "Tesseract path: " + tesseractPath);
        LOGGER.log(Level.INFO, "Tessdata path: " + tessdataPath);
        LOGGER.log(Level.INFO, "Log path: " + logPath);
        LOGGER.log(Level.INFO, "Languages: " + languages);
        LOGGER.log(Level.INFO, "Pool size: " + poolSize);
        LOGGER.log(Level.INFO, "Timeout: " + timeout);

        // Start daemon.
        ocrDaemon.start();

    }

    public static void stop(String[] args) throws Exception {

        // Stop daemon.
        ocrDaemon.stop();

    }

    public static void destroy(String[] args) {

        // Destroy daemon.
        ocrDaemon.destroy();

    }

}
