/*
 * Stand-in for Salesforce, used by the driver's tests and runs (not Salesforce itself).
 * Serves HTTPS on localhost (port 443 by default, since the driver drops ports) with a self-signed certificate
 * made by keytool: the Partner and Metadata SOAP APIs, Bulk API 1.0 and the Classic report pages,
 * all from the in-memory org loaded from sforce-data.xml.
 *
 * System properties: sforce.stub.port (443), sforce.stub.keystore (stubs/target/localhost.jks, or
 * target/localhost.jks when there is no ./stubs), sforce.stub.storepass (changeit), sforce.stub.data
 * (a data file instead of the built-in one), sforce.stub.sessionSeconds (7200), sforce.stub.log (false).
 * In-process: start() / stop() / keystorePath() / keystorePassword(); start() also sets javax.net.ssl.trustStore
 * (and its password) to the keystore when the JVM has none set.
 */
package com.obvivio.stubs.sforce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class SforceStub {
    static final class Resp {
        final int status; final String type; final byte[] body;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Resp of(int status, String type, String text) { return new Resp(status, type, text.getBytes(StandardCharsets.UTF_8)); }
    }

    private static final Pattern SOAP = Pattern.compile("/services/Soap/([um])/(\\d+\\.\\d+)(/.*)?");
    private static final Pattern ASYNC = Pattern.compile("/services/async/(\\d+\\.\\d+)/(job(/.*)?)");
    private static SforceStub running;

    final String base;
    final int sessionSeconds = Integer.getInteger("sforce.stub.sessionSeconds", 7200);
    private final boolean logging = Boolean.getBoolean("sforce.stub.log");
    private final Store store;
    private final Soap soap;
    private final Bulk bulk;
    private final Reports reports;
    private final HashMap<String, Object[]> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<HttpsServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sforce-stub");
        t.setDaemon(true);
        return t;
    });

    /** Starts the stand-in unless it is running; returns its base URL (https://localhost/ on port 443). */
    public static synchronized String start() throws Exception {
        if (running == null) running = new SforceStub();
        return running.base;
    }

    /** Stops the stand-in; the next start() begins again from the data file. */
    public static synchronized void stop() {
        if (running == null) return;
        for (HttpsServer s : running.servers) s.stop(0);
        running.pool.shutdownNow();
        running = null;
    }

    /** The keystore holding the localhost certificate; clients use it as their trust store. */
    public static String keystorePath() {
        String p = System.getProperty("sforce.stub.keystore");
        if (p == null) p = new File("stubs").isDirectory() ? "stubs/target/localhost.jks" : "target/localhost.jks";
        return new File(p).getAbsolutePath();
    }

    public static String keystorePassword() { return System.getProperty("sforce.stub.storepass", "changeit"); }

    public static void main(String[] args) throws Exception {
        String url = start();
        System.out.println("Salesforce stand-in listening at " + url);
        System.out.println("Clients: -Djavax.net.ssl.trustStore=" + keystorePath() + " -Djavax.net.ssl.trustStorePassword=" + keystorePassword()
                + "  (loginhost=localhost)");
        Thread.currentThread().join();
    }

    private SforceStub() throws Exception {
        int port = Integer.getInteger("sforce.stub.port", 443);
        base = "https://localhost" + (port == 443 ? "" : ":" + port) + "/";
        String data = System.getProperty("sforce.stub.data");
        InputStream in = data != null ? new FileInputStream(data) : SforceStub.class.getResourceAsStream("sforce-data.xml");
        if (in == null) // stand-in sources compiled without their resources: read the file from the tree
            in = new FileInputStream((new File("stubs").isDirectory() ? "stubs/" : "") + "src/main/resources/com/obvivio/stubs/sforce/sforce-data.xml");
        try (InputStream d = in) { store = new Store(d); }
        Soql soql = new Soql(store);
        soap = new Soap(this, store, soql);
        bulk = new Bulk(this, store);
        reports = new Reports(this, store, soql);
        File ks = new File(keystorePath());
        char[] pw = keystorePassword().toCharArray();
        if (!ks.exists()) keytool(ks);
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream k = new FileInputStream(ks)) { keys.load(k, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (String host : new String[] {"127.0.0.1", "::1"}) {
            try {
                HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 64);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", this::handle);
                s.setExecutor(pool);
                s.start();
                servers.add(s);
            } catch (java.net.SocketException e) {
                if (host.equals("127.0.0.1")) throw e; // no IPv6 loopback is fine
            }
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", ks.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", keystorePassword());
        }
    }

    private static void keytool(File ks) throws Exception {
        ks.getAbsoluteFile().getParentFile().mkdirs();
        String exe = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(exe, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost, O=Salesforce stand-in", "-ext", "san=dns:localhost,ip:127.0.0.1,ip:::1",
                "-storetype", "JKS", "-keystore", ks.getAbsolutePath(), "-storepass", keystorePassword(), "-keypass", keystorePassword())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- sessions
    String newSession(String user) {
        StringBuilder b = new StringBuilder(store.orgId.substring(0, 15)).append('!');
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
        for (int i = 0; i < 96; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        synchronized (sessions) { sessions.put(b.toString(), new Object[] {user, System.currentTimeMillis()}); }
        return b.toString();
    }

    /** The user of a live session (each use extends it), or null. */
    String session(String sid) {
        if (sid == null) return null;
        synchronized (sessions) {
            Object[] s = sessions.get(sid.trim());
            if (s == null) return null;
            long now = System.currentTimeMillis();
            if (now - (Long) s[1] > sessionSeconds * 1000L) { sessions.remove(sid.trim()); return null; }
            s[1] = now;
            return (String) s[0];
        }
    }

    void log(String msg) { if (logging) System.err.println("[sforce-stub] " + msg); }

    // ---------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) {
        Resp r;
        try {
            Headers h = ex.getRequestHeaders();
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            log(method + " " + path + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
            // Requests are answered one at a time under the store lock, while Salesforce serves
            // them concurrently.
            synchronized (store) { r = route(method, path, ex.getRequestURI().getRawQuery(), body, h); }
        } catch (Throwable t) {
            t.printStackTrace();
            // An unexpected failure becomes a plain-text 500 here, even for a SOAP call, where
            // Salesforce would send a SOAP fault.
            r = Resp.of(500, "text/plain; charset=UTF-8", "Stand-in error: " + t);
        }
        try {
            byte[] b = r.body;
            ex.getResponseHeaders().set("Content-Type", r.type);
            String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (ae != null && ae.toLowerCase().contains("gzip") && b.length > 0) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(zipped)) { z.write(b); }
                b = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            log("  -> " + r.status);
            ex.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        } catch (Exception e) {
            log("  response failed: " + e);
        } finally {
            ex.close();
        }
    }

    private Resp route(String method, String path, String query, byte[] body, Headers h) {
        Matcher m = SOAP.matcher(path);
        if (m.matches() && method.equals("POST")) {
            org.w3c.dom.Element env;
            try {
                env = Store.parse(body);
            } catch (Exception e) {
                return Soap.fault(new Store.Fault("Client", "", "Unable to parse the SOAP request: " + e.getMessage()), m.group(1).equals("u"));
            }
            return m.group(1).equals("u") ? soap.partner(env, m.group(2)) : soap.metadata(env);
        }
        m = ASYNC.matcher(path);
        if (m.matches()) return bulk.handle(method, m.group(1), m.group(2), body, h.getFirst("X-SFDC-Session"));
        String sid = cookie(h.getFirst("Cookie"), "sid");
        if (path.equals("/servlet/servlet.ReportList") && method.equals("GET")) return reports.list(sid);
        String id = path.length() > 1 ? Store.id18(path.substring(1)) : null;
        if (reports.isReport(id) && (method.equals("GET") || method.equals("POST"))) {
            Map<String, String> params = new LinkedHashMap<>();
            String type = h.getFirst("Content-Type");
            if (method.equals("POST") && type != null && type.startsWith("application/x-www-form-urlencoded"))
                form(new String(body, StandardCharsets.UTF_8), params);
            form(query, params); // the URL's parameters win over the form's defaults
            return reports.report(id, params, sid);
        }
        return Resp.of(404, "text/plain; charset=UTF-8", "Not found on the Salesforce stand-in: " + method + " " + path);
    }

    private static void form(String s, Map<String, String> out) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                out.put(k, v);
            }
        }
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }
}
