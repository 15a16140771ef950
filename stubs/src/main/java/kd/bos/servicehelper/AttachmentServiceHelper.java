// Stand-in for the host's attachment service: attachments of a bill's panel are stored rows (bos_attachment) whose files are in the attachment file service.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.standin.Store;

public final class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    /** Copies a temporary file into the attachment file service under the bill; returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName) {
        RequestContext rc = RequestContext.get();
        String path = String.join("/", "", rc.getTenantId(), rc.getAccountId(), appId, formId, String.valueOf(pkId),
                UUID.randomUUID().toString().replace("-", ""), fileName);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            if (in == null) {
                throw new KDBizException("the temporary file has expired: " + tempUrl);
            }
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Binds files uploaded to a panel to a bill, as saving the bill does: each file (keys name, url
     * of its temporary file, size, type, uid) moves into the file service and becomes an attachment.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> files) {
        for (Map<String, Object> f : files) {
            String name = (String) f.get("name");
            DynamicObject row = new DynamicObject(Store.get().type(ENTITY));
            row.set("formid", formId);
            row.set("interid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            row.set("name", name);
            row.set("url", saveTempToFileService((String) f.get("url"), "bos", formId, pkId, name));
            row.set("size", f.get("size") == null ? 0L : Long.parseLong(f.get("size").toString()));
            row.set("type", f.get("type"));
            row.set("uid", f.get("uid"));
            row.set("createtime", new Date());
            Store.get().save(row);
        }
    }

    /**
     * The attachments of a bill's panel, oldest first: maps of name, url (the path in the
     * attachment file service), size (a Long), type, uid and createdate.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : Store.get().loadAll(ENTITY)) {
            if (formId.equalsIgnoreCase(row.getString("formid")) && String.valueOf(pkId).equals(row.getString("interid"))
                    && attachKey.equalsIgnoreCase(row.getString("attachkey"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", row.getString("name"));
                m.put("url", row.getString("url"));
                m.put("size", row.getLong("size"));
                m.put("type", row.getString("type"));
                m.put("uid", row.getString("uid"));
                m.put("createdate", row.getDate("createtime"));
                list.add(m);
            }
        }
        return list;
    }
}
