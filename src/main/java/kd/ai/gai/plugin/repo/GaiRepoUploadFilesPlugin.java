package kd.ai.gai.plugin.repo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The upload dialog of a document repository ({@code gai_repo_upload_files}): OK hands the files
 * uploaded to the panel (type, name, size, url, createdate) back to the repository form.
 */
public class GaiRepoUploadFilesPlugin extends AbstractFormPlugin {
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        AttachmentPanel panel = getView().getControl(KEY_ATTACHMENTPANELAP);
        List<Map<String, Object>> files = new ArrayList<>(panel.getAttachmentData());
        getView().returnDataToParent(files);
        getView().close();
    }
}
