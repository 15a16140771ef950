/*
 * Runs a knowledge-repository export behind a progress-bar dialog and then opens the resulting zip
 * for download. afterBindData reads RepoId and RepoNumber from the show parameters, starts the
 * bar, and hands the zip-writing task to GaiRepoExpUtils.execute, with this plugin as the status
 * listener. Progress passes through the page cache under "progress" as JSON with text and percent:
 * updateStatus, operationResult and the task's exception handler write it, and onProgress reads it
 * on each bar tick. A percent of -1 stops the bar with an error. A percent of 100 or more
 * schedules the "close_page" callback, which closes the dialog and opens the download address
 * built from the cached zip path.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.repo.exp.ExpStatusEnum;
import kd.ai.gai.core.repo.exp.GaiRepoExpUtils;
import kd.ai.gai.core.repo.exp.RepoExpCallbackListener;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiRepoExportFormPlugin extends AbstractFormPlugin implements RepoExpCallbackListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(GaiRepoExportFormPlugin.class);
    private static final String CONTROL_PROGRESSBARAP = "progressbarap";
    private static final String REPO_ZIP_FILE_PATH_CACHE = "REPO_ZIP_FILE_PATH_CACHE";
    private static final String CONTROL_LABEL_TIPS = "tipslabel";

    /**
     * Registers this plugin on the progress bar, which is how onProgress receives its ticks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getControl(CONTROL_PROGRESSBARAP);
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object repoPk = formShowParameter.getCustomParam("RepoId");
        String repoNumber = (String) formShowParameter.getCustomParam("RepoNumber");
        // RepoId must arrive as a Long; it is cached as a string next to the number.
        this.getPageCache().put("cache_repo_pk", String.valueOf((Long) repoPk));
        this.getPageCache().put("cache_repo_number", repoNumber);

        ProgressBar bar = this.getControl(CONTROL_PROGRESSBARAP);
        bar.start();
        RepoExpCallbackListener listener = this;

        GaiRepoExpUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs inside the background task. The listener receives status updates, and
                    // the returned path is cached for clientCallBack.
                    String zipFilePath = GaiRepoExpUtils.writeRepoZipFile((Long) repoPk, repoNumber, listener);
                    logger.info("【知识库导出- 生成的zip文件地址:{}】", zipFilePath);
                    GaiRepoExportFormPlugin.this.getPageCache().put(REPO_ZIP_FILE_PATH_CACHE, zipFilePath);
                } catch (Exception e) {
                    // Any failure is written as a percent -1 entry, so the next onProgress tick
                    // shows the message and stops the bar.
                    Map<String, String> progress = new HashMap();
                    progress.put("text", e.getMessage());
                    progress.put("percent", "-1");
                    GaiRepoExportFormPlugin.this.getPageCache().put("progress", JSONObject.toJSONString(progress));
                }
            }
        });
    }


    /**
     * Returns early until the first progress entry has been written.
     */
    public void onProgress(ProgressEvent progressEvent) {
        String progressJson = this.getPageCache().get("progress");
        if (progressJson == null) {
            return;
        }
        Map<String, String> map = (Map) JSONObject.parseObject(progressJson, Map.class);
        String text = (String) map.get("text");
        // Percent is stored as a string and parsed here; for example, "45" sets the bar to 45 and
        // copies the text into the tips label.
        int percent = Integer.parseInt((String) map.get("percent"));
        // A value of -1 is handled only by the first branch below; the other branches are skipped.
        if (percent == -1) {//异常情况
            ProgressBar bar = this.getControl(CONTROL_PROGRESSBARAP);
            Label label = this.getControl(CONTROL_LABEL_TIPS);
            label.setText(text);
            progressEvent.setText(text);
            bar.stop();
            this.getView().showErrorNotification(text);
        } else if (percent >= 100) {
            ProgressBar bar = this.getControl(CONTROL_PROGRESSBARAP);
            Label label = this.getControl(CONTROL_LABEL_TIPS);
            label.setText(text);
            progressEvent.setText(text);
            progressEvent.setProgress(100);
            // The dialog closes 2000 ms after completion through the "close_page" client callback.
            this.getView().addClientCallBack("close_page", 2000);
            bar.stop();
        } else {
            progressEvent.setText(text);
            progressEvent.setProgress(percent);

            Label label = this.getControl(CONTROL_LABEL_TIPS);
            label.setText(text);
        }

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Matches the callback name case-insensitively and reads the zip path that the background
        // task cached.
        if (e.getName().equalsIgnoreCase("close_page")) {
            String zipFilePath = this.getPageCache().get(REPO_ZIP_FILE_PATH_CACHE);
            // The address is the client context path plus "/attachment/download.do?path=" followed
            // by the cached path as stored.
            String downloadUrl = RequestContext.get().getClientFullContextPath() + "/attachment/download.do?path=" + zipFilePath;
            this.getView().close();
            this.getView().openUrl(downloadUrl);
        }
    }

    /**
     * Turns an export stage into the cached progress entry, using the enum's name as display text
     * and the caller's percent.
     */
    public void updateStatus(ExpStatusEnum expStatusEnum, int percent) {
        String status = expStatusEnum.getStatus();
        String tips = expStatusEnum.getName();
        logger.info("更新导出状态：{}，详细信息：{}", status, tips);
        Map<String, String> progress = new HashMap();
        progress.put("text", tips);
        progress.put("percent", String.valueOf(percent));
        this.getPageCache().put("progress", JSONObject.toJSONString(progress));
    }

    /**
     * Writes the message with percent -1 whatever the success flag is, so onProgress handles it
     * through its error branch.
     */
    public void operationResult(boolean success, String message) {
        Map<String, String> progress = new HashMap();
        progress.put("text", message);
        progress.put("percent", "-1");
        this.getPageCache().put("progress", JSONObject.toJSONString(progress));
    }
}
