// Stand-in for the host's file service: files kept in a folder under the "data.dir" setting, by path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.standin.Settings;

public class FileService {
    private final String kind;

    FileService(String kind) {
        this.kind = kind;
    }

    /** Stores the item at its path, replacing what was there; returns the path. */
    public String upload(FileItem item) {
        String path = normalise(item.getPath());
        Path file = file(path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The content at a path; the caller closes it. */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(normalise(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(normalise(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String normalise(String path) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("a file needs a path");
        }
        String p = path.replace('\\', '/');
        return p.startsWith("/") ? p : "/" + p;
    }

    private Path file(String path) {
        Path root = Paths.get(Settings.get("data.dir"), "files", kind).toAbsolutePath().normalize();
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file service: " + path);
        }
        return file;
    }
}
