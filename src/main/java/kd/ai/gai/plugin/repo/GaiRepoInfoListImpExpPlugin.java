/*
 * Adds knowledge-base import and export actions to a list view. Before the export button's
 * operation runs, beforeItemClick cancels it unless exactly one row is selected. After an import
 * or export operation succeeds, afterDoOperation opens the matching modal form. Export hands the
 * selected row's primary key and number to its form as custom parameters. closedCallBack refreshes
 * the list only when the import form closes.
 */
package kd.ai.gai.plugin.repo;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识库
 */

public class GaiRepoInfoListImpExpPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(GaiRepoInfoListImpExpPlugin.class);

    /**
     * beforeItemClick compares these keys ignoring case, while the switch in afterDoOperation
     * matches them exactly.
     */
    private static final String OP_IMPORTREPO = "importrepo";
    private static final String OP_EXPORTREPO = "exportrepo";
    /**
     * Form ids opened as modal dialogs by showExpForm and importRepo.
     */
    private static final String EXPORT_FORM = "gai_repo_export_win";
    private static final String IMPORT_FORM = "gai_repo_import_win";
    private static final String CONTROL_BTN_EXPORT = "btnexport";
    private static final String CONTROL_BTN_IMPORT = "btnimport";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        // Only export is checked here; import goes ahead with any selection, including none.
        if (StringUtils.equalsIgnoreCase(operateKey, OP_EXPORTREPO)) {
            logger.info("开始导出知识库");

            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            int count = selectedRows.size();
            // For example, 0 selected rows shows "请选择要导出的知识库。", and 3 rows shows the batch
            // message. Either way the click is cancelled, so the export operation never runs.
            // Exactly 1 row lets it continue.
            if (count == 0){ // 0则提示不允许导出
                this.getView().showTipNotification("请选择要导出的知识库。");
                evt.setCancel(true);
                return;
            }
            if (count > 1){ // 大于1条，提示不支持批量导出
                this.getView().showTipNotification("不支持批量导出，请重新选择数据。");
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String opKey = args.getOperateKey();
        switch (opKey) {
            case OP_IMPORTREPO: { // 导入知识库
                // A failed operation opens no form.
                if (args.getOperationResult().isSuccess()) { // 执行成功
                    logger.info("开始导入知识库");
                    importRepo();
                }
                break;
            }
            case OP_EXPORTREPO:{ // 导出知识库
                if (args.getOperationResult().isSuccess()) { // 执行成功
                    logger.info("开始导出知识库");
                    exportRepo();
                }
                break;
            }
        }
    }



    private void exportRepo(){
        BillList billList = this.getControl("billlistap");
        // Reads the list's current selected row rather than the selected-row collection. The
        // export path reaches this point only after beforeItemClick has required exactly one
        // selected row.
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        // 获取选择的行的知识库
        Object repoPk = row.getPrimaryKeyValue();
        String repoNumber = row.getNumber();
        showExpForm(repoPk,repoNumber);
    }


    // 显示导出界面
    private void showExpForm(Object repoPk, String repoNumber) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EXPORT_FORM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("RepoId", repoPk);
        formShowParameter.setCustomParam("RepoNumber", repoNumber);
        // closedCallBack does not handle this callback id, so closing the export form triggers
        // nothing here.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "afterRepoExpActionCallback"));
        this.getView().showForm(formShowParameter);
    }

    private void importRepo(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IMPORT_FORM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "afterRepoImpActionCallback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 弹窗关闭回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Reloads the list so repositories added by the import window appear without a manual
        // refresh.
        if ( closedCallBackEvent.getActionId().equals("afterRepoImpActionCallback") ){
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }
}
