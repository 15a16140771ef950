// Stand-in for the host's job progress form plug-in: runs the job, shows its progress and hands its task back on closing.
package kd.bos.schedule.form;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobExecutor;
import kd.bos.standin.FormView;

public class JobFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        // The job runs here at once, in this thread, while the form binds its data, whereas the
        // host runs it in its schedule service.
        JobFormInfo info = getView().getFormShowParameter().getCustomParam(JobForm.PARAM);
        FormView view = (FormView) getView();
        view.record("job " + info.getCaption() + " running");
        TaskInfo task = JobExecutor.run(info.getJobInfo(), line -> view.record("job progress " + line));
        view.record("job " + info.getCaption() + " " + task.getStatus().toLowerCase()
                + (task.getFailureReason() == null ? "" : ": " + task.getFailureReason().split("\n", 2)[0]));
        Map<String, String> result = new HashMap<>();
        result.put("taskinfo", JSON.toJSONString(task));
        getView().returnDataToParent(result);
        getView().close();
    }
}
