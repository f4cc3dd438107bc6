/*
 * Serves a plain-text report of the stored events over the JDK's built-in HTTP server. The service
 * depends on AnalyticsService, which MSC injects into analytics before start. start binds port
 * 8090 and stop releases it. Every request path is handled by handle, which turns the path into a
 * context-path filter and writes each event's toString on its own line.
 */
package org.braridor.analytics.extension;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.braridor.analytics.Analytics;
import org.braridor.analytics.EventImpl;
import org.jboss.as.controller.ServiceVerificationHandler;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.ServiceTarget;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StartException;
import org.jboss.msc.service.StopContext;
import org.jboss.msc.value.InjectedValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Reports the stored events on port 8090: GET / lists all, GET /shop those of context path /shop,
 * oldest first, one line per event.
 */
public class AnalyticsWebService implements Service<AnalyticsWebService>, HttpHandler {
    public static final ServiceName SERVICE_NAME = AnalyticsService.SERVICE_NAME.append("web");

    /**
     * Filled by MSC from the AnalyticsService dependency declared in addService, and readable only
     * while this service is up.
     */
    private final InjectedValue<Analytics> analytics = new InjectedValue<Analytics>();
    private HttpServer server;

    public static ServiceController<AnalyticsWebService> addService(ServiceTarget target,
            ServiceVerificationHandler verificationHandler) {
        AnalyticsWebService service = new AnalyticsWebService();
        return target.addService(SERVICE_NAME, service)
                .addDependency(AnalyticsService.SERVICE_NAME, Analytics.class, service.analytics)
                .addListener(verificationHandler).install();
    }

    public void start(StartContext context) throws StartException {
        try {
            // Binds port 8090 on all interfaces, and a backlog of 0 leaves the queue length to the
            // system default. If the port is taken, the IOException becomes a StartException, so
            // the service fails to start.
            server = HttpServer.create(new InetSocketAddress(8090), 0);
        } catch (IOException e) {
            throw new StartException(e);
        }
        // The context "/" matches every request path, so /shop and /nothing come to this handler
        // as well.
        server.createContext("/", this);
        server.start();
    }

    public void stop(StopContext context) {
        // The delay of 0 closes the server at once, without waiting for exchanges still in
        // progress.
        server.stop(0);
    }

    public AnalyticsWebService getValue() {
        return this;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        StringBuilder report = new StringBuilder();
        // Path "/" asks for all events; any other path is taken whole as the context path. So
        // "/shop" gives the events of /shop, and "/shop/x" or "/nothing" match no application and
        // give an empty report.
        for (EventImpl event : analytics.getValue().getEvents(path.equals("/") ? null : path)) {
            report.append(event).append('\n');
        }
        byte[] body = report.toString().getBytes("UTF-8");
        // With the built-in server, length -1 means no body at all, while 0 would mean a chunked
        // body of unknown length. An empty report is therefore sent as no body.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
