/*
 * Runs a list page over tree-structured repository data, sending adding and batch editing through
 * a separate edit form. Before each operation its key is stored in the page cache as
 * CurOperateKey, because the export hooks only get the ListView and read the key back from there.
 * After a batch edit succeeds, edit locks are taken on the successful ids. The edit form then
 * opens at once, or, when only some ids are locked, a confirm asks first; the parent and ids wait
 * in the page cache until confirmCallBack reads them. Closing the edit form refreshes the list,
 * and list exports get repository field headers and field data written into the file.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.plugin.impexp.StructRepoDataExportUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GaiStructRepoTreeDataListPlugin extends AbstractStructRepoDataTreeListPlugin implements ICloseCallBack {
    private static final Log logger = LogFactory.getLog(GaiStructRepoTreeDataListPlugin.class);

    /**
     * Action ids that tie the edit form's close callback and the partial-lock confirm back to
     * closedCallBack and confirmCallBack.
     */
    private static final String CLOSECALLBACK_BATCHEDIT = "closecallback_batchedit";
    private static final String CONFIRMCALLBACK_SHOW_BATCH_EDIT = "confirm_callback_showbatchedit";
    private static final String RES_TEMPLATE_PREFIX = "知识数据引入模板_";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        this.getPageCache().put("CurOperateKey", operateKey);
        switch (operateKey) {
            case "batchedit":
                batchEditValidate(args);
                break;
            case "new":
                // The platform's own new operation is cancelled; batchNew opens the custom edit
                // form in add mode instead.
                args.setCancel(true);
                batchNew();
                break;
            case "importdata":
                JSONObject jsonExtendData = new JSONObject();
                // The repository id reaches the import only through the operation's ExtendData
                // parameter, as a JSON string.
                jsonExtendData.put("StructRepoID", this.getStructRepoId());
                operate.getParameter().put("ExtendData", jsonExtendData.toJSONString());
                break;
        }
    }

    private void batchNew() {
        long parentId = this.getCurrentNodeId();
        // At the root the current node id is 0, so top-level adds skip the query; a current node
        // at level 18 or deeper cannot get children.
        if(parentId > 0 && QueryServiceHelper.exists("gai_repo_treedata", new QFilter[]
                {new QFilter("id", "=", parentId), new QFilter("level", ">=", 18)})){
            this.getView().showTipNotification("当前节点的级次为18级，不能再新增子级。");
        }
        else{
            // An empty id list makes showBatchEditForm choose ADDNEW status.
            this.showBatchEditForm(parentId, Collections.emptyList());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "batchedit":
                batchEdit(args);
                break;
            case "exporttemplate":
                customDownloadImportTemplate();
                break;
        }
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        super.beforeExportFile(e);
        if (!(e.getSource() instanceof ListView)) {
            return;
        }

        ListView listView = (ListView) e.getSource();
        String operateKey = (String) listView.getPageCache().get("CurOperateKey");
        if (StringUtils.isNotEmpty(operateKey) && operateKey.equals("exportlist")) {
            List<StructRepoField> repoFieldList = this.getStructRepoFields();
            // Each repository field adds two header entries, its field name and the field name
            // plus "_tag", both labelled with the display name, e.g. field title named Title gives
            // title to Title and title_tag to Title.
            Map<String, String> mapHeader = ((ExportFileEvent) (Object) e).getCustomHeaderMap();
            repoFieldList.forEach(field -> {
                mapHeader.put(field.getFieldName(), field.getName());
                mapHeader.put(field.getFieldName() + "_tag", field.getName());
            });
        }
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        super.afterExportFile(e);
        if (!(e.getSource() instanceof ListView)) {
            return;
        }
        ListView listView = (ListView) e.getSource();
        String operateKey = (String) listView.getPageCache().get("CurOperateKey");
        if (StringUtils.isNotEmpty(operateKey) && operateKey.equals("exportlist")) {
            List<StructRepoField> structRepoFieldList = this.getStructRepoFields();
            File file = e.getFile();
            // Runs after the platform has written the export file, passing that file and the
            // repository fields to exportFields.
            StructRepoDataExportUtil.exportFields(file, structRepoFieldList);
        }
    }

    private void customDownloadImportTemplate() {
        List<StructRepoField> repoFieldList = this.getStructRepoFields();
        // Insertion order becomes column order: number, parent number, parent name, then the
        // repository fields in list order.
        Map<String, String> nameMap = new LinkedHashMap<>(repoFieldList.size());
        nameMap.put("number", "编码");
        nameMap.put("parent.number", "上级.编码");
        nameMap.put("parent.name", "上级.名称");
        repoFieldList.forEach(field -> {
            nameMap.put(field.getFieldName(), field.getName());
        });
        try {
            String path = StructRepoTemplateUtil.createRepoDataImportTemplate(RepoConstant.RepoType.LEVEL, this.getStructRepoNumber(), nameMap);
            // The template path becomes the path query parameter of the attachment download URL on
            // the client's context path, and that URL is opened for the user.
            String downloadUrl = RequestContext.get().getClientFullContextPath()
                    + "/attachment/download.do?path=" + path;
            this.getView().openUrl(downloadUrl);
        } catch (Exception ex) {
            // The failure is logged and then rethrown unchecked, so the operation fails visibly.
            logger.error(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        // The hyperlink's default action is cancelled and batchedit runs instead, so a clicked row
        // still goes through the same-parent check and the locking.
        this.getView().invokeOperation("batchedit");
    }

    private void batchEdit(AfterDoOperationEventArgs args) {
        // Returns only when the operation failed with no successful id; a partial success goes on
        // with the ids that succeeded and hides the operation's own message.
        if(!args.getOperationResult().isSuccess() && args.getOperationResult().getSuccessPkIds().isEmpty()){
            return;
        }
        if(!args.getOperationResult().isSuccess()){
            args.getOperationResult().setShowMessage(false);
        }
        FormOperate operate = (FormOperate) args.getSource();
        long parentId = this.getCurrentNodeId();
        Object paramParentId = operate.getParameter().get("parentId");
        // The parentId that batchEditValidate put on the operation overrides the tree's current
        // node; without it the current node is used.
        if(paramParentId != null && StringUtils.isNotEmpty(paramParentId.toString())){
            parentId = Long.parseLong(paramParentId.toString());
        }

        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();

        // Returns the ids whose modify lock was obtained, giving three cases: none, all or some.
        // For example, with 5 selected and 3 locked, the confirm reports 2 in use by others and 3
        // editable.
        List<Object> successPkIds = StructRepoUtil.batchRequireDataMutex("gai_repo_treedata", "modify", pkIds);
        if(successPkIds.isEmpty()) {
            getView().showTipNotification("您选择的所有数据正在被其他用户编辑中。");
        }
        else if(successPkIds.size() == pkIds.size()){
            this.showBatchEditForm(parentId, successPkIds);
        }
        else{
            // The confirm's answer comes back later in confirmCallBack, so the parent and the
            // locked ids are kept as strings in the page cache until then.
            this.getPageCache().put("batchedit_parentId", String.valueOf(parentId));
            this.getPageCache().put("batchedit_dataPkIds", JSON.toJSONString(successPkIds));
            String message = String.format("您选择的数据中有%s条正在被其他用户编辑，您可编辑%s条数据。是否继续？", pkIds.size() - successPkIds.size(), successPkIds.size());
            getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRMCALLBACK_SHOW_BATCH_EDIT, this));
        }

    }

    private long getCurrentNodeId() {
        // The root node maps to 0; any other current node id must parse as a long.
        TreeNode rootNode = this.getTreeModel().getRoot();
        long parentId = 0L;
        Object curNodeId = this.getTreeModel().getCurrentNodeId();
        if(!rootNode.getId().equals(curNodeId)){
            parentId = Long.parseLong(curNodeId.toString());
        }
        return parentId;
    }

    private void showBatchEditForm(long parentId, List<Object> dataPkIds){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_repo_treedata_edit");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Editing existing rows opens in EDIT status; an empty list means a new record.
        if(dataPkIds.size() > 0){
            parameter.setStatus(OperationStatus.EDIT);
        }
        else{
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        parameter.setCustomParam("parentId", parentId);
        parameter.setCustomParam("dataIds", dataPkIds);
        parameter.setCustomParam("StructRepoID", this.getStructRepoId());
        // The close callback id lets closedCallBack refresh the list once the edit form closes.
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_BATCHEDIT));
        this.getView().showForm(parameter);
    }

    private void batchEditValidate(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // -1 means no parent has been read yet; the first queried row replaces it.
        long pkParentPre = -1L;
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) args.getListSelectedData();
        List<Object> pkIds = new ArrayList<>(selectedRows.size());
        selectedRows.forEach(row -> pkIds.add(row.getPrimaryKeyValue()));

        // Only the parent column is needed to compare the selected rows' levels.
        DynamicObjectCollection treeDatas = QueryServiceHelper.query("gai_repo_treedata",
                "parent",
                new QFilter[]{
                        new QFilter("id", "in", pkIds)
                });

        boolean bExistDiffLevel = false;
        // The first row's parent is the reference, and the loop stops at the first row that
        // differs, e.g. parents 7, 7, 9 stop at the third row and cancel the operation.
        for(DynamicObject dObjData : treeDatas){
            if(pkParentPre < 0){
                pkParentPre = dObjData.getLong("parent");
                continue;
            }
            if(dObjData.getLong("parent") != pkParentPre){
                bExistDiffLevel = true;
                break;
            }
        }
        if (bExistDiffLevel) {
            args.setCancelMessage("请只选择同一级的知识数据。");
            this.getView().showTipNotification("请只选择同一级的知识数据。");
            args.setCancel(true);
        } else {
            // With no queried rows the value stays -1 and that is what gets passed on.
            operate.getParameter().put("parentId", pkParentPre);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals(CLOSECALLBACK_BATCHEDIT)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes on this confirm opens the form. Any other answer gives back the edit locks
        // of the cached ids.
        if(event.getCallBackId().equals(CONFIRMCALLBACK_SHOW_BATCH_EDIT) && event.getResult().equals(MessageBoxResult.Yes)){
            String strPkParent = this.getPageCache().get("batchedit_parentId");
            String jsonSuccessPkIds = this.getPageCache().get("batchedit_dataPkIds");
            // If either cache entry is missing, an error is shown and no form opens.
            if(StringUtils.isEmpty(strPkParent) || StringUtils.isEmpty(jsonSuccessPkIds)){
                this.getView().showErrorNotification("打开批量编辑界面失败，无法从缓存中获取到已选择的数据。");
                return;
            }
            long pkParent = Long.parseLong(strPkParent);
            // The cached JSON is turned back into the id list that showBatchEditForm needs.
            List<Object> dataPkIds = JSON.parseObject(jsonSuccessPkIds, new TypeReference<List<Object>>(){}, new Feature[0]);
            this.showBatchEditForm(pkParent, dataPkIds);
        }
        else if(event.getCallBackId().equals(CONFIRMCALLBACK_SHOW_BATCH_EDIT) && StringUtils.isNotEmpty(this.getPageCache().get("batchedit_dataPkIds"))){
            StructRepoUtil.batchReleaseDataMutex("gai_repo_treedata", "modify",
                    JSON.parseObject(this.getPageCache().get("batchedit_dataPkIds"), new TypeReference<List<Object>>(){}, new Feature[0]));
        }
    }

}
