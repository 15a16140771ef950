/*
 * Drives the process template tree list. A custom data provider rewrites how preset templates
 * display: it replaces their creator with a host-prefixed picture and a localized official name,
 * generates missing avatars and saves them, and gives ungrouped rows a placeholder group. The
 * "usetemplate" toolbar item deep-copies exactly one selected template into a new process owned by
 * the current user and organization. It then saves that process and opens it for editing in a new
 * main tab. Label clicks clear the list selection, and refreshNode asks the tree query to order by
 * modify time.
 */
package kd.ai.gai.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.agent.tool.model.ImageParam;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.util.DynamicObjectUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiProcessTemplateListPlugin extends AbstractTreeListPlugin {
    private static final Log logger = LogFactory.getLog(GaiProcessTemplateListPlugin.class);
    public static final String KEY_ID = "ID";

    public static final String KINGDEE_AVATAR = "/kingdee/gai/images/pc/tool/gai_tool_kingdee_square.png";

    public static final String USE_TEMPLATE =  "usetemplate";

    private static final String CONTROL_DISABLE = "lbl_dd_disable";
    private static final String CONTROL_DELETE = "lbl_dd_delete";
    private static final String CONTROL_ENABLE = "labelap2";

    private static final String BILL_LIST = "billlistap";

    private static final String CREATOR_ID = "creator_id";
    private static final String MODIFIER_ID = "modifier_id";
    private static final String CREATEORG_ID = "createorg_id";
    private static final String ORG_ID = "org_id";
    private static final String USEORG_ID = "useorg_id";


    private void addClickListener(String controlKey) {
        Label label = (Label) this.getView().getControl(controlKey);
        label.addClickListener(this);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addClickListener(CONTROL_DISABLE);
        addClickListener(CONTROL_DELETE);
        addClickListener(CONTROL_ENABLE);
    }


    /**
     * Only the disable and enable labels are handled here, and both clear the list selection; the
     * delete label is registered but has no branch.
     */
    public void click(EventObject evt){
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.equalsIgnoreCase(key, CONTROL_DISABLE)
                || StringUtils.equalsIgnoreCase(key, CONTROL_ENABLE)) {
            BillList list = (BillList) this.getControl(BILL_LIST);
            list.selectRows(new int[0]);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // Puts "modifytime" under the "order" key of the tree model's query parameters each time a
        // node is refreshed.
        TreeListModel treeListModel=(TreeListModel)getTreeModel();
        Map<String, Object> queryParas = treeListModel.getQueryParas();
        queryParas.put("order","modifytime");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (USE_TEMPLATE.equals(evt.getItemKey())) {
            handleUseTemplate();
        }
    }

    private void handleUseTemplate() {
        BillList list = (BillList) this.getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Exactly one selected row is required. More than one or none shows a tip and creates
        // nothing.
        if (selectedRows.size() > 1) {
            showTip("请勾选单条数据。", "GaiProcessTemplateListPlugin_1");
            return;
        }
        if (selectedRows.size() == 0) {
            showTip("请选择要执行的数据。", "GaiProcessTemplateListPlugin_2");
            return;
        }
        Object pkId = selectedRows.get(0).getPrimaryKeyValue();
        createProcessFromTemplate(pkId);
        // The selection is cleared after every creation attempt, including one that ended in an
        // error notification.
        list.selectRows(new int[0]);
    }


    private void showTip(String msg, String key) {
        this.getView().showTipNotification(ResManager.loadKDString(msg, key,
                "ai-gai-plugin", new Object[0]));
    }

    /**
     * Post-processes each page of list rows before display.
     */
    public static class BillListDataProvider extends ListDataProvider {
        public BillListDataProvider() {
        }

        public DynamicObjectCollection getData(int start, int limit){
            DynamicObjectCollection rows = super.getData(start, limit);

            Map<Object, String> mapAvatar = new HashMap<Object, String>();

            String kingdee_name = ResManager.loadKDString("金蝶官方", "GaiProcessTemplateListPlugin_0",
                    "ai-gai-plugin", new Object[0]);
            // For preset rows, the creator shown is a clone with its picture and name overwritten,
            // so the loaded creator object is not itself modified.
            rows.forEach(row ->{
                boolean ispreset = row.getBoolean("ispreset");
                if (ispreset){
                    String url = GaiUtils.getHost() + KINGDEE_AVATAR;

                    DynamicObject creator = row.getDynamicObject("creator");

                    if (creator != null) {
                        CloneUtils cloneUtils = new CloneUtils(false, true);
                        DynamicObject newCreator = (DynamicObject) cloneUtils.clone(creator);
                        newCreator.set("picturefield", url);
                        newCreator.set("name", kingdee_name);
                        row.set("creator", newCreator);
                    } else {
                        // Without a creator, the current user, loaded with its picture field,
                        // serves as the object to clone.
                        DynamicObject currentUser = UserServiceHelper.getCurrentUser("picturefield");
                        CloneUtils cloneUtils = new CloneUtils(false, true);
                        DynamicObject newCreator = (DynamicObject) cloneUtils.clone(currentUser);
                        newCreator.set("picturefield", url);
                        newCreator.set("name", kingdee_name);
                        row.set("creator", newCreator);
                    }

                    String avatar = row.getString("avatar");
                    // A blank avatar on a preset row is generated from the template name. Each
                    // generated path is also recorded against the row's primary key so it can be
                    // persisted below.
                    if (StringUtils.isBlank(avatar)) {
                        String name = row.getString("name");
                        Optional<String> images = ImageParam.createImages(name, "processtemplate");
                        images.ifPresent(imagePath -> {
                            row.set("avatar", imagePath);
                            Object pkId = row.getPkValue();
                            mapAvatar.put(pkId, imagePath);
                        });
                    }
                }
                // Rows without a group get a new, unsaved group object numbered "none", so every
                // displayed row has a group value.
                DynamicObject group = (DynamicObject) row.getDynamicObject("group");
                if (group == null) {
                    group = BusinessDataServiceHelper.newDynamicObject("gai_process_tpl_group");
                    group.set("number", "none");
                }
                row.set("group", group);
            });

            // Generated avatars are written back by loading the full template records for the
            // recorded keys and saving them. After that, later pages read the stored avatar
            // instead of generating it again. This runs only when at least one avatar was
            // generated.
            if (mapAvatar.size()>0){
                DynamicObjectType dynamicObjectType = BusinessDataServiceHelper
                        .newDynamicObject(GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId()).getDynamicObjectType();
                Object[] pkValueArray = mapAvatar.keySet().toArray();
                DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(pkValueArray, dynamicObjectType);
                for (DynamicObject dynamicObjectForUpdate :dynamicObjectArray){
                    String avatarImagePath = mapAvatar.get(dynamicObjectForUpdate.getPkValue());
                    dynamicObjectForUpdate.set("avatar",avatarImagePath);
                }
                SaveServiceHelper.save(dynamicObjectArray);
            }

            return rows;
        }
    }

    /**
     * Installs the provider above, so every list page goes through its row rewriting.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillListDataProvider());
    }

    /**
     * Loads the template by id, deep-copies it into the process type, resets identity and audit
     * fields, saves through the gai_process save operation, and opens the new record in edit
     * status.
     */
    private void createProcessFromTemplate(Object id) {
        String processFormId = GaiFormIdEnum.GAI_PROCESS.getId();
        String templateFormId = GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId();

        QFilter idFilter = new QFilter(KEY_ID, "=", id);
        DynamicObject templateDO = BusinessDataServiceHelper.loadSingle(templateFormId, new QFilter[]{idFilter});
        // A template that no longer exists only produces a tip.
        if (templateDO == null) {
            showTip("所选模板不存在或已被删除。", "GaiProcessTemplateListPlugin_3");
            return;
        }

        // The new object here only provides the process type; the variable is replaced by the deep
        // copy a few lines below.
        DynamicObject processDO = BusinessDataServiceHelper.newDynamicObject(processFormId);
        DynamicObjectType processDoType = processDO.getDynamicObjectType();
        RequestContext rc = RequestContext.get();
        long currUserId = rc.getCurrUserId();
        long currOrgId = rc.getOrgId();
        Date  currDate = KDDateUtils.now();
        DynamicObject org =BusinessDataServiceHelper.loadSingle(Long.valueOf(currOrgId), "bos_org", String.format("%s,%s,%s", "id","name","number"));
        processDO = DynamicObjectUtils.deepCopy(processDoType, templateDO, true, true);
        // A fresh id and a cleared number make the copy a new record. Creator, modifier and both
        // times are set to the current user and moment, all three organization fields to the
        // current org, enable to yes and ispreset to no.
        long genId = ID.genLongId();
        processDO.set("id", genId);
        processDO.set("number", null);
        processDO.set("creator", currUserId);
        processDO.set("modifier", currUserId);
        processDO.set("createtime", currDate);
        processDO.set("modifytime", currDate);
        processDO.set("org", org);
        processDO.set("createorg", org);
        processDO.set("useorg", org);
        processDO.set("enable", EnableEnum.YES.getKeyStr());
        processDO.set("ispreset", EnableEnum.NO.getKeyStr());


        OperationResult opResult = SaveServiceHelper.saveOperate("gai_process", new DynamicObject[]{processDO}, OperateOption.create());
        // On a failed save the operation's messages are shown and no form opens.
        if (!opResult.isSuccess()){
            this.getView().showErrorNotification(OperationResultUtil.getOperationResultMessage(opResult));
            return;
        }

        BillShowParameter showParam = new BillShowParameter();
        // The form opens on the generated id, which is the record just saved.
        showParam.setPkId(genId);
        showParam.setFormId(processFormId);
        showParam.setStatus(OperationStatus.EDIT);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParam.setOpenStyle(openStyle);
        this.getView().showForm(showParam);
    }

}
