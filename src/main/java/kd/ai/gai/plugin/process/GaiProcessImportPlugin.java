/*
 * Runs an import dialog in which the user picks an import type and uploads files into an
 * attachment panel. Any upload carrying an attachment larger than 50 MB is rejected. OK hands the
 * panel's files and the chosen import type back to the opening form. Choosing the cover import
 * type shows a hint label, which starts hidden. Cancel drops the uploaded files from the temporary
 * file cache before closing, so nothing is returned to the parent.
 */
package kd.ai.gai.plugin.process;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;

/**
 * @description: 流程导入插件
 */
public class GaiProcessImportPlugin extends AbstractFormPlugin implements ClickListener, UploadListener, BeforeAttachmentUploadListener {
	private static final String btnok = "btnok";
	private static final String btncancel = "btncancel";
	private static final String file_upload = "file_upload";
	/**
	 * Limit in bytes: 50 * 1024 * 1024 = 52,428,800, which is the 50M named in the user messages.
	 */
	private static final int file_max_size = 50 * 1024 * 1024;

	// 导入类型
	private static final String KEY_IMPORT_TYPE = "importtype";
	private static final String KEY_FILES = "files";

	private static final String KEY_COVER = "cover";

	private static final String KEY_LABELAP = "labelap";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(btnok);
		addClickListeners(btncancel);
		AttachmentPanel attachmentPanel = getView().getControl(file_upload);
		attachmentPanel.addUploadListener(this);
		//上传前检查
		attachmentPanel.addBeforeUploadListener(this);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The hint label starts hidden because no import type has been switched to cover yet.
		getView().setVisible(Boolean.FALSE, KEY_LABELAP);

	}

	@Override
	public void beforeAttachmentUpload(BeforeAttachmentUploadEvent arg0) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (propertyName.equals(KEY_IMPORT_TYPE)) {
			// Only the first change entry is read, and its new value is compared with cover
			// ignoring case, so COVER also shows the label while any other type hides it.
			ChangeData data = e.getChangeSet()[0];
			// 当为覆盖导入时，显示提示信息
			getView().setVisible(StringUtils.equalsIgnoreCase(KEY_COVER, data.getNewValue().toString()), KEY_LABELAP);
		}
	}

	// 上传文件事件
	@Override
	public void upload(UploadEvent evt) {
		Object[] urls = evt.getUrls();

		// 检查上传的附件大小
		if (Objects.nonNull(urls) && urls.length > 0) {
			for (Object url : urls) {
				// Only map-shaped URL entries carry a size to check; other entries are passed
				// over.
				if (url instanceof LinkedHashMap) {
					@SuppressWarnings("unchecked")
					Map<String, Object> attUrl = (Map<String, Object>) url;
					boolean no_status = !checkFileSize(attUrl);
					// The first oversized attachment cancels the whole upload event and stops the
					// scan.
					if (no_status) {
						evt.setCancel(true);
						evt.setCancelMsg("上传的附件文件大于50M,请重新上传");
						break;
					}
				}
			}
		}
	}

	private boolean checkFileSize(Map<String, Object> attUrl) {
		// The size is read as an Integer and compared with file_max_size: 60,000,000 exceeds
		// 52,428,800 and fails, while exactly 52,428,800 passes.
		Integer size = (Integer) attUrl.get("size");
		if (size > file_max_size) {
			return false;
		}
		return true;
	}

	@Override
	public void click(EventObject evt) {
		AttachmentPanel panel = this.getControl(file_upload);
		List<Map<String, Object>> files = panel.getAttachmentData();
		Button button = (Button) evt.getSource();
		String buttonOp = button.getKey();
		if (btnok.equals(buttonOp)) {
			if (CollectionUtils.isEmpty(files)) {
				getView().showTipNotification("请先上传文件");
				return;
			} else {
				//检查上传文件大小
				for (Map<String, Object> file : files) {
					boolean no_status = !checkFileSize(file);
					if (no_status) {
						getView().showTipNotification("上传的附件文件大于50M,请重新上传");
						return;
					}
				}

				// The parent receives the panel's attachment maps under files and the current
				// import type value under importtype.
				Map<String, Object> map = new HashMap<>();
				map.put(KEY_FILES, files);
				map.put(KEY_IMPORT_TYPE, this.getModel().getValue(KEY_IMPORT_TYPE));
				this.getView().returnDataToParent(map);
				getView().close();
			}
		} else if (btncancel.equals(buttonOp)) {
			// 取消按钮，把缓存都删了
			for (Map<String, Object> file : files) {
				String url = (String) file.get("url");

				CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url);
			}
			getView().close();

		}
	}
}
