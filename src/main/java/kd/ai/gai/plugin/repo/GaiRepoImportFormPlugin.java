/*
 * Runs the modal window that imports knowledge-base files. Once files are uploaded through the
 * attachment panel, each file URL goes to GaiRepoImpUtils.execute as its own background task.
 * Those tasks report back through the RepoExpCallbackListener methods, which never touch controls.
 * Instead they write {text, percent} as JSON into the page cache under the key "progress". The
 * progress bar's onProgress reads that entry and updates the tip label and the bar, so the page
 * cache is the only channel between the import tasks and the UI.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.exp.ExpStatusEnum;
import kd.ai.gai.core.repo.exp.GaiRepoImpUtils;
import kd.ai.gai.core.repo.exp.RepoExpCallbackListener;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识库导入界面操作
 */
public class GaiRepoImportFormPlugin extends AbstractFormPlugin implements UploadListener,ProgresssListener,RepoExpCallbackListener {

    private static final Log logger = LogFactory.getLog(GaiRepoImportFormPlugin.class);

    private final static String KEY_ATTACHMENTPANEL = "attachmentpanelap";
    private final static String CONTROL_PROGRESSBARAP = "progressbarap";
    private final static String CONTROL_LABEL_TIPS = "tipslabel";
    /**
     * Panel that afterBindData hides and afterUpload makes visible again.
     */
    private final static String PROGRESS_AP = "flexpanelap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listeners must be registered here, or afterUpload and onProgress never receive
        // events.
        AttachmentPanel panel = (AttachmentPanel) this.getControl(KEY_ATTACHMENTPANEL);
        panel.addUploadListener(this); // 监听上传动作
        ProgressBar bar = (ProgressBar) this.getControl(CONTROL_PROGRESSBARAP);
        bar.addProgressListener(this); // 监听进度加载器状态
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = (ProgressBar) this.getControl(CONTROL_PROGRESSBARAP);
        // The bar starts at bind time, so onProgress is raised from the start. Until an import
        // writes "progress", the cache entry is empty and onProgress does nothing.
        bar.start(); // 开启进度动画效果
        this.getView().setVisible(false, PROGRESS_AP);
    }


    /**
     * 文件上传后
     * @param evt
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> fileUrls = new ArrayList(0);
        // Each element is cast to a Map and its "url" key is read as the file address. An element
        // that is not a Map throws ClassCastException.
        for (Object url: evt.getUrls()){
            fileUrls.add( (String) ((Map) url).get("url"));
        }
        this.getView().setVisible(true, PROGRESS_AP);
        // Inside the anonymous Runnable, `this` would refer to the Runnable, so the form is
        // captured here as the callback target.
        RepoExpCallbackListener listener = this;
        for (String fileUrl: fileUrls){
            // One task runs per file, each with its own GaiRepoImpUtils. All tasks write the same
            // "progress" key, so the UI shows whichever task reported last.
            GaiRepoImpUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // 构建工具类
                    GaiRepoImpUtils utils = new GaiRepoImpUtils(listener);
                    utils.importRepoFile(fileUrl);
                }
            });
        }
        // The attachment panel is hidden once the tasks are dispatched, and nothing in this class
        // shows it again.
        this.getView().setVisible(false, KEY_ATTACHMENTPANEL);
    }

    /**
     * 异步回调更新进度
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String progressJson = getPageCache().get("progress");
        if (!StringUtils.isEmpty(progressJson)) {
            Map<String, String> map = JSONObject.parseObject(progressJson, Map.class);
            String text = map.get("text");
            // The percent is stored as a string. It is "-1" when written by operationResult, and
            // otherwise the value given to updateStatus.
            int percent = Integer.parseInt(map.get("percent"));
            if (percent == -1) { // 结束且出现异常了
                ProgressBar bar = (ProgressBar) this.getControl(CONTROL_PROGRESSBARAP);
                Label label = (Label) this.getControl(CONTROL_LABEL_TIPS);
                label.setText(text);
                progressEvent.setText(text);
                bar.stop();
            } else if (percent >= 100) { // 已完成
                ProgressBar bar = (ProgressBar) this.getControl(CONTROL_PROGRESSBARAP);
                Label label = (Label) this.getControl(CONTROL_LABEL_TIPS);
                label.setText(text);
                progressEvent.setText(text);
                progressEvent.setProgress(100);
                // For example, a stored percent of 100 sets the bar to 100 and shows the final
                // text. Two seconds later clientCallBack receives "close_page" and closes the
                // view.
                this.getView().addClientCallBack("close_page",2000); // 2s后客户端自动回调关闭页面
                bar.stop();
            } else { // 执行中
                progressEvent.setText(text);
                progressEvent.setProgress(percent);
                Label label = (Label) this.getControl(CONTROL_LABEL_TIPS);
                label.setText(text);
            }
        }
    }

    /**
     * 自动关闭页面
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Matches the name registered through addClientCallBack when progress reaches 100.
        if (e.getName().equalsIgnoreCase("close_page")) {
            this.getView().close();
        }
    }

    @Override
    public void updateStatus(ExpStatusEnum impStatus, int percent) {
        // The status value is only logged, while getName becomes the text shown to the user.
        String status = impStatus.getStatus();
        String tips = impStatus.getName();
        logger.info("更新状态：{}，详细信息：{}", status, tips);
        Map<String, String> progress = new HashMap<String, String>(); // 进度
        progress.put("text", tips);
        progress.put("percent", String.valueOf(percent));
        getPageCache().put("progress", JSONObject.toJSONString(progress));
    }

    @Override
    public void operationResult(boolean success, String message) {
        Map<String, String> progress = new HashMap<String, String>(); // 进度
        progress.put("text", message);
        // Writes -1 whatever the success flag is, so onProgress takes its first branch: the bar
        // stops, the message stays on screen and the page does not close.
        progress.put("percent", "-1");
        getPageCache().put("progress", JSONObject.toJSONString(progress));
    }
}
