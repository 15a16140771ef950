// Stand-in for the host's task base: a job's task class runs in this process and reports progress and data to its task.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo;
    private Consumer<String> progressSink;

    /** Runs the task with the job's parameters. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Reports how far the task is, in percent, with a description and data. */
    protected void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        if (customData != null) {
            feedbackCustomdata(customData);
        }
        if (progressSink != null) {
            progressSink.accept(percent + "%" + (desc == null ? "" : " " + desc));
        }
    }

    /** Reports data that whoever waits on the task reads from the task's data. */
    protected void feedbackCustomdata(Map<String, Object> data) {
        if (taskInfo != null) {
            taskInfo.setData(JSON.toJSONString(data));
        }
    }

    void bind(TaskInfo info, Consumer<String> progress) {
        this.taskInfo = info;
        this.progressSink = progress;
    }
}
