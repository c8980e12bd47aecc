// Stand-in for the IP-lookup server (https://ip-lookup.example/location) that cannot be had: HTTPS on 443.
package com.lanvitor.rtc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GET /location answers JSON about the caller's address, read from the connection:
 * ip, version, loopback and bogon (not a public address; such addresses have no location).
 * The TLS key is the PKCS12 file of javax.net.ssl.keyStore (or, failing that, javax.net.ssl.trustStore).
 */
public class IpLookupServer {

    public static final int PORT = 443;

    private HttpsServer mServer;

    public synchronized void start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/location", this::location);
        server.start();
        mServer = server;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.keyStore");
        String password = System.getProperty("javax.net.ssl.keyStorePassword");
        if (path == null) {
            path = System.getProperty("javax.net.ssl.trustStore");
            password = System.getProperty("javax.net.ssl.trustStorePassword");
        }
        if (path == null) {
            throw new IllegalStateException("no javax.net.ssl.keyStore / trustStore given");
        }
        char[] pass = password == null ? new char[0] : password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void location(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !"/location".equals(ex.getRequestURI().getPath())) {
            respond(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        InetAddress addr = ex.getRemoteAddress().getAddress();
        boolean bogon = addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress()
                || addr.isAnyLocalAddress() || addr.isMulticastAddress();
        String json = "{\"ip\":\"" + addr.getHostAddress() + "\",\"version\":\""
                + (addr instanceof Inet4Address ? "IPv4" : "IPv6") + "\",\"loopback\":" + addr.isLoopbackAddress()
                + ",\"bogon\":" + bogon + "}";
        respond(ex, 200, json);
    }

    private static void respond(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
