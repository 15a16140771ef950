package kd.ai.gai.core.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.url.UrlService;

/**
 * The addresses at which the site previews and downloads a file of the file service.
 */
public final class FilePreviewService {
    private FilePreviewService() {
    }

    /** The preview address of a file, by its path in the file service. */
    public static String getPreviewUrl(String path) {
        return UrlService.getDomainContextUrl() + "/attachment/preview.do?path=" + encode(path);
    }

    /** The download address of a file, by its path in the file service. */
    public static String getDownloadUrl(String path) {
        return UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + encode(path);
    }

    private static String encode(String path) {
        return path == null ? "" : URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
