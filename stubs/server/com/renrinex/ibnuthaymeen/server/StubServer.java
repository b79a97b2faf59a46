/*
 * Stand-in for the app's servers (they are not here), run on this machine by the tests and the start
 * command. GET /books/<id>.epub zips stubs/server/books/<id>/ on the fly (mimetype first, stored) and
 * sends it with its Content-Length in 512-byte pieces 50 ms apart, like a slow line; unknown ids get 404.
 * The same handlers answer over plain HTTP and over HTTPS (certificate of downloads.example from the
 * key store the build makes, target/stub-server.p12, which the JVM also trusts as javax.net.ssl.trustStore).
 * start() sets http(s).proxyHost/Port to a relay here: CONNECT (https://downloads.example/...) is tunnelled
 * to the HTTPS server, any other request (http://203.0.113.10/...) goes to the plain one.
 * More endpoints: add a context to CONTEXTS.
 */
package com.renrinex.ibnuthaymeen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final Map<String, HttpHandler> CONTEXTS = new LinkedHashMap<>();

    static {
        CONTEXTS.put("/books/", StubServer::book);
    }

    private static HttpServer http;
    private static HttpsServer https;
    private static ServerSocket relay;
    private static ExecutorService pool;

    public static synchronized void start() throws Exception {
        if (relay != null)
            return;
        InetAddress local = InetAddress.getLoopbackAddress();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            for (Map.Entry<String, HttpHandler> context : CONTEXTS.entrySet())
                server.createContext(context.getKey(), context.getValue());
            server.setExecutor(pool);
            server.start();
        }
        relay = new ServerSocket(0, 50, local);
        ServerSocket socket = relay;
        pool.execute(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    pool.execute(() -> tunnel(client));
                }
            } catch (IOException closed) {
            }
        });
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", local.getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(relay.getLocalPort()));
        }
    }

    /** Stops answering; the proxy settings stay, so the app's requests fail as with no connection. */
    public static synchronized void stop() throws IOException {
        if (relay == null)
            return;
        relay.close();
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        relay = null;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Reads the request head; CONNECT goes to the HTTPS server, anything else (head included) to HTTP. */
    private static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    return;
                head.write(b);
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(),
                    (connect ? https : http).getAddress().getPort())) {
                if (connect)
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                else
                    server.getOutputStream().write(head.toByteArray());
                pool.execute(() -> pump(server, c));
                pump(c, server);
            }
        } catch (Exception closed) {
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
        }
    }

    private static void book(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/books/".length());
        File folder = new File("stubs/server/books", name.replaceFirst("\\.epub$", ""));
        if (!name.matches("\\d+\\.epub") || !folder.isDirectory()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] epub = zip(folder.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/epub+zip");
        exchange.sendResponseHeaders(200, epub.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < epub.length; i += 512) {
                out.write(epub, i, Math.min(512, epub.length - i));
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            byte[] mimetype = Files.readAllBytes(folder.resolve("mimetype"));
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            for (Path file : files) {
                String entry = folder.relativize(file).toString().replace(File.separatorChar, '/');
                if (entry.equals("mimetype"))
                    continue;
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }
}
