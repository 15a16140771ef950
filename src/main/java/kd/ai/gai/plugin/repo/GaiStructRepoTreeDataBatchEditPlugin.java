/*
 * Drives a form that edits many tree-data records of one structured repository at once, with one
 * entry-grid row per record. When the model is created, it reads parentId and, in edit status,
 * loads the dataIds records into rows together with each defined field and its _tag companion.
 * After binding, it relabels the grid columns from the repository's field definitions, hides
 * unused data columns and stores the creating organization in the page cache. On batchsave it maps
 * rows onto existing or newly built records and saves them in one call. On close it releases the
 * modify mutex for every row that has a record id.
 */
package kd.ai.gai.plugin.repo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiStructRepoTreeDataBatchEditPlugin extends AbstractFormPlugin
{
    private static final Log logger = LogFactory.getLog(GaiStructRepoTreeDataBatchEditPlugin.class);
    private static final String KEY_ENTRY_TREE_DATAS = "entry_treedatas";
    /**
     * Set just before propertyChanged writes a truncated value, so the nested change event raised
     * by that setValue skips the length check.
     */
    private boolean isSetValueInPropertyChanged;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // The rows are built here, before afterBindData relabels and hides columns for the same
        // repository.
        this.loadData();
    }

    private void loadData()
    {
        FormShowParameter formShowParameter = (FormShowParameter)this.getView().getFormShowParameter();
        // parentId is required; its string form is parsed, so either a number or a numeric string
        // works.
        long parentId = Long.parseLong(formShowParameter.getCustomParam("parentId").toString());
        this.getModel().setValue("parentid", Long.valueOf(parentId));

        OperationStatus operationStatus = formShowParameter.getStatus();
        // Only edit status preloads records; any other status starts with an empty grid and just
        // the parent set.
        if (operationStatus.equals(OperationStatus.EDIT))
        {
            List<Object> dataIds = (List)formShowParameter.getCustomParam("dataIds");
            Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(), "gai_repo_treedata");

            long pkStructRepo = (Long)this.getView().getFormShowParameter().getCustomParam("StructRepoID");
            List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(pkStructRepo);

            this.getModel().batchCreateNewEntryRow(KEY_ENTRY_TREE_DATAS, datas.size());
            // Rows are built from the entry's own type so they carry every grid property, and the
            // collection is cleared so only rows for loaded records remain.
            EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_TREE_DATAS);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_TREE_DATAS);
            rows.clear();

            for (Map.Entry<Object, DynamicObject> entry : datas.entrySet())
            {
                DynamicObject row = new DynamicObject(entryType);

                // dataid links each row to its record; batchsave and beforeClosed use it to find
                // that record again.
                row.set("dataid", entry.getKey());
                row.set("number", entry.getValue().getString("number"));
                row.set("name", entry.getValue().getString("name"));
                // Each defined field copies its value and its companion field named with a _tag
                // suffix, so a field f fills both f and f_tag.
                fieldDefinitionList.forEach(field ->{
                    row.set(field.getFieldName(), entry.getValue().getString(field.getFieldName()));
                    row.set(field.getFieldName() + "_tag", entry.getValue().getString(field.getFieldName() + "_tag"));
                });

                rows.add(row);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        this.initEntryGrid();
        this.initCreateOrg();
    }

    private void initEntryGrid()
    {
        long pkStructRepo = (Long)this.getView().getFormShowParameter().getCustomParam("StructRepoID");
        List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(pkStructRepo);

        EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_ENTRY_TREE_DATAS);
        // Every data field starts in the hidden list, and each defined field is relabelled with
        // its display name and removed from that list. Only the undefined columns end up hidden.
        List<String> hideFieldKeys = StructRepoUtil.getDataFieldKeys();
        fieldDefinitionList.forEach(field ->{
            entryGrid.setColumnProperty(field.getFieldName(), "header", new LocaleString(field.getName()));
            hideFieldKeys.remove(field.getFieldName());
        });
        this.getView().setVisible(false, hideFieldKeys.toArray(new String[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (operateKey.equals("batchsave"))
        {
            FormShowParameter formShowParameter = (FormShowParameter)this.getView().getFormShowParameter();
            // Row ids are appended to the ids passed in. After one save, new rows carry generated
            // ids, so a repeat batchsave loads and updates them instead of creating duplicates.
            List<Long> dataIds = (List)formShowParameter.getCustomParam("dataIds");
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_TREE_DATAS);
            rows.forEach(row ->{//新添加的数据
                long pkDataId = row.getLong("dataid");
                if (pkDataId > 0)
                {
                    dataIds.add(pkDataId);
                }
            });

            long pkStructRepo = (Long)this.getView().getFormShowParameter().getCustomParam("StructRepoID");
            List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(pkStructRepo);
            DynamicObject dObjStructRepo = BusinessDataServiceHelper.loadSingle(pkStructRepo, "gai_struct_repo");
            DynamicObject dObjCreateOrg = this.getCreateOrg();
            Map<Object, DynamicObject> mapDatas = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(), "gai_repo_treedata");
            rows.forEach(row ->{
                // A row with no matching record, such as a new row with dataid 0, gets a freshly
                // built record.
                DynamicObject repoOldData = mapDatas.get(row.getLong("dataid"));
                if (repoOldData == null)
                {
                    repoOldData = BusinessDataServiceHelper.newDynamicObject("gai_repo_treedata");

                    // The id is generated before saving so it can be written back to the row's
                    // dataid.
                    long pkNewRepoDataId = DB.genLongId("gai_repo_treedata");
                    repoOldData.set("id", pkNewRepoDataId);
                    Object parent = this.getModel().getValue("parentid");
                    repoOldData.set("parent", parent);
                    // Level is set to 1 only when parentid holds no value; records under a parent
                    // get no level here.
                    if (null == parent) {
                        repoOldData.set("level", 1);
                    }
                    //关联知识库结构
                    repoOldData.set("structrepo", dObjStructRepo);
                    repoOldData.set("datastatus", RepoConstant.RepoDataStatus.NONE.getStatus());
                    repoOldData.set("creator", RequestContext.get().getCurrUserId());
                    repoOldData.set("modifier", RequestContext.get().getCurrUserId());
                    repoOldData.set("status", BillStatus.C);
                    repoOldData.set("enable", EnableEnum.YES.getKey());
                    repoOldData.set("createorg", dObjCreateOrg);
                    repoOldData.set("org", dObjCreateOrg);
                    repoOldData.set("useorg", dObjCreateOrg);
                    // Adding the new record to the map includes it in the single save below.
                    mapDatas.put(pkNewRepoDataId, repoOldData);
                    //设置对应的主键属性
                    row.set("dataid", pkNewRepoDataId);
                }
                DynamicObject repoData = repoOldData;
                // The record name is the first defined field's value, cut to 50 characters; an
                // 80-character value keeps its first 50. This needs at least one field definition.
                String name = row.getString(fieldDefinitionList.get(0).getFieldName());
                name = name.length() > 50 ? name.substring(0, 50) : name;
                repoData.set("name", name);
                fieldDefinitionList.forEach(field ->{
                    repoData.set(field.getFieldName(), row.getString(field.getFieldName()));
                    //如果标签为空，则使用原值
                    String tagValue = row.getString(field.getFieldName() + "_tag");
                    // A blank or empty tag falls back to the field's own value; a tag of three
                    // spaces is replaced by the value.
                    if(StringUtils.isEmpty(tagValue) || StringUtils.isBlank(tagValue)){
                        tagValue = row.getString(field.getFieldName());
                    }
                    repoData.set(field.getFieldName() + "_tag", tagValue);
                });
            });

            // New and existing records are saved together in one call with default options.
            OperationResult operationResult = SaveServiceHelper.saveOperate("gai_repo_treedata", mapDatas.values().toArray(new DynamicObject[0]), OperateOption.create());
            if (operationResult.isSuccess())
            {
                // After success the form switches to edit status, so it counts as editing saved
                // data.
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().showSuccessNotification("保存成功");
                String message = operationResult.getMessage();
                // A successful save can still carry a message, which is shown as an error when the
                // result asks for it to be shown.
                if (StringUtils.isNotEmpty(message) && operationResult.isShowMessage())
                {
                    this.getView().showErrorNotification(message);
                }
            }
            else
            {
                this.getView().showErrorNotification(this.getOperationResultMessage(operationResult));
            }
        }
    }

    /**
     * Joins the top message and every error or validation message with line breaks, so "X" with
     * infos "A" and "B" becomes "X\nA\nB".
     */
    public String getOperationResultMessage(OperationResult opResult)
    {
        StringBuilder sbMessage = new StringBuilder();
        sbMessage.append(opResult.getMessage());
        List<IOperateInfo> operateInfos = opResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info:operateInfos) {
            sbMessage.append('\n');
            sbMessage.append(info.getMessage());
        }
        return sbMessage.toString();
    }

    /**
     * Works out the creating organization in order: the parent record's createorg, then the parent
     * page's createOrg cache entry, then the context org. The result is stored under createorg for
     * getCreateOrg.
     */
    private void initCreateOrg()
    {
        long createOrg = 0;
        DynamicObject objParent = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("parentid");
        if (null != objParent)
        {//如果有上级，则从上级中获取
            // If the parent record cannot be loaded, the value stays 0; getCreateOrg then falls
            // back to the context org because 0 is not above zero.
            DynamicObject dObjParent = BusinessDataServiceHelper.loadSingle(objParent.getPkValue(), "gai_repo_treedata");
            if (dObjParent != null)
            {
                createOrg = dObjParent.getDynamicObject("createorg").getLong("id");
            }
            logger.info(String.format("从上级中获取到创建组织=%s", createOrg));
        }
        else
        {//没有上级的话，则从父页面获取
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            if (StringUtils.isNotBlank(parentPageId))
            {
                // The parent page's cache is read through the session using the parent page id.
                // Note its key is createOrg, unlike this page's createorg.
                IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                String createOrgCache = pageCache.get("createOrg");
                if (StringUtils.isNotEmpty(createOrgCache))
                {
                    createOrg = Long.parseLong(createOrgCache);
                }
                logger.info(String.format("从父页面缓存中获取到组织=%s", createOrg));
            }

            // Only reached without a parent, when the parent page gave no positive id.
            if (createOrg <= 0)
            {//还没有的话，则从上下文中获取
                createOrg = RequestContext.getOrCreate().getOrgId();
                logger.info(String.format("从上下文中获取到组织=%s", createOrg));
            }
        }
        this.getPageCache().put("createorg", String.valueOf(createOrg));
    }

    /**
     * Reads the id stored by initCreateOrg. A missing, zero or negative value falls back to the
     * context org, and the organization record is then loaded.
     */
    private DynamicObject getCreateOrg()
    {
        long createOrgId = 0;
        String createOrg = this.getPageCache().get("createorg");
        if (StringUtils.isNotEmpty(createOrg))
        {
            createOrgId = Long.parseLong(createOrg);
            logger.info(String.format("从页面缓存获取到组织=%s", createOrgId));
        }
        if (createOrgId <= 0)
        {
            createOrgId = RequestContext.getOrCreate().getOrgId();
            logger.info(String.format("从上下文中获取到组织=%s", createOrgId));
        }
        DynamicObject dObjCreateOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");
        return dObjCreateOrg;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        //释放数据锁定
        List<Object> dataIds = new ArrayList<>();
        // Only rows with a positive id are released; unsaved new rows still have dataid 0. Rows
        // created by a batchsave are included, since that save wrote their ids back.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_TREE_DATAS);
        rows.forEach(row ->{
            long pkDataId = row.getLong("dataid");
            if (pkDataId > 0)
            {
                dataIds.add(pkDataId);
            }
        });
        StructRepoUtil.batchReleaseDataMutex("gai_repo_treedata", "modify", dataIds);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String propertyName = e.getProperty().getName();
        //对文本字段进行处理
        if (propertyName.startsWith("datafield"))
        {
            if (!this.isSetValueInPropertyChanged)
            {
                for (ChangeData changeData : e.getChangeSet())
                {
                    Object newValue = changeData.getNewValue();
                    String wordsValue = newValue == null ? "" : newValue.toString();
                    // Values over 5000 characters are cut to their first 5000. A 6200-character
                    // entry keeps 5000 and shows a tip.
                    if (wordsValue.length() > 5000)
                    {
                        this.getView().showTipNotification("文本长度不得超过5000字符，已截断。");
                        this.isSetValueInPropertyChanged = true;
                        wordsValue = wordsValue.substring(0, 5000);
                        this.getModel().setValue(propertyName, wordsValue, changeData.getRowIndex());
                        // The cell for that row is refreshed so the grid shows the truncated text.
                        this.getView().updateView(propertyName, changeData.getRowIndex());
                    }
                }
            }
        }
        // The flag is reset at the end of every call, including the nested one, so the guard
        // covers only the event raised by its own setValue.
        this.isSetValueInPropertyChanged = false;
    }
}
