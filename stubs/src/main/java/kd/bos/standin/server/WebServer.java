// Stand-in for the host's web site: serves the download links the stand-in hands out (attachments, images, temporary files).
package kd.bos.standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.standin.Settings;

/**
 * The site on localhost at the setting web.port: {@code GET /ierp/attachment/download.do?path=P}
 * (and {@code preview.do}) answers the attachment file service's file at P,
 * {@code /ierp/image/download.do?path=P} the image file service's, and
 * {@code /ierp/tempfile/download.do?id=ID} a temporary file; {@code POST /ierp/image/upload.do?path=P}
 * (or {@code attachment/upload.do}) stores the body at P in that file service, as the client's
 * upload does, and answers P; anything else is a 404.
 */
public final class WebServer {
    private static ServerSocket server;

    private WebServer() {
    }

    /** Starts the server (port 0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = new ServerSocket(Integer.parseInt(Settings.get("web.port")), 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ServerSocket socket = server;
            Thread accept = new Thread(() -> accept(socket), "web-standin");
            accept.setDaemon(true);
            accept.start();
        }
        Settings.set("web.port", String.valueOf(server.getLocalPort()));
        return server.getLocalPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server = null;
        }
    }

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException e) {
                // the server was stopped or the client left
            }
        }
    }

    /**
     * Answers one request. The socket is read by hand, as the links keep their path unescaped
     * ("[", "]" and UTF-8 text), which a browser sends as it is; they also join the context path
     * and the page with "//".
     */
    private static void serve(Socket client) throws IOException {
        InputStream request = client.getInputStream();
        String[] line = line(request).split(" ");
        int length = 0;
        for (String header = line(request); !header.isEmpty(); header = line(request)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String target = line.length > 1 ? line[1] : "";
        int q = target.indexOf('?');
        String page = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
        String arg = "";
        for (String param : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
            if (param.startsWith("path=") || param.startsWith("id=")) {
                arg = URLDecoder.decode(param.substring(param.indexOf('=') + 1), StandardCharsets.UTF_8);
            }
        }
        InputStream in = null;
        try {
            if (line[0].equals("POST") && page.matches("/ierp/(image|attachment)/upload\\.do")) {
                FileService files = page.startsWith("/ierp/image") ? FileServiceFactory.getImageFileService()
                        : FileServiceFactory.getAttachmentFileService();
                String path = files.upload(new FileItem(arg.substring(arg.lastIndexOf('/') + 1), arg,
                        new ByteArrayInputStream(request.readNBytes(length))));
                in = new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8));
            } else if (page.equals("/ierp/attachment/download.do") || page.equals("/ierp/attachment/preview.do")) {
                in = extension(arg);
            } else if (page.equals("/ierp/image/download.do")) {
                in = FileServiceFactory.getImageFileService().getInputStream(arg);
            } else if (page.equals("/ierp/tempfile/download.do")) {
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream("tempfile/download.do?id=" + arg);
            }
        } catch (UncheckedIOException | IllegalArgumentException e) {
            in = null;
        }
        OutputStream out = client.getOutputStream();
        if (in == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String name = URLEncoder.encode(arg.substring(arg.lastIndexOf('/') + 1), StandardCharsets.UTF_8).replace("+", "%20");
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename*=UTF-8''"
                + name + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        try (InputStream file = in) {
            file.transferTo(out);
        }
        out.flush();
    }

    /**
     * An attachment as the site hands it out: through the file-service extension named by the
     * setting fileservice.extension (a class with {@code InputStream decode(String path)}) where
     * one is set, else straight from the attachment file service.
     */
    private static InputStream extension(String path) {
        String name = Settings.get("fileservice.extension");
        if (name == null || name.isBlank()) {
            return FileServiceFactory.getAttachmentFileService().getInputStream(path);
        }
        try {
            Object ext = Class.forName(name).getConstructor().newInstance();
            return (InputStream) ext.getClass().getMethod("decode", String.class).invoke(ext, path);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** One line of the request (UTF-8), without its end. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                bytes.write(b);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
