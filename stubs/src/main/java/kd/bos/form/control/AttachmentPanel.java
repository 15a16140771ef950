// Stand-in for the host's attachment panel: keeps the files uploaded to it and raises the upload events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    /** The files uploaded so far: maps of name, url, size, type, uid and createdate (epoch milliseconds). */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /**
     * A person uploads a file that the client has put at a temporary url: before-upload, upload (a
     * listener may refuse it), then the panel keeps it and after-upload follows.
     */
    public void upload(String name, int size, String url) {
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this);
        for (BeforeAttachmentUploadListener l : new ArrayList<>(beforeUploadListeners)) {
            l.beforeAttachmentUpload(before);
        }
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("uid", UUID.randomUUID().toString());
        file.put("name", name);
        file.put("url", url);
        file.put("size", size);
        int dot = name.lastIndexOf('.');
        file.put("type", dot < 0 ? "" : name.substring(dot + 1).toLowerCase());
        file.put("createdate", System.currentTimeMillis());
        UploadEvent evt = new UploadEvent(this, new Object[]{file});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        if (evt.isCancel()) {
            record("upload refused: " + name + (evt.getCancelMsg() == null ? "" : " " + evt.getCancelMsg()));
            return;
        }
        attachments.add(file);
        record("uploaded " + name + " (" + size + " bytes)");
        if (getView() != null) {
            // as the host, the page keeps what its panels took until the save binds it to the record
            String cacheKey = "TampAttCache" + getView().getPageId();
            String cached = getView().getPageCache().get(cacheKey);
            com.alibaba.fastjson.JSONObject panels = cached == null || cached.isEmpty()
                    ? new com.alibaba.fastjson.JSONObject() : com.alibaba.fastjson.JSON.parseObject(cached);
            panels.put(getKey(), attachments);
            getView().getPageCache().put(cacheKey, panels.toJSONString());
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }
}
