// Stand-in for the IP-lookup server (https://ip-lookup.example/location) that cannot be had: HTTPS on 443.
package com.lanvitor.rtc.stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GET /location answers JSON about the caller's address as the connection shows it: ip, version,
 * loopback and bogon (not a public address, so without a location). TLS key: javax.net.ssl.keyStore.
 */
public class IpLookupServer {
    private HttpsServer mServer;

    public synchronized void start() throws Exception {
        mServer = https(InetAddress.getLoopbackAddress());
        mServer.createContext("/location", IpLookupServer::location);
        mServer.start();
    }

    /** An HTTPS server on port 443 of the address; the log-upload stand-in is one too. */
    static HttpsServer https(InetAddress address) throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), pass), pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    public synchronized void stop() {
        if (mServer != null) mServer.stop(0);
        mServer = null;
    }

    private static void location(HttpExchange ex) throws IOException {
        InetAddress a = ex.getRemoteAddress().getAddress();
        boolean bogon = a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()
                || a.isAnyLocalAddress() || a.isMulticastAddress();
        respond(ex, 200, "{\"ip\":\"" + a.getHostAddress() + "\",\"version\":\"" + (a instanceof Inet4Address ? "IPv4" : "IPv6")
                + "\",\"loopback\":" + a.isLoopbackAddress() + ",\"bogon\":" + bogon + "}");
    }

    /** Sends a JSON answer (none if empty); the log-upload stand-in answers through it too. */
    static void respond(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
