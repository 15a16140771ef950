/*
 * Runs the tool list page. It sets the list's order and default grid view, takes over toolbar
 * operations to open the create, copy, enable and disable flows, and sends card clicks and
 * hyperlinks to a detail or edit form chosen by the tool's source and type. In card mode, the
 * tool-type radio filter and the group filter are serialized into the page cache, and setFilter
 * adds them again on every query. Groups past the seventh are cached as JSON and pushed to a
 * custom front-end control as a select list. Deletion takes two requests: a click caches the row's
 * key, and the confirm callback reloads the tool and refuses preset or agent-referenced tools
 * before it deletes. A nested data provider rewrites each loaded row's creator and picture for
 * display.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.plugin.agent.tool.list.IToolCardListListener;
import kd.ai.gai.plugin.agent.tool.list.ToolCardListConfig;
import kd.ai.gai.plugin.agent.tool.list.ToolRadioButtonAp;
import kd.ai.gai.plugin.list.RadioButtonFilterEvent;
import kd.ai.gai.plugin.utils.PopAppUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered as a list plugin, and also listens for switches between grid and card view, card-list
 * config and filter events, and data binding, so all of the page's behaviour meets in one
 * instance.
 */
public class GaiToolBillListPlugin extends AbstractListPlugin implements ActiveViewListener, IToolCardListListener, BeforeBindDataListener {
    private static final Log logger = LogFactory.getLog(GaiToolBillListPlugin.class);
    /**
     * Page-cache key for the serialized tool-type QFilter. It is written by
     * cacheToolTypeButtonFilter, removed when the all-types radio is chosen, and read back by
     * setCustomFilter.
     */
    private final static String CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CURRENT_RADIO_BUTTON_FILTER";
    /**
     * Page-cache key for the primary key, stored as a string, of the card row waiting for delete
     * confirmation. The delete-label click writes it and confirmCallBack reads it.
     */
    private final static String CURRENT_SELECTE_ROW_CACHE = "card_current_selected_row_pk";
    /**
     * Callback id that ties the delete confirm box to the matching branch in confirmCallBack.
     */
    private final static String CARD_DELETE_CONFIRM_ID = "CARD_DELETE_CONFIRM_ID";
    private final static String TOOL_BASIC_INFO_FORM_ID = "gai_tool_info";
    private final static String TOOL_EDIT_FORM_ID = "gai_tool_edit";
    private final static String TOOL_CREATE_FORM_ID = "gai_tool_create_select";
    /**
     * Page-cache key for the serialized group QFilter. Choosing allgroup or calling
     * onClearCheckButton clears it.
     */
    private final static String CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY = "CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY";
    protected static final String CTL_CUSTOMCONTROLAP = "groupcustomcontrolap";
    /**
     * Number of top-level groups shown as buttons. The eighth group onward goes into the overflow
     * JSON instead.
     */
    private final static int MAX_GROUP_SIZE = 7;
    /**
     * Page-cache key for a JSON array of {label, value} objects describing overflow groups.
     * createGroupButtons writes it and initCtlCustomControl reads it.
     */
    private final static String CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY = "CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY";
    /**
     * Component name put into the payload sent to the custom control, naming which front-end
     * component to initialize.
     */
    private final static String TOOL_GROUP_SELECT_COMPONENT_NAME = "tag_select";

    /**
     * Sets the newest-first order and the grid as default view on creation. The group select
     * control is initialized only when the page cache's ListMode entry equals Card, ignoring case.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillList list = (BillList) this.getControl("billlistap");
        list.setOrderBy("createtime desc");
        list.setDefaultView("gridview");
        String curListMode = getPageCache().get("ListMode");
        if(!StringUtils.isEmpty(curListMode) && StringUtils.equalsIgnoreCase(curListMode, "Card")) {
            // 初始化分组标签
            initCtlCustomControl();
        }
    }

    /**
     * Builds an init message for the custom control whose options are the overflow groups cached
     * by createGroupButtons. A missing cache entry is treated as an empty list.
     */
    private void initCtlCustomControl() {
        String filterGroupCache = getPageCache().get(CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY);
        JSONArray groups = null;
        if(!StringUtils.isEmpty(filterGroupCache)) {
            groups = JSONArray.parseArray(filterGroupCache);
        } else {
            groups = new JSONArray(0);
        }
        // An empty option list hides the control. For example, seven or fewer top-level groups
        // give an empty overflow array, so no select appears. This method only hides the control
        // and never makes it visible.
        if(groups.isEmpty()) {
            getView().setVisible(false, CTL_CUSTOMCONTROLAP);
        }

        // The current time in milliseconds gives each init message a value that differs from the
        // previous one.
        JSONObject data = new JSONObject();
        data.put("timestamp", System.currentTimeMillis());
        data.put("type", "init");
        JSONObject dataJo = new JSONObject();
        data.put("data", dataJo);
        dataJo.put("component", TOOL_GROUP_SELECT_COMPONENT_NAME);

        JSONObject params = new JSONObject();
        dataJo.put("params", params);

        // Resulting payload shape: {timestamp, type: init, data: {component, params: {options,
        // type: border, invokeKey: check_tool_group}}}.
        params.put("options", groups);
        params.put("type", "border");
        params.put("invokeKey", "check_tool_group");
        sendToVue(data);
    }

    /**
     * Switching the list to cardview does not render cards in this form. It closes this view and
     * opens the gai_list_tool list for the gai_tool bill in the same form area.
     */
    @Override
    public void activeView(final ActiveViewEvent activeViewEvent) {
        if (activeViewEvent.getView().equals("cardview")) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("gai_tool");
            lsp.setFormId("gai_list_tool");
            lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);

            // The current view is closed first, and the replacement list is then shown in its
            // place.
            this.getView().close();
            this.getView().showForm(lsp);
        }
    }

    /**
     * Hooks this plugin up as click listener for the card panel, the disable and delete labels and
     * the view-switch label. It also attaches view-switch and before-bind listeners to the bill
     * list. Without these calls, click, activeView and beforeBindData would never fire.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        Container billlist = (Container) this.getView().getControl("cardflexpanelap2");
        billlist.addClickListener(this);

        Label disable = (Label) this.getView().getControl("lbl_dd_disable");
        disable.addClickListener(this);

        Label delete = (Label) this.getView().getControl("lbl_dd_delete");
        delete.addClickListener(this);
        // The delete label also gets an item-click listener, in addition to the plain click
        // handled in click.
        delete.addItemClickListener(this);

        Label enable = (Label) this.getControl("labelap2"); // 切换成列表形式
        enable.addClickListener(this);

        BillList list = (BillList) this.getControl("billlistap");
        // Needed so activeView can swap to the card list and beforeBindData can reapply the order
        // before each bind.
        list.addActiveViewListener(this);
        list.addBeforeBindDataListener(this);
    }

    /**
     * Dispatches on the operation key in lower case. addtool and new both cancel the standard
     * operation and open the same creation chooser as a modal with the create_tool_callback action
     * id. enable, disableop and copy act on the bill list's rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        String opKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if (StringUtils.lowerCase(opKey).equals("addtool")) {
            // Cancelling stops the standard operation for this key, so only the modal opens.
            eventArgs.setCancel(Boolean.TRUE);

            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("gai_tool_create_select");
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setShowTitle(true);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(),
                    "create_tool_callback"));
            this.getView().showForm(lsp);
        } else if (StringUtils.lowerCase(opKey).equals("new")) { // 新增工具
            eventArgs.setCancel(Boolean.TRUE);

            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId(TOOL_CREATE_FORM_ID);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setShowTitle(true);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(),
                    "create_tool_callback"));
            this.getView().showForm(lsp);
        } else if (StringUtils.lowerCase(opKey).equals("enable")) { // 列表-工具启用
            // Enable check over the selected rows. A restful_api or MCP tool counts as enabled
            // only if the JSON in config_tag holds an apiList with at least one entry whose enable
            // is the string 1. A missing config_tag, a missing apiList or no such entry puts the
            // tool in errorList. Tools of other types are added to neither list.
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<DynamicObject> updateList = new ArrayList<>();
            List<DynamicObject> errorList = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                // Each selected row is loaded from the cache by primary key to read its type and
                // config.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(), "gai_tool");
                String toolType = dynamicObject.getString("tool_type");
                if (toolType.equals("restful_api") || toolType.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                    boolean enable = false;
                    String configTag = dynamicObject.getString("config_tag");
                    if (StringUtils.isNotEmpty(configTag)) {
                        JSONObject jsonObject = JSONObject.parseObject(configTag);
                        JSONArray apiList = jsonObject.getJSONArray("apiList");
                        if (apiList != null) {
                            for (int i = 0; i < apiList.size(); i++) {
                                JSONObject api = apiList.getJSONObject(i);
                                // Example: an apiList of [{enable: 0}, {enable: 1}] matches at
                                // index 1. The tool's enable is set to 1, it is queued for update,
                                // and the loop stops, so each tool is queued at most once.
                                if ("1".equals(api.getString("enable"))) {
                                    enable = true;
                                    dynamicObject.set("enable", "1");
                                    updateList.add(dynamicObject);
                                    break;
                                }
                            }
                            if (!enable) {
                                errorList.add(dynamicObject);
                            }
                        } else {
                            errorList.add(dynamicObject);
                        }
                    } else {
                        errorList.add(dynamicObject);
                    }
                } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {

                }
            }
            // When any tool failed, the names are reported, the operation is cancelled and the
            // tools collected in updateList are saved directly. With no failures, nothing here is
            // saved and the standard enable operation goes ahead.
            if (errorList.size() > 0) {
                // Failed tool names are joined with a comma and a space: tools named A and B give
                // A, B in place of %s.
                String name = errorList.stream().map(v -> v.getString("name")).collect(Collectors.joining(", "));
                String message = ResManager.loadKDString("%s启用失败，工具下无启用接口。", "GaiToolBillListPlugin_4", "ai-gai-plugin");
                this.getView().showErrorNotification(String.format(message, name));
                eventArgs.setCancel(true);
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        } else if (StringUtils.lowerCase(opKey).equals("disableop")) {
            // 点击列表-工具 禁用
            BillList billList = (BillList) this.getControl("billlistap");
            // Only the focused row is disabled, not the whole selection. The tool's enable is set
            // to the NO key, saved, and the list is refreshed. The event isn't cancelled, so the
            // operation itself still proceeds afterwards.
            Object focusRowPkId = billList.getFocusRowPkId();
            // 禁用和启用是一个开关
            if (focusRowPkId != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(focusRowPkId, "gai_tool");
                dynamicObject.set("enable", EnableEnum.NO.getKeyStr());
                SaveServiceHelper.update(dynamicObject);
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "GaiToolBillListPlugin_14", "ai-gai-plugin"));
            }
        } else if (StringUtils.lowerCase(opKey).equals("copy")) {
            // Opens the edit form in a new main tab once for each selected row, in ADDNEW status
            // with the tool id and isCopy 1, so the form starts a new tool from the source.
            // beforeItemClick cancels the copy item unless exactly one row is selected.
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(), "gai_tool");
                FormShowParameter lsp = new FormShowParameter();
                lsp.setCustomParam("toolId", dynamicObject.getLong("id"));
                lsp.setCustomParam("isCopy", "1");
                String toolName = dynamicObject.getString("name");
                lsp.setCaption(toolName);// 标签名称
                lsp.setFormId(TOOL_EDIT_FORM_ID);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在主tabpage中打开
                lsp.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(lsp);
            }
        }
    }


    /**
     * Handles only the return of the basic-info form. The returned JSONObject's radiogroupfield,
     * the tool type, and its confirm value pick what opens next. The list is refreshed whenever
     * this action id arrives, even with no return data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equalsIgnoreCase("edit_tool_basic_info_callback", actionId)) {
            JSONObject toolInfo = (JSONObject) returnData;
            if (null != toolInfo) {
                String type = toolInfo.getString("radiogroupfield");
                if (StringUtils.isNotEmpty(type)) {
                    // open_api confirmed with ok opens a new gai_tool bill that carries the basic
                    // info. Any other type confirmed with ok opens the tool edit form with that
                    // info instead.
                    if (type.equals("open_api") && toolInfo.getString("confirm").equals("ok")) {
                        BillShowParameter bsp = new BillShowParameter();
                        bsp.setFormId("gai_tool");
                        bsp.setCustomParam("toolbasicinfo", toolInfo);
                        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        bsp.setStatus(OperationStatus.ADDNEW);
                        this.getView().showForm(bsp);
                    } else if (toolInfo.getString("confirm").equals("ok")) {
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId(TOOL_EDIT_FORM_ID);
                        fsp.setCustomParam("toolbasicinfo", toolInfo);
                        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(fsp);
                    } else if (toolInfo.getString("confirm").equals("edit")) {
                        FormShowParameter lsp = new FormShowParameter();
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_tool");
                        dynamicObject.set("picture", toolInfo.getString("picture"));
                        // app holds an id, which is resolved against bos_devportal_bizapp so the
                        // new object gets a full application reference.
                        DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(toolInfo.getString("app"), "bos_devportal_bizapp");
                        dynamicObject.set("app", appObject);
                        dynamicObject.set("name", toolInfo.getString("name"));
                        dynamicObject.set("description", toolInfo.getString("description"));
                        dynamicObject.set("tool_type", toolInfo.getString("radiogroupfield"));
                        lsp.setCustomParam("toolObject", dynamicObject);
                        lsp.setFormId(TOOL_BASIC_INFO_FORM_ID);
                        lsp.getOpenStyle().setShowType(ShowType.Modal);
                        lsp.setShowTitle(true);
                        // The same action id is reused, so each edit/return cycle comes back to
                        // this branch until the user confirms with ok.
                        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(),
                                "edit_tool_basic_info_callback"));
                        this.getView().showForm(lsp);
                    }
                }
            }
            // 刷新列表数据
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * Runs the delete that the card delete label asked for, and only when the confirm box returned
     * Yes. The cached key is reloaded and checked before anything is deleted.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(CARD_DELETE_CONFIRM_ID, callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                // Primary key cached by the delete-label click. The page cache holds it across the
                // request that shows the dialog and the one that answers it.
                String pk = getPageCache().get(CURRENT_SELECTE_ROW_CACHE);
                logger.info(ResManager.loadKDString("工具卡片列表删除，", "GaiToolBillListPlugin_13885613", "ai-gai-plugin", new Object[0]) + "pk" + ResManager.loadKDString("：", "GaiToolBillListPlugin_13885612", "ai-gai-plugin", new Object[0]) + "{}", pk);
                if (!StringUtils.isEmpty(pk)) {
                    long toolId = Long.parseLong(pk);
                    // The tool is loaded fresh, not from the cache, so the checks below use its
                    // current type, preset flag and source.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
                    if (dynamicObject != null) {
                        String toolType = dynamicObject.getString("tool_type");
                        // Three refusals are checked in order: the agent_preset type, the ispreset
                        // flag, and the source constant treated as preset. Each shows the same tip
                        // and returns without deleting or refreshing the list.
                        if(StringUtils.equalsIgnoreCase(toolType, "agent_preset")) {
                            String message = ResManager.loadKDString("预置工具不能删除。", "GaiToolBillListPlugin_10", "ai-gai-plugin", new Object[0]);
                            this.getView().showTipNotification(message);
                            return;
                        }

                        Boolean ispreset = dynamicObject.getBoolean("ispreset");
                        if(ispreset) {
                            String message = ResManager.loadKDString("预置工具不能删除。", "GaiToolBillListPlugin_10", "ai-gai-plugin", new Object[0]);
                            this.getView().showTipNotification(message);
                            return;
                        }

                        String source = dynamicObject.getString("source");
                        if(!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                            String message = ResManager.loadKDString("预置工具不能删除。", "GaiToolBillListPlugin_10", "ai-gai-plugin", new Object[0]);
                            this.getView().showTipNotification(message);
                            return;
                        }

                        // toolIsRefByAgent shows its own tip naming the agent when it returns
                        // true, so this branch only needs to stop.
                        if(toolIsRefByAgent(toolId)) {
                            return;
                        }

                        DeleteServiceHelper helper = new DeleteServiceHelper();
                        OperateOption option = OperateOption.create();
                        // Deletes through the gai_tool delete operation with default options, so
                        // the operation's own validations still run and may fail.
                        OperationResult result = helper.deleteOperate("gai_tool", new Object[]{Long.parseLong(pk)}, option);
                        if (result.isSuccess()) {
                            String message = ResManager.loadKDString("删除成功。", "GaiToolBillListPlugin_5", "ai-gai-plugin", new Object[0]);
                            this.getView().showSuccessNotification(message, 3000);
                        } else {
                            String message = ResManager.loadKDString("删除失败 :{}", "GaiToolBillListPlugin_6", "ai-gai-plugin", new Object[0]);
                            logger.info(message, result.toString());

                            // The result's string form is parsed for its first error message. If
                            // none is found, a generic failure text is shown.
                            String errorMsg = this.parseErrorMsg(result.toString());
                            if (!StringUtils.isEmpty(errorMsg)) {
                                this.getView().showErrorNotification(errorMsg);
                            } else {
                                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "GaiToolBillListPlugin_7", "ai-gai-plugin", new Object[0]));
                            }
                        }

                        // 刷新列表
                        BillList list = (BillList) this.getControl("billlistap");
                        // Refreshed after both success and failure, so the cards match the stored
                        // data. Refusals above return before this point.
                        list.refresh();
                    }
                }
            } else if (value == MessageBoxResult.Cancel.getValue()) {

            }
        }

    }

    /**
     * Takes the message of the first allErrorInfo entry from a JSON string. Example:
     * {allErrorInfo: [{message: X}, {message: Y}]} yields X. An empty input, no allErrorInfo key
     * or an empty array yields an empty string. An entry without a message yields null, which the
     * caller's isEmpty check also treats as no message.
     */
    private String parseErrorMsg(String result) {
        String errorMsg = "";
        if (!StringUtils.isEmpty(result)) {
            // 取 allErrorInfo 中第一条错误的 message
            JSONObject item = JSONObject.parseObject(result);
            if (item != null && item.containsKey("allErrorInfo")) {
                JSONArray allErrorInfo = item.getJSONArray("allErrorInfo");
                if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
                    JSONObject errorItem = allErrorInfo.getJSONObject(0);
                    if (errorItem != null) {
                        errorMsg = errorItem.getString("message");
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * 看这个工具是否被智能体引用
     */
    private boolean toolIsRefByAgent(long toolId) {
        // Builds the path gai_agent_tool.tool, the tool field of the agent's tool entry, for both
        // the filter and the selected fields.
        String toolProp = String.format("%s.%s", "gai_agent_tool", "tool");
        QFilter filter = new QFilter(toolProp, "=", toolId);
        // At most one agent is loaded. Any agent whose tool entry points at toolId blocks
        // deletion, and its name appears in the tip.
        DynamicObject assistant = BusinessDataServiceHelper.loadSingle("gai_agent",
                "id,number,name," + toolProp, new QFilter[]{filter});
        if (assistant != null) {
            String name = assistant.getString("name");
            // The message is two resource strings joined around %s, and String.format then fills
            // in the agent's name.
            String msg = String.format(ResManager.loadKDString("智能体", "GaiToolBillListPlugin_13885615", "ai-gai-plugin", new Object[0]) + "%s" + ResManager.loadKDString("已关联该工具，不能删除。", "GaiToolBillListPlugin_13885614", "ai-gai-plugin", new Object[0]), name);
            this.getView().showTipNotification(msg, 3000);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public void click(final EventObject evt) {
        // Dispatches on the clicked control's key. The card panel opens the tool, the delete label
        // starts deletion, and the other two labels only reset order and selection.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equalsIgnoreCase(key, "cardflexpanelap2")) { // 卡片点击进入编辑界面
            BillList list = (BillList) this.getControl("billlistap");
            // With no current row, nothing opens, but the selection is still cleared below.
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "gai_tool");
                String source = dynamicObject.getString("source");
                String toolType = dynamicObject.getString("tool_type");
                String toolName = dynamicObject.getString("name");
                // Tools whose source is the preset constant go to a detail form for COSMIC_ACTION.
                // RESTful API, internal MCP and MCP go to the edit form through showFormOnlyOnce
                // keyed by primary key. Other preset types open nothing.
                if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                    if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("gai_tool_detail");
                        fsp.setCustomParam("id", pkId);
                        fsp.setCaption(toolName);
                        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(fsp);
                    } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType()) || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
                        Map<String, Object> customParams = new HashMap<>();
                        customParams.put("toolId", dynamicObject.getPkValue());
                        PopAppUtils.showFormOnlyOnce(getView(), TOOL_EDIT_FORM_ID, toolName, customParams, pkId);
                    }
                } else {
                    // Other sources: THIRD_OPENAPI opens the gai_tool bill itself in EDIT status.
                    // The four other known types open the edit form in EDIT status, one new tab
                    // per click.
                    if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                        BillShowParameter bsp = new BillShowParameter();
                        bsp.setPkId(pkId);
                        bsp.setFormId("gai_tool");
                        bsp.setCaption(toolName);
                        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        bsp.setStatus(OperationStatus.EDIT);
                        this.getView().showForm(bsp);
                    } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) ||
                            StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())
                            || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())
                            || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())
                    ) {
                        FormShowParameter lsp = new FormShowParameter();
                        lsp.setCustomParam("toolId", dynamicObject.getPkValue());
                        lsp.setCaption(toolName);
                        lsp.setFormId(TOOL_EDIT_FORM_ID);
                        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        lsp.setStatus(OperationStatus.EDIT);
                        this.getView().showForm(lsp);
                    }
                }
            }
            list.selectRows(new int[0]); // 切换页面时取消选中以免出现问题
        } else if (StringUtils.equalsIgnoreCase(key, "lbl_dd_disable")) {
            BillList list = (BillList) this.getControl("billlistap");
            // The disable label only resets the newest-first order and the selection. It writes
            // nothing to the tool itself.
            list.setOrderBy("createtime desc");
            list.clearSelection(); // 切换页面时取消选中以免出现问题
        } else if (StringUtils.equalsIgnoreCase(key, "lbl_dd_delete")) { // 删除
            BillList list = (BillList) this.getControl("billlistap");
            // Reads the row before clearing the selection, caches its key for confirmCallBack,
            // then selects that same row again by row key and refreshes, so the row to be deleted
            // stays marked while the dialog is open.
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            list.clearSelection();
            Object pk = listSelectedRow.getPrimaryKeyValue();
            int rowKey = listSelectedRow.getRowKey();
            this.getPageCache().put(CURRENT_SELECTE_ROW_CACHE, String.valueOf(pk));
            list.selectRows(rowKey);
            list.refresh();

            // The listener carries CARD_DELETE_CONFIRM_ID, so the answer reaches the matching
            // branch of confirmCallBack.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CARD_DELETE_CONFIRM_ID, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("删除选中的1张单据后将无法恢复，", "GaiToolBillListPlugin_8", "ai-gai-plugin", new Object[0])
                            + "\n"
                            + ResManager.loadKDString("确定要删除该记录吗？", "GaiToolBillListPlugin_9", "ai-gai-plugin", new Object[0]),
                    MessageBoxOptions.OKCancel, listener);
        } else if (StringUtils.equalsIgnoreCase(key, "labelap2")) { // 切换成表格形式
            BillList list = (BillList) this.getControl("billlistap");
            list.setOrderBy("createtime desc");
            list.clearSelection(); // 切换页面时取消选中以免出现问题
        }
    }

    /**
     * Guards the copy item before beforeDoOperation runs: no selection or more than one row
     * cancels with a tip. The chosen tool is then refused if it has the agent_preset type, the
     * preset source or the THIRD_OPENAPI type.
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operationKey, "copy")) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            int count = selectedRows.size();
            if (0 == count) {
                evt.setCancel(Boolean.TRUE);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "GaiToolBillListPlugin_1", "ai-gai-plugin", new Object[0]), 3000);
                return;
            }
            // Single-row copy keeps the loop in beforeDoOperation's copy branch to one edit tab.
            if (1 < count) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量复制，请重新选择数据。", "GaiToolBillListPlugin_2", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
                return;
            }
            ListSelectedRow row = selectedRows.get(0);
            Object pk = row.getPrimaryKeyValue();
            DynamicObject tool = BusinessDataServiceHelper.loadSingle(pk, "gai_tool");
            String toolType = tool.getString("tool_type");
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("预置工具不支持复制，请重新选择数据。", "GaiToolBillListPlugin_3", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
            }

            // The checks from here on don't return, so a tool that matches more than one rule
            // shows each matching tip. Any match cancels the copy.
            String source = tool.getString("source");
            if (StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("预置工具不支持复制，请重新选择数据。", "GaiToolBillListPlugin_3", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
            }

            String type = tool.getString("tool_type");
            if (type.equals(ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("OPEN API工具不支持复制，请重新选择数据。", "GaiToolBillListPlugin_11", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Routes grid hyperlinks to the same forms as a card click, but opens every target through
     * showFormOnlyOnce keyed by primary key, so a second click reuses the open tab. The default
     * link handling is cancelled only for the types matched here. Other types keep it.
     */
    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "gai_tool");
        String source = dynamicObject.getString("source");
        String toolType = dynamicObject.getString("tool_type");
        if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
            // Cancelling stops the default bill form from opening alongside the custom one.
            args.setCancel(Boolean.TRUE);
            String toolName = dynamicObject.getString("name");
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("id", dynamicObject.getPkValue());
                PopAppUtils.showFormOnlyOnce(getView(), "gai_tool_detail", toolName, customParams, pkId);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType()) || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("toolId", dynamicObject.getPkValue());
                PopAppUtils.showFormOnlyOnce(getView(), TOOL_EDIT_FORM_ID, toolName, customParams, pkId);
            }
        } else {
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                args.setCancel(Boolean.TRUE);
                String toolName = dynamicObject.getString("name");
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("id", dynamicObject.getPkValue());
                // THIRD_OPENAPI from other sources opens the gai_tool form with an id parameter,
                // not the bill-status parameters used by the card click.
                PopAppUtils.showFormOnlyOnce(this.getView(), "gai_tool", toolName, customParams, pkId);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) ||
                    StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType()) ||
                    StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType()) ||
                    StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
                args.setCancel(Boolean.TRUE);
                String toolName = dynamicObject.getString("name");
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("toolId", dynamicObject.getPkValue());
                PopAppUtils.showFormOnlyOnce(getView(), TOOL_EDIT_FORM_ID, toolName, customParams, pkId);
            }
        }
        BillList list = (BillList) this.getControl("billlistap");
        // The selection is cleared after every hyperlink, whether or not a form was opened.
        list.selectRows(new int[0]); // 切换页面时取消选中以免出现问题
    }

    /**
     * Supplies the card list's toolbar and filter buttons. The new item maps to the new branch of
     * beforeDoOperation. The radio keys must match those tested in onRadioButtonCheckFilter, and
     * the group buttons come from createGroupButtons.
     */
    @Override
    public void onInitCardListConfig(ToolCardListConfig config) {
        BarItemAp newItem = new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        // The operation key new reaches beforeDoOperation, which cancels it and opens the creation
        // chooser.
        newItem.setOperationKey("new");
        String addTool = ResManager.loadKDString("新增工具", "GaiToolBillListPlugin_15", "ai-gai-plugin", new Object[0]);
        newItem.setName(new LocaleString(addTool));
        config.getBarItems().add(newItem);

        // 全部
        String allType = ResManager.loadKDString("全部", "GaiToolBillListPlugin_12", "ai-gai-plugin", new Object[0]);
        // The all radio has no filter: choosing it only removes the cached type filter.
        ToolRadioButtonAp radioButtonAp = new ToolRadioButtonAp("radio_btn_all", new LocaleString(allType), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        // 内置mcp
        radioButtonAp = new ToolRadioButtonAp("radio_btn_internal_mcp", new LocaleString(ToolConstant.ToolType.INTERNAL_MCP.getTypeName()), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        // mcp
        radioButtonAp = new ToolRadioButtonAp("radio_btn_mcp", new LocaleString(ToolConstant.ToolType.MCP_TOOL.getTypeName()), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        // RESTful API
        radioButtonAp = new ToolRadioButtonAp("radio_btn_restful_api", new LocaleString(ToolConstant.ToolType.RESTFUL_API.getTypeName()), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        // cosmic 动作
        radioButtonAp = new ToolRadioButtonAp("radio_btn_cosmic_action", new LocaleString(ToolConstant.ToolType.COSMIC_ACTION.getTypeName()), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        // Starting on radio_btn_all means no type filter applies on the first load.
        config.getFilterRadioButtonGroup().setCurrentCheckButtonKey("radio_btn_all");

        // 加入分组按钮
        config.getToolGroupButtonGroup().addButtons(createGroupButtons());
        // 设置key
        config.getToolGroupButtonGroup().setCurrentCheckButtonKey("allgroup");
    }

    /**
     * Type radios and group buttons share this handler. Each fixed radio key adds an equality
     * filter on tool_type and caches it. allgroup drops the group filter. Any other key is taken
     * as a group id, so it must parse as a long. Filters are cached as well as added because
     * setFilter must apply them again on later queries.
     */
    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        String key = radioButtonFilterEvent.getCurrentCheckKey();
        if (StringUtils.equalsIgnoreCase(key, "radio_btn_all")) {
            getPageCache().remove(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_internal_mcp")) {
            QFilter filter = new QFilter("tool_type", "=", ToolConstant.ToolType.INTERNAL_MCP.getType());
            cacheToolTypeButtonFilter(filter);
            radioButtonFilterEvent.getFilters().add(filter);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_mcp")) {
            QFilter mcpFilter = new QFilter("tool_type", "=", ToolConstant.ToolType.MCP_TOOL.getType());
            cacheToolTypeButtonFilter(mcpFilter);
            radioButtonFilterEvent.getFilters().add(mcpFilter);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_restful_api")) {
            QFilter restfulFilter = new QFilter("tool_type", "=", ToolConstant.ToolType.RESTFUL_API.getType());
            cacheToolTypeButtonFilter(restfulFilter);
            radioButtonFilterEvent.getFilters().add(restfulFilter);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_cosmic_action")) {
            QFilter cosmicActionFilter = new QFilter("tool_type", "=", ToolConstant.ToolType.COSMIC_ACTION.getType());
            cacheToolTypeButtonFilter(cosmicActionFilter);
            radioButtonFilterEvent.getFilters().add(cosmicActionFilter);
        } else if(StringUtils.equalsIgnoreCase(key, "allgroup")) {
            this.getPageCache().remove(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY);
            // The group select is sent again so the overflow options are restored after a group
            // change.
            initCtlCustomControl();
        } else {
            initCtlCustomControl();
            String groupId = radioButtonFilterEvent.getCurrentCheckKey();
            // Example: key 123 gives the filter group = 123L. Keys set in createGroupButtons and
            // overflow values are both group ids in string form.
            QFilter groupFilter = new QFilter("group", "=", Long.parseLong(groupId));
            radioButtonFilterEvent.getFilters().add(groupFilter);
            cacheToolGroupButtonFilter(groupFilter);
        }
    }

    @Override
    public void onClearCheckButton() {
        this.getPageCache().remove(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY);
    }

    /**
     * Rebuilds the type and group filters from their cached strings and appends both when both are
     * set, for example tool_type = MCP plus group = 123. A missing cache entry adds nothing.
     */
    private void setCustomFilter(SetFilterEvent e) {
        String toolTypeCache = this.getPageCache().get(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
        if (!StringUtils.isEmpty(toolTypeCache)) {
            QFilter filter = QFilter.fromSerializedString(toolTypeCache);
            e.getQFilters().add(filter);
        }

        String toolGroupCache = this.getPageCache().get(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY);
        if(!StringUtils.isEmpty(toolGroupCache)) {
            QFilter filter = QFilter.fromSerializedString(toolGroupCache);
            e.getQFilters().add(filter);
        }
    }

    /**
     * 缓存工具类型过滤条件
     */
    private void cacheToolTypeButtonFilter(QFilter filter) {
        // The page cache holds strings, so the filter is serialized here and turned back into a
        // QFilter by fromSerializedString in setCustomFilter.
        this.getPageCache().put(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY, filter.toSerializedString());
    }

    private void cacheToolGroupButtonFilter(QFilter filter) {
        // One cache slot only, so choosing another group replaces the previous group filter.
        this.getPageCache().put(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY, filter.toSerializedString());
    }

    /**
     * 创建界面上上边的分组按钮
     */
    private List<ToolRadioButtonAp> createGroupButtons() {
        // Only top-level groups, those with parent 0, become buttons.
        QFilter filter = new QFilter("parent", "=", 0L);
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache("gai_tool_group", new QFilter[]{filter});
        List<ToolRadioButtonAp> buttonAps = new ArrayList<>(0);
        ToolRadioButtonAp button = null;
        // One Style instance with 12px right and bottom margins is shared by all buttons.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setBottom("12px");
        style.setMargin(margin);

        // allgroup always comes first. onRadioButtonCheckFilter treats its key specially instead
        // of parsing it as an id.
        ToolRadioButtonAp allGroupButton = new ToolRadioButtonAp("allgroup", new LocaleString(ResManager.loadKDString("全部", "GaiToolBillListPlugin_13885616", "ai-gai-plugin", new Object[0])), "");
        allGroupButton.setId("allgroup");
        allGroupButton.setRadius("16px");
        allGroupButton.setFontSize(14);
        allGroupButton.setStyle(style);
        buttonAps.add(allGroupButton);

        int count = 0;
        JSONArray moreGroups = new JSONArray(0);
        for(Map.Entry<Object, DynamicObject> entry: groups.entrySet()) {
            count++;
            // The constructor gets the group number, but setKey then replaces the key with the
            // group's id as a string. That id is what onRadioButtonCheckFilter parses.
            button = new ToolRadioButtonAp(entry.getValue().getString("number"), new LocaleString(entry.getValue().getString("name")), "");
            button.setId(entry.getValue().getString("number"));
            button.setName(new LocaleString(entry.getValue().getString("name")));
            button.setKey(String.valueOf(entry.getValue().getLong("id")));
            button.setRadius("16px");
            button.setFontSize(14);
            button.setStyle(style);
            // Example: 10 groups give the allgroup button plus 7 group buttons, and groups 8 to 10
            // become three {label, value} entries in moreGroups.
            if(count <= MAX_GROUP_SIZE) {
                buttonAps.add(button);
            } else {
                JSONObject group = new JSONObject();
                group.put("label", entry.getValue().getString("name"));
                group.put("value", String.valueOf(entry.getValue().getLong("id")));
                moreGroups.add(group);
            }
        }
        if(this.getPageCache() != null) {
            // Written even when empty, as an empty array. initCtlCustomControl then hides the
            // select control.
            this.getPageCache().put(CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY, moreGroups.toJSONString());
        }
        return buttonAps;
    }

    /**
     * Pushes a payload to the custom control; its key is the same value as CTL_CUSTOMCONTROLAP.
     */
    protected void sendToVue(Object data) {
        CustomControl custom = (CustomControl) this.getView().getControl("groupcustomcontrolap");
        custom.setData(data);
    }

    /**
     * In card mode, incoming filters on enable and createtime are dropped and the cached type and
     * group filters are appended. Example: [enable = 1, createtime range, tool_type = X] becomes
     * [tool_type = X] plus the cached filters. Grid mode passes the filters through unchanged.
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        String curListMode = getPageCache().get("ListMode");
        if (!StringUtils.isEmpty(curListMode) && StringUtils.equalsIgnoreCase(curListMode, "Card")) {
            List<QFilter> filters = e.getQFilters();
            List<QFilter> newFilters = new ArrayList<>(0);
            if(filters != null) {
                for(QFilter item: filters) {
                    // 去掉启用和创建时间字段的过滤条件
                    String property = item.getProperty();
                    if(StringUtils.equalsIgnoreCase(property, "enable") || StringUtils.equalsIgnoreCase(property, "createtime")) {
                        continue;
                    }
                    newFilters.add(item);
                }

                // The kept filters were copied to newFilters first, so clearing the event's list,
                // which is the same list as filters, loses nothing.
                e.getQFilters().clear();
                e.getQFilters().addAll(newFilters);
                setCustomFilter(e);
                logger.info("tools filters:{}", JSONObject.toJSONString(e.getQFilters()));
            }
        }
        // Logs the final filters in both modes, so card mode logs them twice.
        logger.info("tools filters:{}", JSONObject.toJSONString(e.getQFilters()));
        super.setFilter(e);
    }

    /**
     * 获取客户端访问地址，去掉末尾的斜杠
     */
    private static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        // Removes one trailing slash so that appending a path starting with a slash gives a single
        // separator.
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList list = (BillList) this.getControl("billlistap");
        list.setOrderBy("createtime desc");
    }

    /**
     * Wraps the standard provider and rewrites each page of rows for display before returning
     * them. Only the row objects in the returned collection are changed, not stored data. Rows
     * whose source is neither the preset constant nor custom or empty are left as loaded.
     */
    public static class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.stream().forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    String source = dynamicObject.getString("source");
                    // Preset-source rows show a fixed image and the source's name as the creator.
                    // A clone is changed, so the loaded creator object itself is untouched. A
                    // missing creator falls back to a clone of the current user.
                    if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                        String url = getHost() + "/kingdee/gai/images/pc/tool/gai_tool_kingdee_square.png";
                        DynamicObject creator = dynamicObject.getDynamicObject("creator");
                        if(creator != null) {
                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(creator);
                            newCreator.set("picturefield", url);
                            newCreator.set("name", ToolConstant.ToolSource.KINGDEE.getName());
                            dynamicObject.set("creator", newCreator);
                        } else {
                            // The current user is loaded with picturefield only as a template, and
                            // its picture and name are overwritten just after.
                            DynamicObject currentUser = UserServiceHelper.getCurrentUser("picturefield");
                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(currentUser);
                            newCreator.set("picturefield", url);
                            newCreator.set("name", ToolConstant.ToolSource.KINGDEE.getName());
                            dynamicObject.set("creator", newCreator);
                        }

                        String picture = dynamicObject.getString("picture");
                        // A picture starting with the fixed prefix is made absolute by putting
                        // getHost in front of it. Any other value stays as it is.
                        if(!StringUtils.isEmpty(picture) && picture.startsWith("/kingdee")) {
                            String toolPicture = getHost() + picture;
                            dynamicObject.set("picture", toolPicture);
                        }
                    } else if(StringUtils.isEmpty(source) || StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.CUSTOMIZE.getSource())) {
                        DynamicObject creator = dynamicObject.getDynamicObject("creator");
                        if(creator != null) {
                            Object uid = creator.getPkValue();
                            // Only id, name and picturefield are loaded, which is enough to copy
                            // the picture onto the creator's clone.
                            DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user", "id,name,picturefield");
                            String pictureUrl = bosUser.getString("picturefield");
                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(creator);
                            newCreator.set("picturefield", pictureUrl);
                            dynamicObject.set("creator", newCreator);
                        } else {
                            DynamicObject currentUser = UserServiceHelper.getCurrentUser("picturefield");
                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(currentUser);
                            String url = getHost() + "/kingdee/gai/images/pc/tool/gai_tool_customize.png";
                            newCreator.set("picturefield", url);
                            newCreator.set("name", "");
                            dynamicObject.set("creator", newCreator);
                        }
                    }
                }
            });
            return rows;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillListDataProvider());
    }
}
