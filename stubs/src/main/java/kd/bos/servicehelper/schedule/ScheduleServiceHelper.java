// Stand-in for the host's schedule service: jobs are stored rows (sch_job); a job runs when it is dispatched.
package kd.bos.servicehelper.schedule;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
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
}
