/*
 * Handles two actions on the gai_repo_info list. When a Delete operation is about to run, it first
 * removes the chunk and vector data of every selected repository by primary key through
 * RepoService. When the batch_createrepo item is clicked, it asks RepoDispatchService to dispatch
 * a task for each selected repository. Dispatched repositories are marked with status "B" and the
 * names of the rest are collected. Both counts are then reported in notifications.
 */
package kd.ai.gai.plugin.repo;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The type gai_repo_info list plugin.
 */

public class GaiRepoInfoListPlugin extends AbstractListPlugin implements ItemClickListener {

    private static Log LOGGER = LogFactory.getLog(GaiRepoInfoListPlugin.class);

    // Form number
    private static final String form_entity = "gai_repo_info";

    // Control identification
    private static final String BILL_LIST_BILLLISTAP = "billlistap";

    // Delete
    private static final String tbldel = "delete";

    // batch_createrepo
    private static final String batch_createrepo = "batch_createrepo";



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Runs in beforeDoOperation, so the chunk and vector cleanup for the list's current
        // selection happens before the delete itself.
        if (source instanceof Delete) {
            BillList list = this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] repoIds = selectedRows.getPrimaryKeyValues();
            RepoService.delRepoChunkAndVectorByIds(repoIds);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey(); // 获取点击的按钮标识
        if (itemKey.equals(batch_createrepo)){

            BillList list = this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] repoIds = selectedRows.getPrimaryKeyValues();

            ArrayList<DynamicObject> entitylist = new ArrayList<>();
            int successCount = 0;
            int failCount = 0;
            List<String> failList = new ArrayList<>();

            // 循环处理选定的知识库
            for (Object repoId : repoIds) {
                // The cast requires the primary keys to be Long values.
                long id = (long) repoId;
                // 更新状态为构建中，派发给线程池的任务
                boolean addStatus = RepoDispatchService.dispatchTask(id);
                if(addStatus == true ){
                    // The object is created, not loaded, with only id and status set before being
                    // added to the batch that is saved.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(form_entity);
                    dynamicObject.set("id", id); // 分别设置不同的ID
                    dynamicObject.set("status", "B");
                    entitylist.add(dynamicObject);

                    successCount++;
                    LOGGER.info("【Agent 平台-知识库】创建分块任务成功");
                }else{
                    // On failure, the record is loaded only to read its name for the error
                    // message.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, form_entity);
                    failList.add(dynamicObject.getString("name"));

                    failCount++;
                    LOGGER.info("【Agent 平台-知识库】创建分块任务失败");
                }
                // This sits inside the loop, so each pass saves every object collected so far.
                // With three successes, the first object is passed to update three times.
                DynamicObject[] DObjArray = entitylist.toArray(new DynamicObject[0]);
                SaveServiceHelper.update(DObjArray);
            }

            // 更新视图
            if (successCount > 0) {
                // For example, 3 selected repositories with 2 dispatched and 1 refused named X
                // give "成功2个". The error notification then reads "触发批量知识库构建结束，失败1个，知识库：X, 构建失败".
                getView().showSuccessNotification(String.format("触发批量知识库构建结束，成功%d个", successCount));
            }

            // Both notifications can appear after one click when some dispatches succeed and
            // others fail.
            if (failCount > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(String.format("触发批量知识库构建结束，失败%d个，知识库：", failCount));

                for (String str : failList) {
                    stringBuilder.append(str);
                    stringBuilder.append(", ");
                }
                stringBuilder.append("构建失败");

                getView().showErrorNotification(stringBuilder.toString());
            }

        }

    }




}
