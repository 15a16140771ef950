// Stand-in for the host's temporary file cache: files in a folder under the "data.dir" setting, reached by a download URL until they expire.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.standin.Settings;

public class TempFileCache {
    private static final String URL_PREFIX = "tempfile/download.do?id=";

    /** When each stored file expires, by id. */
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Stores the stream as a file that lives timeoutSeconds; returns its download URL. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        Path file = dir(id).resolve(Paths.get(name).getFileName().toString());
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expiry.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return URL_PREFIX + id;
    }

    /** The content behind a download URL (with or without the site prefix), or null when it is unknown or expired. */
    public InputStream getInputStream(String url) {
        Path file = file(url);
        if (file == null) {
            return null;
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the file behind a download URL. */
    public void remove(String url) {
        String id = id(url);
        if (id != null) {
            expiry.remove(id);
            delete(dir(id));
        }
    }

    private Path file(String url) {
        String id = id(url);
        Long until = id == null ? null : expiry.get(id);
        if (until == null) {
            return null;
        }
        if (System.currentTimeMillis() > until) {
            remove(url);
            return null;
        }
        try (Stream<Path> files = Files.list(dir(id))) {
            return files.findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static String id(String url) {
        if (url == null) {
            return null;
        }
        int i = url.indexOf(URL_PREFIX);
        if (i < 0) {
            return null;
        }
        String id = url.substring(i + URL_PREFIX.length());
        int end = id.indexOf('&');
        id = end < 0 ? id : id.substring(0, end);
        return id.matches("[0-9a-f]{32}") ? id : null;
    }

    private static Path dir(String id) {
        return Paths.get(Settings.get("data.dir"), "tempfiles", id);
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
