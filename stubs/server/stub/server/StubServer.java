/*
 * Stand-in for the app's outside services, which can't be reached here: the version file and its
 * warning page (gas.example), the app catalogue (apps.service.example), the static pages
 * (apps-portal.example), the survey host with its captcha (survey.example) and the push server
 * (push.example, push.service.example). One in-process server does their work from the data files
 * in stubs/server/data.
 *
 * The app's URLs stay as written: start() makes this JVM send HTTPS through the server as its
 * proxy (https.proxyHost/https.proxyPort on 127.0.0.1). The server accepts CONNECT for those hosts
 * and answers over TLS with a certificate for them, made by the JDK's keytool under target/, which
 * the run trusts (javax.net.ssl.trustStore and HttpsURLConnection's default socket factory).
 */
package stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {
    static final String[] HOSTS = {"gas.example", "apps.service.example", "apps-portal.example",
            "push.example", "push.service.example", "survey.example"};
    private static final String PASSWORD = "changeit";
    private static StubServer running;
    private static final byte[] MISSING = new byte[0];

    public final File dataDir;
    public final Catalogue catalogue;
    public final PushServer push;
    public final SurveyHost surveys;
    /** "METHOD host/path status" of each request answered, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Files that replace the data files, by "host/path". */
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    private final String started = httpDate(new Date());
    private final ServerSocket serverSocket;
    private final SSLSocketFactory tlsFactory;

    /**
     * Starts the server once per JVM and points the JVM's HTTPS at it; later calls return the
     * running one.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")));
        }
        return running;
    }

    private StubServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        catalogue = new Catalogue(this);
        push = new PushServer();
        surveys = new SurveyHost(this);

        File tls = new File("target/stub-tls");
        File keyStore = new File(tls, "server.p12");
        File trustStore = new File(tls, "trust.p12");
        if (!trustStore.exists()) {
            makeCertificate(tls, keyStore, trustStore);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        tlsFactory = serverContext.getSocketFactory();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            trust.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-server");
        acceptor.setDaemon(true);
        acceptor.start();

        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(serverSocket.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    private static void makeCertificate(File dir, File keyStore, File trustStore) throws Exception {
        dir.mkdirs();
        StringBuilder san = new StringBuilder();
        for (String host : HOSTS) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        File cert = new File(dir, "server.cer");
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stub server", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /** Replaces the data file at "host/path" (for example "gas.example/version/android.json"); null removes it. */
    public void setFile(String hostAndPath, String content) {
        overrides.put(hostAndPath, content == null ? MISSING : content.getBytes(StandardCharsets.UTF_8));
    }

    /** Goes back to the data files. */
    public void resetFiles() {
        overrides.clear();
    }

    /** A data file, with its Last-Modified (the server's start), or 304 when the client has it. */
    Response file(Request r, String hostAndPath) {
        byte[] data = file(hostAndPath);
        // A 304 comes only when If-Modified-Since repeats the Last-Modified text exactly, whereas
        // HTTP has a server compare the dates, so a later date there would also give 304.
        if (data != null && started.equals(r.headers.get("If-Modified-Since"))) {
            return Response.status(304);
        }
        Response response = Response.file(data);
        response.headers.put("Last-Modified", started);
        return response;
    }

    byte[] file(String hostAndPath) {
        byte[] data = overrides.get(hostAndPath);
        if (data != null) {
            return data == MISSING ? null : data;
        }
        File f = new File(dataDir, hostAndPath);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "stub-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] connect = readLine(in).split(" ");
            readHeaders(in);
            if (connect.length < 2 || !"CONNECT".equals(connect[0])) {
                s.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String host = connect[1].split(":")[0];
            s.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            // Unlike an HTTP proxy, which after CONNECT relays the bytes to the named host, this
            // one ends the TLS itself with its own certificate and answers the request in place of
            // that host.
            try (SSLSocket tls = (SSLSocket) tlsFactory.createSocket(s, host, s.getPort(), false)) {
                tls.setUseClientMode(false);
                InputStream tin = new BufferedInputStream(tls.getInputStream());
                Request request = readRequest(host, tin);
                if (request != null) {
                    write(tls.getOutputStream(), handle(request));
                }
            }
        } catch (Exception e) {
            // The client went away or failed the handshake; nothing to answer.
        }
    }

    Response handle(Request r) {
        Response response = route(r);
        requests.add(r.method + " " + r.host + r.path + " " + response.status);
        return response;
    }

    private Response route(Request r) {
        try {
            switch (r.host) {
                case "gas.example":
                case "apps-portal.example":
                    return file(r, r.host + r.path);
                case "apps.service.example":
                    return catalogue.handle(r);
                case "push.example":
                case "push.service.example":
                    return push.handle(r);
                case "survey.example":
                    return surveys.handle(r);
                default:
                    return Response.status(404);
            }
        } catch (Exception e) {
            return Response.json(500, "{\"code\":500,\"message\":\"" + e + "\"}");
        }
    }

    private static Request readRequest(String host, InputStream in) throws IOException {
        String line = readLine(in);
        if (line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        Request r = new Request();
        r.host = host;
        r.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        r.headers.putAll(readHeaders(in));
        String length = r.headers.get("Content-Length");
        // Only a Content-Length body is read; a request sent with Transfer-Encoding: chunked,
        // which HTTP/1.1 servers must accept, gets an empty body here.
        r.body = length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
        return r;
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(" X\r\n");
        response.headers.putIfAbsent("Date", httpDate(new Date()));
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    static String httpDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    static final class Request {
        String host;
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        static Response status(int status) {
            return new Response(status, null, null);
        }

        static Response text(int status, String contentType, String body) {
            return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(int status, String body) {
            return text(status, "application/json; charset=utf-8", body);
        }

        static Response file(byte[] data) {
            return data == null ? status(404) : new Response(200, null, data);
        }
    }
}
