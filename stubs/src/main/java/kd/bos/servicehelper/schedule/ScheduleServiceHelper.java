// Stand-in for the host's schedule service: jobs are stored rows (sch_job); enabled jobs run every schedule.interval.s seconds while the Shell runs, or when asked.
package kd.bos.servicehelper.schedule;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobExecutor;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public class ScheduleServiceHelper {
    private static final String ENTITY = "sch_job";

    /** Stores the job under its id (a number here; a job without one gets a new id); returns the id. */
    public static String createJob(JobInfo job) {
        DynamicObject row = new DynamicObject(Store.get().type(ENTITY));
        if (job.getId() != null && job.getId().matches("\\d+")) {
            row.set("id", Long.parseLong(job.getId()));
        }
        row.set("number", job.getNumber());
        row.set("name", job.getName());
        row.set("appid", job.getAppId());
        row.set("jobtype", job.getJobType() == null ? null : job.getJobType().name());
        row.set("taskclassname", job.getTaskClassname());
        row.set("params", JSON.toJSONString(job.getParams()));
        row.set("enable", job.isEnable());
        row.set("runbyuserid", job.getRunByUserId());
        row.set("runbyorgid", job.getRunByOrgId());
        row.set("runbylang", job.getRunByLang() == null ? null : job.getRunByLang().name());
        Store.get().save(row);
        job.setId(String.valueOf(row.getPkValue()));
        return job.getId();
    }

    /** Deletes the job; false when there is no such job. */
    public static boolean deleteJob(String jobId) {
        if (Store.get().load(ENTITY, jobId) == null) {
            return false;
        }
        Store.get().delete(ENTITY, jobId);
        return true;
    }

    /** Runs every enabled job once, in this thread; returns "NUMBER: STATUS" per job. */
    public static java.util.List<String> runEnabledJobs() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (DynamicObject row : Store.get().loadAll(ENTITY)) {
            if (!row.getBoolean("enable")) {
                continue;
            }
            JobInfo job = new JobInfo();
            job.setId(String.valueOf(row.getPkValue()));
            job.setNumber(row.getString("number"));
            job.setName(row.getString("name"));
            job.setTaskClassname(row.getString("taskclassname"));
            job.setParams(JSON.parseObject(row.getString("params")));
            TaskInfo task = JobExecutor.run(job, line -> { });
            lines.add(job.getNumber() + ": " + task.getStatus() + (task.getFailureReason() == null ? "" : " " + task.getFailureReason()));
        }
        return lines;
    }

    /** Runs the enabled jobs every schedule.interval.s seconds on a daemon thread (the host's schedule). */
    public static void startSchedule() {
        long seconds = Long.parseLong(Settings.get("schedule.interval.s"));
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-schedule");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> {
            try {
                runEnabledJobs().forEach(line -> org.slf4j.LoggerFactory.getLogger(ScheduleServiceHelper.class).info("scheduled job {}", line));
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(ScheduleServiceHelper.class).error("scheduled jobs failed", e);
            }
        }, seconds, seconds, java.util.concurrent.TimeUnit.SECONDS);
    }
}
