package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import kd.ai.gai.core.domain.dto.FilePreviewParams;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.service.FilePreviewService;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The files users hand to the chat, recorded in gai_file and kept in the attachment file service.
 */
public final class FileService {
    private static final String ENTITY = "gai_file";

    private FileService() {
    }

    /**
     * Records a file whose URL is a temporary upload (or a path already in the file service):
     * an upload moves into the file service. The file comes back with its id, its path as URL
     * and its preview address; its name, size and type are kept for the preview.
     */
    public static FileInfo save(FileInfo fileInfo) {
        long id = ID.genLongId();
        String path = store(id, fileInfo.getName(), fileInfo.getFileUrl());
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", id);
        row.set("name", fileInfo.getName());
        row.set("filesize", fileInfo.getFileSize());
        row.set("filetype", fileInfo.getFileType());
        row.set("fileid", id);
        row.set("fileurl", path);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});

        FilePreviewParams preview = new FilePreviewParams();
        preview.setFileName(fileInfo.getName());
        preview.setSize(fileInfo.getFileSize());
        preview.setFileType(fileInfo.getFileType());
        EngineCache.getAppCacheForFile().put("filePreview" + id, JSON.toJSONString(preview));

        FileInfo saved = new FileInfo();
        saved.setId(id);
        saved.setName(fileInfo.getName());
        saved.setFileSize(fileInfo.getFileSize());
        saved.setFileType(fileInfo.getFileType());
        saved.setFileUrl(path);
        saved.setPreviewUrl(FilePreviewService.getPreviewUrl(path));
        return saved;
    }

    /**
     * Puts a text into the temporary file cache as a UTF-8 file of the given name, for the client
     * to download; returns its "url", "name" and "size".
     */
    public static java.util.Map<String, Object> uploadStringToCacheFile(String fileName, String content) {
        byte[] bytes = content == null ? new byte[0] : content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new java.io.ByteArrayInputStream(bytes), 2 * 3600);
        java.util.Map<String, Object> file = new java.util.HashMap<>(4);
        file.put("url", url);
        file.put("name", fileName);
        file.put("size", bytes.length);
        return file;
    }

    private static String store(long id, String name, String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            if (in == null) {
                return url;
            }
            RequestContext rc = RequestContext.get();
            String path = String.join("/", "", rc.getTenantId(), rc.getAccountId(), "gai", "file", String.valueOf(id), name);
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
