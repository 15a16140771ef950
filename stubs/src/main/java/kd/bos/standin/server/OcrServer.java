// Stand-in for the outside OCR server: bill recognition over HTTP, answered from the file it is sent.
package kd.bos.standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import kd.bos.standin.Settings;

/**
 * An OCR server on localhost at the setting ocr.port: {@code POST /ocr/ACTION} with the file as
 * the body and its name in the header {@code X-File-Name} answers
 * {@code {"code": 0, "data": {file_name, file_size, file_type, text[, pages][, width, height]}}}:
 * the text of a PDF or a text file, the size in pixels of an image.
 */
public final class OcrServer {
    private static HttpServer server;

    private OcrServer() {
    }

    /** Starts the server on the setting ocr.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Settings.get("ocr.port"))), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/ocr/", OcrServer::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ocr-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            Settings.set("ocr.port", String.valueOf(server.getAddress().getPort()));
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] file = ex.getRequestBody().readAllBytes();
        String name = ex.getRequestHeaders().getFirst("X-File-Name");
        JSONObject resp = new JSONObject(true);
        if (!"POST".equals(ex.getRequestMethod()) || name == null || file.length == 0) {
            resp.put("code", 400);
            resp.put("message", "POST the file with its name in X-File-Name");
            send(ex, 400, resp);
            return;
        }
        String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        JSONObject data = new JSONObject(true);
        data.put("file_name", name);
        data.put("file_size", file.length);
        data.put("file_type", type);
        String text = "";
        if ("pdf".equals(type)) {
            try (PDDocument doc = PDDocument.load(file)) {
                text = new PDFTextStripper().getText(doc);
                data.put("pages", doc.getNumberOfPages());
            }
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
            if (image != null) {
                data.put("width", image.getWidth());
                data.put("height", image.getHeight());
            } else {
                text = new String(file, StandardCharsets.UTF_8);
            }
        }
        data.put("text", text.trim());
        resp.put("code", 0);
        resp.put("data", data);
        send(ex, 200, resp);
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
