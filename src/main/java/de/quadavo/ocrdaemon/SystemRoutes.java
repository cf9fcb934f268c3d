/*
 * Defines the Camel REST endpoints served by Jetty on all interfaces at port 55555, each a PUT
 * that passes body and headers to one bean method whose return value becomes the response body.
 */
package de.quadavo.ocrdaemon;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;

/**
 * Apache camel routes.
 * 
 */
public class SystemRoutes extends RouteBuilder {
 
    /**
     * Endpoint option string appended to all three route URIs.
     */
    String timeout = "?timeout=0";

    public SystemRoutes() {
        super();
    }
    
    /**
     * Used by OcrDaemon so the routes belong to its shared context.
     */
    public SystemRoutes(CamelContext context) {
        super(context);
    }
    
    @Override
    public void configure() {
        
        // Define rest interface.
        restConfiguration()
                .component("jetty")
                .host("0.0.0.0")
                .port(55555);

        /*
         * Start conversion.
         */
        from("rest://put:/conversion" + timeout)
                .routeId("conversion")
                .bean(new Conversion(), "conversion");

        /*
         * Start detection.
         */
        from("rest://put:/detection" + timeout)
                .routeId("detection")
                .bean(new Detection(), "detection");

        /*
         * Start reIndex.
         */
        from("rest://put:/reIndex" + timeout)
                .routeId("reIndex")
                .bean(new ReIndex(), "reIndex");

    }
    
}
