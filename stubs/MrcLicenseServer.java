/*
 * Stand-in for the licence server that LicenseChecker asks when the JAD says "Jump-MRC: ON". The
 * real server is the carrier's and can't be had; this one listens on this machine only, on the
 * port given as its first argument (or the system property mrc.port, default 8900), and answers
 * every query with HTTP 200 and X-MRC-LicenseCode 901 (expired): it always refuses the licence.
 * Start it with: mvn -q exec:java@mrc-server
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MrcLicenseServer {
    /** The licence code every answer carries: 901, expired. */
    public static final int REFUSED = 901;

    /** Queries answered so far, newest last. */
    public static final java.util.List<String> queries = new java.util.Vector<String>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().toString());
                exchange.getResponseHeaders().add("X-MRC-LicenseCode", String.valueOf(REFUSED));
                byte[] body = "refused".getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mrc.port", 8900).intValue();
        start(port);
        System.out.println("Licence server stand-in refusing every licence on http://localhost:" + port + "/");
    }
}
