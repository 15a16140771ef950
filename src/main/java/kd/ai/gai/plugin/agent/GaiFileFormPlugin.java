/*
 * Backs a file record form with an attachment panel. New records default the creating organization
 * to the root organization, each upload copies the file's name, size and type into model fields,
 * and after any operation the record's own primary key is copied into "fileid".
 */
package kd.ai.gai.plugin.agent;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class GaiFileFormPlugin extends AbstractFormPlugin implements UploadListener {
	private static final Log log = LogFactory.getLog(GaiFileFormPlugin.class);

	private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

	@Override
	public void registerListener(EventObject e) {
		// 获取控件实例
		AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(KEY_ATTACHMENTPANELAP);

		// 注册附件控件上传事件
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		getModel().setValue("createorg", rootOrgId);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// 获取控件上传成功的附件信息
		for (Object url : evt.getUrls()) {
			Map<String, Object> map = (Map<String, Object>) url;
			String name = (String) map.get("name");
			getModel().setValue("name", name);
			getModel().setValue("filesize", map.get("size"));
			getModel().setValue("filetype", map.get("type"));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// This runs after every operation, not only saves, and copies whatever primary key the
		// data entity holds at that moment.
		getModel().setValue("fileid", getModel().getDataEntity(true).getPkValue());
	}
}
