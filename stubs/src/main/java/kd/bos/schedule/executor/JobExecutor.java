// Stand-in for the host's job executor: runs a job's task at once in this thread and keeps the outcome on its task.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.util.ExceptionUtils;

public final class JobExecutor {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(JobExecutor.class);

    private JobExecutor() {
    }

    /** Runs the job's task class; progress lines go to the sink. The task comes back COMPLETED or FAILED. */
    public static TaskInfo run(JobInfo job, Consumer<String> progress) {
        TaskInfo info = new TaskInfo();
        info.setId(UUID.randomUUID().toString().replace("-", ""));
        info.setJobId(job.getId());
        info.setTraceId(RequestContext.get().getTraceId());
        info.setStatus("RUNNING");
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getConstructor().newInstance();
            task.bind(info, progress);
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
            info.setStatus("COMPLETED");
        } catch (Exception e) {
            LOG.error("job {} failed", job.getName(), e);
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            info.setStatus("FAILED");
            info.setFailureReason(ExceptionUtils.getExceptionStackTraceMessage(cause));
        }
        return info;
    }
}
