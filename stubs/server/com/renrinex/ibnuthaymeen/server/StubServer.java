/*
 * Stand-in for the app's servers (they are not here), run on this machine by the tests and the start
 * command. GET /books/<id>.epub zips stubs/server/books/<id>/ on the fly (mimetype first, stored) and
 * sends it with its Content-Length in 512-byte pieces 50 ms apart (pieceMillis), like a slow line; unknown ids get 404.
 * The same handlers answer over plain HTTP and over HTTPS (certificate of downloads.example from the
 * key store the build makes, target/stub-server.p12, which the JVM also trusts as javax.net.ssl.trustStore).
 * start() sets http(s).proxyHost/Port to a relay here: CONNECT (https://downloads.example/...) is tunnelled
 * to the HTTPS server, any other request (http://203.0.113.10/...) goes to the plain one.
 * POST /Search is the online books search (http://203.0.113.10/Search): it looks for the request's Needle in the
 * text of the books /books/ serves and answers in the shape the app's BookSearchFragment parses.
 * More endpoints: add a context to CONTEXTS.
 */
package com.renrinex.ibnuthaymeen.server;

import com.gallelio.util.SearchUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class StubServer {

    public static final Map<String, HttpHandler> CONTEXTS = new LinkedHashMap<>();
    /** The pause between two pieces of a book; a test that must catch a download midway makes it longer. */
    public static int pieceMillis = 50;

    static {
        CONTEXTS.put("/books/", StubServer::book);
        CONTEXTS.put("/Search", StubServer::search);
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
                Thread.sleep(pieceMillis);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Books in the order of their ids, each in its spine order, each spine item cut into pages at its page breaks;
     * the Needle matches as in the app (any diacritics, any alef form: SearchUtil.deNormalizeSearchText). Answers
     * PageSize hits from BookID / PageIndex (spine item) / PageBreakIndex (page in it) / CharacterIndex on, and in
     * Pagination the place of the next hit (past the last book when there is none).
     */
    private static void search(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        int fromBook = request.get("BookID").getAsInt(), fromPage = request.get("PageIndex").getAsInt();
        int fromBreak = request.get("PageBreakIndex").getAsInt(), fromChar = request.get("CharacterIndex").getAsInt();
        int pageSize = request.get("PageSize").getAsInt();
        String needle = request.get("Needle").getAsString();
        Pattern pattern = Pattern.compile(SearchUtil.deNormalizeSearchText(needle));
        List<Map<String, Object>> hits = new ArrayList<>();
        Map<String, Object> next = pagination(Integer.MAX_VALUE, 0, 0, 0);
        File[] books = new File("stubs/server/books").listFiles(File::isDirectory);
        Arrays.sort(books, Comparator.comparingInt(book -> Integer.parseInt(book.getName())));
        search:
        for (File book : books) {
            int id = Integer.parseInt(book.getName());
            if (id < fromBook)
                continue;
            File opfFile = new File(book, Jsoup.parse(Files.readString(new File(book, "META-INF/container.xml").toPath()), Parser.xmlParser())
                    .selectFirst("rootfile").attr("full-path"));
            Document opf = Jsoup.parse(Files.readString(opfFile.toPath()), Parser.xmlParser());
            Elements spine = opf.select("spine > itemref");
            for (int page = id == fromBook ? fromPage : 0; page < spine.size(); page++) {
                String href = opf.selectFirst("manifest > item[id=" + spine.get(page).attr("idref") + "]").attr("href");
                Document xhtml = Jsoup.parse(Files.readString(new File(opfFile.getParentFile(), href).toPath()));
                Elements breaks = xhtml.getElementsByAttributeValue("epub:type", "pagebreak");
                for (Element pageBreak : breaks)
                    pageBreak.appendText("##pagebreak##");
                xhtml.getElementsByAttributeValue("epub:type", "footnote").remove();
                xhtml.select("title").remove();
                String[] parts = xhtml.body().text().split("##pagebreak##");
                int indexInPage = 0;
                for (int part = 0; part < parts.length; part++) {
                    Matcher match = pattern.matcher(parts[part]);
                    for (; match.find(); indexInPage++) {
                        if (id == fromBook && page == fromPage && (part < fromBreak || part == fromBreak && match.start() < fromChar))
                            continue;
                        if (hits.size() == pageSize) {
                            next = pagination(id, page, part, match.start());
                            break search;
                        }
                        int start = Math.max(match.start() - 100, 0);
                        Map<String, Object> hit = new LinkedHashMap<>();
                        hit.put("PreviewText", parts[part].substring(start, Math.min(match.end() + 100, parts[part].length())));
                        hit.put("Needle", needle);
                        hit.put("PageHref", href);
                        hit.put("BookId", id);
                        hit.put("IndexInPage", indexInPage);
                        hit.put("StartIndex", match.start() - start);
                        hit.put("PageNumber", breaks.isEmpty() ? String.valueOf(page + 1) : breaks.get(Math.max(part - 1, 0)).attr("title"));
                        hit.put("BookName", opf.select("dc|title").text());
                        hit.put("BookSubjectName", opf.select("dc|subject").text());
                        hit.put("PageIndex", page);
                        hit.put("Length", match.end() - match.start());
                        hits.add(hit);
                    }
                }
            }
        }
        byte[] body = new Gson().toJson(Map.of("Result", hits, "Pagination", next)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> pagination(int book, int page, int pageBreak, int character) {
        return Map.of("LastBookId", book, "LastPageIndex", page, "LastPageBreakIndex", pageBreak, "LastCharacterIndex", character);
    }

    /** The EPUB of a sample book folder, as GET /books/<id>.epub sends it (tests use it to put a book in place). */
    public static byte[] zip(Path folder) throws IOException {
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
