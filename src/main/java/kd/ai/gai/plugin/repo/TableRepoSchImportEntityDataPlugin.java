/*
 * Provides a form that sets up a scheduled background job to sync source business data into one
 * table knowledge repository. The repository id comes from the "StructRepoID" custom parameter,
 * and the form will not open without it. The scheduler job is created with that same id, so
 * beforeBindData can find and show the repo's existing job by querying sch_job on the repository
 * id. The OK button creates a job. The rebuild button first deletes the job with that id, clears
 * the shown number, and only then creates a new one.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TableRepoSchImportEntityDataPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(TableRepoSchImportEntityDataPlugin.class);

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_REBUILD = "btnrebuild";
    private static final String KEY_JOB_NUMBER = "jobnumber";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Object structRepoId = e.getFormShowParameter().getCustomParam("StructRepoID");
        // The parameter is cast to Long, and an id of 0 counts as missing; cancelling stops the
        // form from opening and shows the message instead.
        if (structRepoId == null || (Long) structRepoId == 0) {
            e.setCancel(true);
            e.setCancelMessage("缺少知识库信息。请在表格知识数据列表界面打开。");
            return;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Object structRepoId = getView().getFormShowParameter().getCustomParam("StructRepoID");
        // Looks up the job by the repository id, since createJob stores the job under that id; if
        // no job exists, the job number field keeps whatever value it had.
        DynamicObject dObjSchJob =
                QueryServiceHelper.queryOne("sch_job", "id,number", new QFilter[] {
                        new QFilter("id", "=", structRepoId.toString())
                });
        if (dObjSchJob != null) {
            getView().getModel().setValue(KEY_JOB_NUMBER, dObjSchJob.get("number"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are routed to click below, which tells them apart by control key.
        this.addClickListeners(new String[] {KEY_BTN_OK, KEY_BTN_REBUILD});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // OK creates a job without touching any existing one, while rebuild passes true so the old
        // job is deleted first.
        if (key.equals(KEY_BTN_OK)) {
            createJob(false);
        }
        if (key.equals(KEY_BTN_REBUILD)) {
            createJob(true);
        }
    }

    /**
     * Finds deleteJob(String) by reflection and calls it statically or on a new
     * ScheduleServiceHelper, depending on its modifiers. It returns deleteJob's Boolean result, or
     * false if lookup or invocation throws.
     */
    private boolean deleteOldJob(String jobId) {
        boolean deleteResult = false;
        boolean isStatic = false;
        try {
            Method method = ScheduleServiceHelper.class.getMethod("deleteJob", String.class);
            isStatic = Modifier.isStatic(method.getModifiers());
            if (isStatic)
                deleteResult = (Boolean) method.invoke((Object) null, jobId);
            else {
                deleteResult = (Boolean) method.invoke(new ScheduleServiceHelper(), jobId);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            // If getMethod itself fails, isStatic is still false, so the message names the
            // non-static call.
            logger.error(String.format("调用[ScheduleServiceHelper]的%s[deleteJob]失败", isStatic ? "静态方法" : "非静态方法"), ex);
        }
        return deleteResult;
    }

    private void createJob(boolean reCreate) {
        // 获取相关参数
        Object structRepoId = getView().getFormShowParameter().getCustomParam("StructRepoID");
        StructRepo structRepo = GaiStructRepoHelper.queryStructRepo((Long) structRepoId);
        // For example, a source object numbered "bill" and a repository numbered "R1" give a name
        // ending in "[bill]…[R1]".
        String jobName = String.format("同步[%s]数据到表格知识库[%s]", structRepo.getSourceBizObjectNumber(), structRepo.getNumber());
        // The number is "repoScheduleJob-" followed by the current epoch milliseconds, for example
        // 12345 gives "repoScheduleJob-12345".
        String jobNumber = String.format("repoScheduleJob-%s", System.currentTimeMillis());

        if (reCreate) {
            // Deletes by the repository id string, which is the same id used as the job id when
            // creating below.
            boolean bDeleted = deleteOldJob(structRepoId.toString());
            // A failed delete stops the rebuild before a new job is created, so the old job and
            // its shown number are left as they were.
            if (bDeleted == false) {
                getView().showErrorNotification("重建失败。删除原有的调度作业失败。");
                return;
            }

            // Cleared after a successful delete, so the field no longer shows the number of a job
            // that is gone.
            getView().getModel().setValue(KEY_JOB_NUMBER, "");
        }

        // 新建作业
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("gai");
        jobInfo.setJobType(JobType.BIZ);
        // Using the repository id as the job id ties one job to one repository; beforeBindData and
        // deleteOldJob both rely on this.
        jobInfo.setId(structRepoId.toString());
        jobInfo.setName(jobName);
        jobInfo.setNumber(jobNumber);
        jobInfo.setTaskClassname("kd.ai.gai.core.repo.exp.SyncDataToTableRepoTask");
        jobInfo.setEnable(true);
        // The job runs under the current user, organisation and language taken from the request
        // context.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(2);
        params.put("StructRepoID", structRepoId);
        // The filter string is the JSON of an empty list, "[]", so the sync task is given no
        // business object filter.
        params.put("bizObjectFilterString", JSON.toJSONString(Collections.emptyList()));
        jobInfo.setParams(params);

        ScheduleServiceHelper.createJob(jobInfo);

        // 更新作业Number
        getView().getModel().setValue(KEY_JOB_NUMBER, jobNumber);
        getView().showSuccessNotification(reCreate ? "重新创建调度作业成功" : "创建调度作业成功");
    }
}
