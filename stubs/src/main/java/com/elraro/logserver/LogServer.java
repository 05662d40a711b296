package com.elraro.logserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the log server, on 127.0.0.1: keeps the app log records, the crash summaries and
 * the crash stacks that LogCatcherService posts. Run on its own: LogServer <port>.
 */
public class LogServer {
    public static final String LOG_PATH = "/logaccesshttp-newmq/rest/shine/log";
    public static final String ERROR_PATH = "/logaccesshttp/rest/errorinfo/addError/";
    public static final String ERROR_INFO_PATH = "/logaccesshttp/rest/errorinfo/addErrorInfo/";

    private final HttpServer server;
    private final PrintStream out;
    private final List<String> records = new CopyOnWriteArrayList<String>();
    private final List<String> errors = new CopyOnWriteArrayList<String>();
    private final Map<String, String> stacks = new ConcurrentHashMap<String, String>();

    /** Listens on 127.0.0.1 at port, or at a free port when it is 0; prints what it keeps to out, if given. */
    public LogServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The app log records, one JSON text each. */
    public List<String> getRecords() {
        return records;
    }

    /** The crash summaries, one JSON text each. */
    public List<String> getErrors() {
        return errors;
    }

    /** The crash stacks by error digest. */
    public Map<String, String> getStacks() {
        return stacks;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!path.equals(LOG_PATH) && !path.equals(ERROR_PATH) && !path.equals(ERROR_INFO_PATH)) {
                answer(exchange, 404, "");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
            } else if (path.equals(LOG_PATH)) {
                String body = read(new GZIPInputStream(exchange.getRequestBody()));
                for (String line : body.split("\n")) {
                    if (!line.trim().isEmpty())
                        keep(records, line);
                }
                answer(exchange, 200, "");
            } else if (path.equals(ERROR_PATH)) {
                String body = read(exchange.getRequestBody());
                String digest = field(body, "errorDigest");
                keep(errors, body);
                answer(exchange, 200, digest != null && stacks.containsKey(digest) ? "0" : "1");
            } else {
                String body = read(exchange.getRequestBody());
                String digest = field(body, "errorDigest");
                String stack = field(body, "errorStack");
                if (digest == null || stack == null) {
                    answer(exchange, 400, "");
                    return;
                }
                stacks.put(digest, stack);
                if (out != null)
                    out.println(body);
                answer(exchange, 200, "");
            }
        } catch (RuntimeException | IOException e) {
            answer(exchange, 400, "");
        }
    }

    private void keep(List<String> list, String record) {
        list.add(record);
        if (out != null)
            out.println(record);
    }

    private static String field(String json, String name) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(Integer.parseInt(args[0]), System.out);
        System.out.println("log server on 127.0.0.1:" + server.getPort());
    }
}
