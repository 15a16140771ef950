package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.CtlSchemaInfo;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.metadata.form.control.CustomControlAp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * gai工具选择器-基础插件
 *
 */
public class GaiToolSelectCustomPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final Log logger = LogFactory.getLog(GaiToolSelectCustomPlugin.class);
    private static final String FORM_ID = "gai_tool_select_custom";

    /**
     * 全局控件
     */
    private static final String lastpage = "last_page";
    private static final String nextpage = "next_page";
    private static final String alltype = "all_type";
    private static final String inmcp = "internal_mcp";
    private static final String outmcp = "mcp_tool";
    private static final String restfulapi = "restful_api";
    private static final String cosmicaction = "cosmic_action";
    private static final String allgroup = "all_group";
    /**
     * Keys of the two filter panels that the type-button branches of click make visible again
     * after clearing the secondary filters.
     */
    private static final String secondFilter ="second_filter";
    private static final String groupFilter ="group_filter";
    /**
     * Container that holds the runtime group buttons and the group tag-select custom control; it
     * is registered in initialize and filled in loadCustomControlMetas and beforeBindData.
     */
    private static final String groupPanelap ="group_panelap";
    /**
     * Both of these are model field keys, not controls, and are handled in propertyChanged: the
     * page-count value becomes the page size and the combo value becomes a type filter.
     */
    private static final String pagecount = "page_count";
    private static final String typecombo = "type_combo";

    /**
     * Modal basic-info form opened by the addnewtool operation and reopened by closedCallBack when
     * its result asks for further editing.
     */
    private static final String TOOL_BASIC_INFO_FORM_ID = "gai_tool_info";

    /**
     * 自定义控件
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap"; // 自定义控件
    /**
     * Tag-select control placed beside the group buttons; buildGroupCombo fills it with the groups
     * beyond the first seven, or hides it when there are seven or fewer.
     */
    protected static final String CTL_GROUP_CUSTOM = "group_custom"; // 分组下拉的自定义控件

    /**
     * 自定义事件定义
     */
    private static final String CUSTOM_EVENT_SELECT_TOOL = "select_tool";
    private static final String CUSTOM_EVENT_REMOVE_TOOL = "remove_tool";
    private static final String CUSTOM_EVENT_SEARCH_TOOL = "search_tool";
    private static final String CUSTOM_EVENT_CHECK_TOOL = "check_tool";
    /**
     * The group event is the one event whose arguments are a bare group number rather than a JSON
     * object, so customEvent passes them straight to searchByGroup.
     */
    private static final String CUSTOM_EVENT_SELECT_GROUP = "group_select";

    /**
     * 缓存定义
     */
    private static final String CACHE_KEY_TOOL_LIST = "toolListData";
    /**
     * Holds a JSON array of objects with toolId and operations, where operations is a
     * comma-separated list of chosen operation ids; setReturnData reads it when the form closes.
     */
    private static final String CACHE_KEY_SELECT_CONFIG = "selectedToolConfig";
    private static final String CACHE_KEY_KEYWORD_QFIELTER = "KeywordQFilterCache";
    /**
     * Holds the toString text of the tool_type QFilter built by searchByType, which getTypeFilter
     * parses back into a QFilter; the keyword key, by contrast, holds the raw search text.
     */
    private static final String CACHE_KEY_TYPE_QFIELTER = "TypeQFilterCache";
    /**
     * Holds the id of the chosen gai_tool_group as a string; search parses it back to a long
     * before filtering.
     */
    private static final String CACHE_KEY_GROUP_QFIELTER = "GroupQFilterCache";
    private static final String CACHE_KEY_APP_QFIELTER = "AppQFilterCache";
    /**
     * Zero-based page index passed straight to the paged load in buildEntryData; getPage stores 0
     * when it is absent.
     */
    private static final String CACHE_KEY_PAGE = "pageCache";
    /**
     * Rows per page; getSize stores 10 when it is absent, and the page-count field overwrites it.
     */
    private static final String CACHE_KEY_SIZE = "sizeCache";
    /**
     * These three values form the CtlSchemaInfo that createGroups attaches to the group tag-select
     * control.
     */
    private static final String ctlSchema = "ai-common-components";
    private static final String isvId = "kingdee";
    private static final String moduleId = "gai";
    /**
     * True when the opener passed is_process=true. Set again on every afterCreateNewData.
     * Selection reads the form's own parameter through isProcess.
     */
    private static boolean IS_PROCESS = false; //是否由流程节点打开
    /**
     * Keys of the five type buttons; the click handlers walk this list to give every type button
     * other than the clicked one the unselected style.
     */
    private static final List<String> allTypeArray = Arrays.asList(alltype, inmcp, outmcp, restfulapi, cosmicaction);
    /**
     * Keys of the "all" button and every group button built so far; it is static, so its contents
     * are shared by all instances of this plugin in the process and only grow. onGetControl uses
     * it to decide which keys get a clickable Button, and the group handlers use it to reset
     * highlighting.
     */
    private static List<String> allGroupArray = new CopyOnWriteArrayList<>();

    /**
     * When true, beforeClosed returns the cached selection to the parent; openToolDetail sets it
     * to false so that the single tool it returns is not replaced by the selection.
     */
    private Boolean finishSelected = true;

    @Override
    public void initialize() {
        // Registering the group panel as holding custom controls is what lets
        // loadCustomControlMetas supply that panel's item metadata; it is done before the base
        // initialization runs.
        this.getView().addCustomControls(new String[]{groupPanelap});
        super.initialize();
    }

    /**
     * Builds the item metadata list for the group panel: one entry per group button from
     * createGroupButtons, followed by the tag-select custom control, so the control always sits
     * after the buttons.
     */
    private List<Map<String, Object>> createGroups(){


        List<Map<String, Object>> items = new ArrayList<>(0);
        List<ButtonAp> buttonAps = createGroupButtons();
        // Each ButtonAp is turned into its metadata map here; beforeBindData builds runtime
        // controls from a fresh set of the same ButtonAps, so both stay in step.
        buttonAps.stream().forEach(buttonAp -> {
            items.add(buttonAp.createControl());
        });
        //以上是工具标签的信息


        CustomControlAp customControlAp = new CustomControlAp();
        // The id and key are the same constant that buildGroupCombo and the "all group" click
        // later look up with getControl.
        customControlAp.setId(CTL_GROUP_CUSTOM);
        customControlAp.setKey(CTL_GROUP_CUSTOM);
        customControlAp.setParentId(groupPanelap);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("20px");
        style.setMargin(margin);
        customControlAp.setStyle(style);
        // The schema name is used both as schema id and schema name, paired with the ISV and
        // module ids declared above.
        CtlSchemaInfo ctlSchemaInfo = new CtlSchemaInfo(ctlSchema, ctlSchema, isvId, moduleId);
        customControlAp.setCtlSchemaInfo(ctlSchemaInfo);
        //创建自定义控件
        items.add(customControlAp.createControl());

        return items;

    }




    /**
     * Loads the top-level groups and returns one button for "all" plus one for each of the first
     * seven groups, recording every key in allGroupArray. For example, with ten groups it returns
     * eight buttons and the remaining three appear only in the tag-select.
     */
    private List<ButtonAp> createGroupButtons(){



        // Only groups whose parent is 0 are shown, so child groups never get a button or a
        // tag-select option.
        QFilter filter = new QFilter("parent", "=",0L);
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache("gai_tool_group", filter.toArray());
        List<ButtonAp> buttonAps = new ArrayList<>(0);
        ButtonAp button = null;

        // A single Style object is shared by every button built here, giving each the same right
        // margin and horizontal padding.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        style.setMargin(margin);
        Padding padding = new Padding();
        padding.setRight("16px");
        padding.setLeft("16px");
        style.setPadding(padding);

        //新建全部标签
        if(!allGroupArray.contains(allgroup)){
            // Adding the "all" key makes onGetControl wrap it in a clickable Button; the contains
            // check keeps the key from being added twice across repeated calls.
            allGroupArray.add(allgroup);
        }
        ButtonAp allGroupButton = new ButtonAp();
        allGroupButton.setId(allgroup);
        allGroupButton.setName(new LocaleString(ResManager.loadKDString("全部", "GaiToolSelectCustomPlugin_13885624", "ai-gai-plugin", new Object[0])));
        allGroupButton.setKey(allgroup);
        allGroupButton.setHeight(new LocaleString("28px"));
        allGroupButton.setParentId(groupPanelap);
        allGroupButton.setForeColor("#212121");
        allGroupButton.setBackColor("#F5F8FE");
        allGroupButton.setRadius("16px");
        allGroupButton.setStyle(style);
        buttonAps.add(allGroupButton);

        // Counts the group buttons created; the loop stops at seven, and buildGroupCombo skips the
        // same seven entries, so the two rely on reading the group map in the same order.
        int i = 0;
        for(Map.Entry<Object, DynamicObject> entry : groups.entrySet()){
            //前七个标签先显示
            if(i == 7){
                break;
            }
            button = new ButtonAp();

            // The button id and key are the group number, so a click delivers the number to
            // searchByGroup, which looks the group up by number.
            button.setId(entry.getValue().getString("number"));
            button.setName(new LocaleString(entry.getValue().getString("name")));
            button.setKey(entry.getValue().getString("number"));
            button.setParentId(groupPanelap);
            button.setForeColor("#212121");
            button.setBackColor("#F5F8FE");
            button.setRadius("16px");
            button.setStyle(style);
            buttonAps.add(button);
            // Records the group number so onGetControl can bind a click listener; existing numbers
            // are not added again.
            if(!allGroupArray.contains(entry.getValue().getString("number"))){
                allGroupArray.add(entry.getValue().getString("number"));
            }
            i += 1;
        }

        return buttonAps;

    }
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e){
        // The added map targets the group panel by id, with its items built by createGroups.
        super.loadCustomControlMetas(e);
        //加载分组标签控件的数据
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", groupPanelap);
        mapHead.put("items", createGroups());
        e.getItems().add(mapHead);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        //通过运行时实例创建Control的用法
        Container groupFilterContainer = this.getView().getControl(groupPanelap);
        // Builds runtime controls from new ButtonAps and adds them to the live container, so the
        // group buttons exist on the server side as well as in the loaded metadata.
        List<ButtonAp> buttonAps = createGroupButtons();
        buttonAps.stream().forEach(buttonAp -> {
            groupFilterContainer.getItems().add(buttonAp.buildRuntimeControl());
        });
        // Indexing the new items lets getView().getControl and updateControlMetadata find the
        // runtime buttons by key later on.
        this.getView().createControlIndex(groupFilterContainer.getItems());
    }
    @Override
    public void onGetControl(OnGetControlArgs e){
        super.onGetControl(e);
        // Only keys recorded in allGroupArray get a Button; other keys fall through to the default
        // control lookup.
        if(allGroupArray.contains(e.getKey())){
            Button button = new Button();
            button.setKey(e.getKey());
            button.setView(getView());
            // Registering this plugin as the click listener routes group button clicks into click,
            // where the group branch handles them.
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener may pass selected_tool_config, a JSON array of earlier choices, and
        // is_process; both are read here before the first query.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONArray selectedToolConfig = (JSONArray) parameter.getCustomParam("selected_tool_config");
        // A missing is_process counts as false; a present value is cast to Boolean, so it must be
        // a Boolean.
        if(null != parameter.getCustomParam("is_process") && (Boolean) parameter.getCustomParam("is_process")){
            IS_PROCESS = true;
        }else{
            IS_PROCESS = false;
        }

        // The first page is shown first, so the previous-page button starts disabled, and "all" is
        // highlighted for both the type and the group rows.
        getView().setEnable(false, lastpage);
        setSelectedButtonColor(alltype);
        setSelectedButtonColor(allgroup);

        // The earlier selection goes into the cache before the first search, so buildEntryData can
        // tick the matching tools and operations and setReturnData can return them unchanged if
        // nothing is altered.
        if (null != selectedToolConfig) {
            getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedToolConfig.toJSONString());
        }

        // The tag-select is filled before the first list is sent, so groups beyond the seventh are
        // reachable from the start.
        buildGroupCombo();
        //默认加载全部tool，并且展示
        searchByType("all");

    }

    private void buildGroupCombo(){

        // Uses the same top-level query as createGroupButtons so that skipping the first seven
        // entries here matches the seven buttons already shown.
        QFilter filter = new QFilter("parent", "=",0L);
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache("gai_tool_group", filter.toArray());
        // With seven or fewer groups every group already has a button, so the tag-select is
        // hidden; with more, it gets the rest.
        if(groups.size() > 7){
            JSONObject initData = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("component", "tag_select");
            JSONObject params = new JSONObject();
            params.put("invokeKey", CUSTOM_EVENT_SELECT_GROUP);
            JSONArray jsonArray = new JSONArray();
            int i = 0;
            // The first seven entries are skipped; each later group becomes an option with its
            // name as label and its number as value, which the front end sends back with the group
            // event.
            for(Map.Entry<Object, DynamicObject> entry : groups.entrySet()){
                //前七个标签先显示
                if(i < 7){
                    i += 1;
                    continue;

                }else{
                    JSONObject param = new JSONObject();
                    param.put("label", entry.getValue().getString("name"));
                    param.put("value", entry.getValue().getString("number"));
                    jsonArray.add(param);
                }
            }
            // The message sent to the control is an init message whose data names the tag_select
            // component and carries the invoke key that the front end uses when it raises the
            // group event.
            params.put("options", jsonArray);
            data.put("params", params);
            initData.put("type", "init");
            initData.put("data", data);
            // A fresh timestamp makes each init message differ from the previous one, which helps
            // the front end notice repeated sends of the same options.
            initData.put("timestamp", new Date().getTime());
            CustomControl custom = this.getView().getControl(CTL_GROUP_CUSTOM);
            custom.setData(initData);
        }else{
            // Hiding the control is the only action taken when there are seven groups or fewer.
            this.getView().setVisible(false, CTL_GROUP_CUSTOM);
        }

    }

    /**
     * 向前端发送消息
     *
     * @param data
     */
    protected void sendToVue(Object data) {
        // Every list, selection and removal reply goes to the same custom control, so the front
        // end tells them apart by shape: a JSON array for a tool list, or an object with selected
        // and btnId.
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);

    }

    /**
     * 前端消息-前端被动回调
     *
     * @param evt
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();

        // Dispatches on the event name raised by the front end; unknown names are ignored.
        switch (eventName) {
            case CUSTOM_EVENT_SEARCH_TOOL:
                //搜索数据
                refreshData();
                break;
            //选择工具
            case CUSTOM_EVENT_SELECT_TOOL:
                // The selection event carries toolId, operationId and btnId; btnId is echoed back
                // so the front end can update the button that was pressed.
                JSONObject params = JSONObject.parseObject(eventArgs);
                Long toolId = params.getLong("toolId");
                String operationId = params.getString("operationId");
                String btnId = params.getString("btnId");
                //更新缓存
                buildSelectedToolConfig(toolId, operationId, btnId);
                // In process mode one selection ends the dialog; beforeClosed then hands the
                // cached selection back, because finishSelected is still true.
                if(isProcess()){
                    this.getView().close();
                }
                break;
            //移除选中工具
            case CUSTOM_EVENT_REMOVE_TOOL:
                JSONObject removeParams = JSONObject.parseObject(eventArgs);
                //更新缓存
                removeSelectedToolConfig(removeParams);
                break;
            //检查工具
            case CUSTOM_EVENT_CHECK_TOOL:
                JSONObject checkparams = JSONObject.parseObject(eventArgs);
                //查看工具信息
                openToolDetail(checkparams.getLong("toolId"));
                break;
            case CUSTOM_EVENT_SELECT_GROUP:
                // The event arguments are the group number itself, taken from the tag-select
                // option value.
                String number = eventArgs;
                searchByGroup(number, allGroupArray);
                break;
            default:
                break;
        }

    }


    private void refreshData(){

        JSONArray selectedToolConfig = null;
        // Reapplies every cached filter to the current page and size; it serves the front-end
        // search event, the page buttons and page-size changes, so none of them lose the user's
        // filters.
        if (null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }
        //已启用的工具
        QFilter qFilter = new QFilter("enable", "=", "1");

        // Each cached filter is ANDed onto the enabled-tools filter only when its cache entry is
        // non-empty.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER))) {
            //拼接名称过滤条件
            qFilter.and(getKeywordFilter());
        }

        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_TYPE_QFIELTER))) {
            qFilter.and(getTypeFilter());
        }

        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_APP_QFIELTER))) {
            // The app filter compares with the cached text as a string.
            qFilter.and(new QFilter("app", "=", getPageCache().get(CACHE_KEY_APP_QFIELTER)));
        }

        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_GROUP_QFIELTER))) {
            // The group filter compares with the cached group id text here, whereas search parses
            // the same value as a long.
            qFilter.and(new QFilter("group", "=", getPageCache().get(CACHE_KEY_GROUP_QFIELTER)));
        }

        // buildEntryData reads the page and size from the cache, so the page value written by
        // click before this call decides which rows come back.
        JSONArray array = buildEntryData(qFilter, selectedToolConfig);
        //向前端发送数据
        sendToVue(array);
    }

    @Override
    public void click(EventObject evt) {

        // Handles the paging buttons, the five type buttons and every group button, since all of
        // them register this plugin as click listener.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equalsIgnoreCase(key,lastpage )) {
            //上一页按钮点击
            int page = getPage();
            // The previous-page button is disabled at page 0, so the decremented value is expected
            // to stay at 0 or above; reaching 0 disables the button again.
            page--;
            // For example, going from page 1 back to page 0 disables the button, so the user
            // cannot request page -1.
            if(page==0){
                this.getView().setEnable(false,lastpage);
            }
            this.getPageCache().put(CACHE_KEY_PAGE,String.valueOf(page));
            refreshData();
        } else if (StringUtils.equalsIgnoreCase(key, nextpage)) {
            //下一页按钮事件
            int page = getPage();
            page++;
            // After an increment the page is at least 1, so the previous-page button becomes
            // usable; the next-page state is set by buildEntryData after the query.
            if(page>0){
                this.getView().setEnable(true,lastpage);
            }
            this.getPageCache().put(CACHE_KEY_PAGE,String.valueOf(page));
            refreshData();
        }else if(StringUtils.equalsIgnoreCase(key, alltype)){

            // Switching type returns to the first page, because the new result set may have fewer
            // pages than the old one.
            resetPage();
            setSelectedButtonColor(alltype);
            for(String unselectedKey : allTypeArray){
                if(!StringUtils.equalsIgnoreCase(unselectedKey, alltype)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            //清空类型、应用和分组过滤
            clearSecondFilter();
            // Choosing all types shows both filter panels again, and the cleared group filter
            // means results span every group.
            getView().setVisible(true,secondFilter, groupFilter);
            searchByType("all");


        }else if(StringUtils.equalsIgnoreCase(key, inmcp) || StringUtils.equalsIgnoreCase(key, cosmicaction) ){
            //切换到内部的mcp或运算单元
            resetPage();
            setSelectedButtonColor(key);
            for(String unselectedKey : allTypeArray){
                if(!StringUtils.equalsIgnoreCase(unselectedKey, key)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            //清空类型、应用和分组过滤
            clearSecondFilter();
            // For the internal MCP and action types only the second filter panel is made visible;
            // the group panel is left as it was.
            getView().setVisible(true,secondFilter);
            searchByType(key);

        } else if(StringUtils.equalsIgnoreCase(key, outmcp) || StringUtils.equalsIgnoreCase(key, restfulapi)) {
            //切换到外部的mcp或restful api
            //还原第一页
            resetPage();
            setSelectedButtonColor(key);
            for(String unselectedKey : allTypeArray){
                if(!StringUtils.equalsIgnoreCase(unselectedKey, key)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            // The external MCP and RESTful branches also reset the group row to "all", matching
            // the group filter that clearSecondFilter removes just below.
            setSelectedButtonColor(allgroup);
            for(String unselectedKey : allGroupArray){
                if(!StringUtils.equalsIgnoreCase(unselectedKey, allgroup)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            //清空类型、应用和分组过滤
            clearSecondFilter();
            getView().setVisible(true,secondFilter, groupFilter);
            // The "all group" highlight is set a second time after the panels are made visible.
            setSelectedButtonColor(allgroup);
            searchByType(key);

        }else if(allgroup.equalsIgnoreCase(key) || allGroupArray.contains(key)){
            // The tag-select is rebuilt before the group search, so its options are refreshed from
            // the current group data on each group click.
            buildGroupCombo();
            if(!allGroupArray.contains(allgroup)){
                allGroupArray.add(allgroup);
            }
            // The key is the group number of the clicked button, or the "all" key, which
            // searchByGroup treats as no group filter.
            searchByGroup(key, allGroupArray);
        }

    }

    private void searchByGroup(String key, List<String> allGroupArray) {
        // Highlights the chosen key and resets every other known group key; a number that came
        // from the tag-select also receives the selected style under its own key.
        setSelectedButtonColor(key);
        for(String unselectedKey : allGroupArray){
            if(!StringUtils.equalsIgnoreCase(unselectedKey,key)){
                setUnSelectedButtonColor(unselectedKey);
            }
        }
        // A new group always starts again from the first page.
        resetPage();

        JSONArray selectedToolConfig = null;
        if (null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }

        //已启用的工具
        QFilter qfilter = new QFilter("enable", "=", "1");
        // Choosing "all" removes the cached group filter so later refreshes and searches span
        // every group; the key comparison ignores case.
        if(StringUtils.equalsIgnoreCase(key, allgroup)){
            //点击的全部标签
            getPageCache().remove(CACHE_KEY_GROUP_QFIELTER);
        }else{
            //拼接标签过滤条件
            String groupNumber = key.replace("btn_", "");
            //点击的是具体标签
            DynamicObject toolGroup = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_group", "id", new QFilter("number", "=", groupNumber).toArray());
            // An unknown group number sends an empty list and returns before touching the cached
            // group filter, so the previous group filter stays cached.
            if(null == toolGroup){
                sendToVue(new JSONArray());
                return;
            }
            // The query filters on the group id, and that id is cached as text so later refreshes
            // and searches apply the same group.
            qfilter.and(new QFilter("group","=", toolGroup.getLong("id")));
            // Only a group that exists reaches this line, so the cache never holds the id of a
            // missing group.
            getPageCache().put(CACHE_KEY_GROUP_QFIELTER, toolGroup.getString("id"));
        }

        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER))) {
            //拼接名称过滤条件
            qfilter.and(getKeywordFilter());
        }
        // The keyword and type filters stay in force when the group changes; the app filter is not
        // applied by this method.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_TYPE_QFIELTER))) {
            QFilter typeQFilter = getTypeFilter();
            qfilter.and(typeQFilter);
        }

        JSONArray jsonArray = buildEntryData(qfilter, selectedToolConfig);
        //向前端发送数据
        sendToVue(jsonArray);
    }

    private void clearSecondFilter(){

        // Clears the type, app and group filters but keeps the keyword, so a search term survives
        // switching type.
        getPageCache().remove(CACHE_KEY_TYPE_QFIELTER);
        getPageCache().remove(CACHE_KEY_APP_QFIELTER);
        getPageCache().remove(CACHE_KEY_GROUP_QFIELTER);

    }
    private void setSelectedButtonColor(String btnkey){

        // Pushes the selected-state colour and radius values to the control under fc, bc and rd,
        // then refreshes the control so the change shows at once.
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "#FFFFFF");
        map.put("bc","#5582F3");
        map.put("rd", "16px");
        getView().updateControlMetadata(btnkey,map);
        getView().updateView(btnkey);

    }
    private void setUnSelectedButtonColor(String btnkey){

        // The unselected values are the same fore colour, back colour and radius that
        // createGroupButtons gives new buttons, so a reset button looks like a freshly built one.
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "#212121");
        map.put("bc","#F5F8FE");
        map.put("rd", "16px");
        getView().updateControlMetadata(btnkey,map);
        getView().updateView(btnkey);

    }

    private int getPage(){
        // A missing page entry is stored as 0 and returned, so the first query always starts from
        // the first page.
        if(null == getPageCache().get(CACHE_KEY_PAGE)){
            getPageCache().put(CACHE_KEY_PAGE, String.valueOf(0));
            return 0;
        }
        return Integer.parseInt(getPageCache().get(CACHE_KEY_PAGE));
    }

    private int getSize(){
        // A missing size entry is stored as 10; the value set from the page-count field replaces
        // it and must parse as an integer.
        if(null == getPageCache().get(CACHE_KEY_SIZE)){
            getPageCache().put(CACHE_KEY_SIZE, String.valueOf(10));
            return 10;
        }
        return Integer.parseInt(getPageCache().get(CACHE_KEY_SIZE));
    }

    /**
     * 构建工具信息
     *
     * @param qFilter
     * @param selectedArray
     * @return
     */
    private JSONArray buildEntryData(QFilter qFilter, JSONArray selectedArray) {

        // Fallback picture used when a tool has no picture; it is built from the current client
        // context path.
        String url = getHost() + "/kingdee/gai/images/pc/tool/gai_tool_kingdee_square.png";
        int size = getSize();
        int page = getPage();
        Map<Long, JSONObject> selectedToolMap = new HashMap<>();
        // Only a non-empty selection is re-cached and mapped by toolId for quick lookup;
        // Collectors.toMap throws IllegalStateException if two entries share a toolId, so the
        // cached array is expected to hold one entry per tool.
        if (null != selectedArray && selectedArray.size() > 0) {
            //整理缓存到当前插件
            getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedArray.toJSONString());
            //整理个id和api对应的map，方便省略for循环
            selectedToolMap = selectedArray.stream().collect(Collectors.toMap(v -> ((JSONObject) v).getLong("toolId"), v -> (JSONObject) v));
        }
        // Loads one page of matching tools, newest modification first, with id as a tie-breaker so
        // that the paged order is stable.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("gai_tool",
                "id,name,number,tool_type,picture,description,config_tag",
                qFilter.toArray(), String.format("%s desc, id desc", "modifytime"),
                page, size);

        //按修改时间倒序，查询下一页判断是否还有数据
        if (dynamicObjects.length < getSize()) {
            // A short page means there is no further data, so next is disabled without a second
            // query; for example, size 10 with 4 rows disables it.
            getView().setEnable(false, nextpage);
        } else {
            // A full page may or may not be the last, so only the ids of the following page are
            // loaded; for example, 10 rows followed by an empty next page also disables next.
            DynamicObject[] checkdys = BusinessDataServiceHelper.load("gai_tool",
                    "id",
                    qFilter.toArray(), String.format("%s desc, id desc", "modifytime"),
                    page + 1, size);
            if (checkdys.length == 0) {
                getView().setEnable(false, nextpage);
            } else {
                getView().setEnable(true, nextpage);
            }
        }


        JSONArray resultArray = new JSONArray();
        // Builds one JSON object per tool, carrying the picture, name, id as a string, type,
        // number, description, the api list and its count.
        for (int i=0; i< dynamicObjects.length; i++) {
            JSONObject toolObject = new JSONObject();
            DynamicObject tool = dynamicObjects[i];
            String type = tool.getString("tool_type");
            JSONObject configTag = null;
            // config_tag holds JSON; an empty value leaves configTag null, so such a tool shows no
            // operations.
            if (StringUtils.isNotEmpty(tool.getString("config_tag"))) {
                configTag = JSONObject.parseObject(tool.getString("config_tag"));
            }
            JSONObject selectedInfo = null;
            // selectedInfo is the cached entry for this tool, if any, and drives the ticks on the
            // tool or on its operations.
            if (selectedToolMap.size() > 0) {
                //如果当前传过来的就存在给前面勾上
                if (selectedToolMap.containsKey(tool.getLong("id"))) {
                    selectedInfo = selectedToolMap.get(tool.getLong("id"));
                }
            }
            // An empty picture falls back to the default square image.
            String picture = StringUtils.isNotEmpty(tool.getString("picture")) ? tool.getString("picture") : url;
            // A relative picture under the tool image path gets the host prepended; a picture that
            // already contains the host is left as it is.
            if (picture.contains("/kingdee/gai/images/pc/tool/") && !picture.contains(GaiToolSelectCustomPlugin.getHost())) {
                picture = GaiToolSelectCustomPlugin.getHost() + picture;
            }
            toolObject.put("toolPicture", picture);

            toolObject.put("toolName", tool.getString("name"));
            // The id is sent as a string, while the selection and removal events send toolId back
            // and customEvent reads it with getLong.
            toolObject.put("toolId", tool.getString("id"));
            toolObject.put("toolType", type);
            toolObject.put("toolNumber", tool.getString("number"));
            toolObject.put("toolDescription", tool.getString("description"));
            JSONArray apiArray = new JSONArray();


            // For RESTful tools the tick belongs to each operation, so the tool-level selected
            // flag is null.
            if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.RESTFUL_API.getType())) {
                toolObject.put("selected", null);
                //如果已经选中了，就取这个工具下选中的operation
                Set<String> selectedOperationIds = null;
                if (selectedInfo != null) {
                    // The cached operations text is split on commas; for example, "a,b" marks
                    // operations a and b as selected.
                    selectedOperationIds = Arrays.stream(selectedInfo.getString("operations").split(",")).collect(Collectors.toSet());
                }
                if (configTag != null) {
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && apiList.size() > 0) {
                        // The index runs from 1 and reads entry j - 1, so every apiList entry is
                        // visited once in order.
                        for (int j = 1; j <= apiList.size(); j++) {
                            JSONObject apiInfo = new JSONObject();
                            JSONObject api = apiList.getJSONObject(j - 1);
                            String operationId = api.getString("operationId");
                            String enable = api.getString("enable");

                            // Only operations whose enable is "1" are listed; disabled ones are
                            // neither shown nor counted in apiCount.
                            if ("1".equals(enable)) {
                                apiInfo.put("apiName", StringUtils.isNotEmpty(api.getString("name")) ? api.getString("name") : operationId);
                                apiInfo.put("apiDescription", api.getString("description"));
                                apiInfo.put("operationId", api.getString("operationId"));
                                // An operation is ticked only when the tool has a cached entry and
                                // its operationId appears in that entry's operations.
                                apiInfo.put("selected", null != selectedOperationIds && selectedOperationIds.contains(operationId));
                                apiArray.add(apiInfo);
                            }
                        }
                    }
                }
            }
            // mcp tool与restful api的结构一致，按相同方式处理
            else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.MCP_TOOL.getType())) {
                // MCP tools are listed with the same operationId and enable rules as RESTful
                // tools.
                toolObject.put("selected", null);
                //如果已经选中了，就取这个工具下选中的operation
                Set<String> selectedOperationIds = null;
                if (selectedInfo != null) {
                    selectedOperationIds = Arrays.stream(selectedInfo.getString("operations").split(",")).collect(Collectors.toSet());
                }
                if (configTag != null) {
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && apiList.size() > 0) {
                        for (int j = 1; j <= apiList.size(); j++) {
                            JSONObject apiInfo = new JSONObject();
                            JSONObject api = apiList.getJSONObject(j - 1);
                            String operationId = api.getString("operationId");
                            String enable = api.getString("enable");

                            if ("1".equals(enable)) {
                                apiInfo.put("apiName", StringUtils.isNotEmpty(api.getString("name")) ? api.getString("name") : operationId);
                                apiInfo.put("apiDescription", api.getString("description"));
                                apiInfo.put("operationId", api.getString("operationId"));
                                apiInfo.put("selected", null != selectedOperationIds && selectedOperationIds.contains(operationId));
                                apiArray.add(apiInfo);
                            }
                        }
                    }
                }
            }
            else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                // Internal MCP tools use openApiId as the operation id and list every apiList
                // entry, with no enable check.
                toolObject.put("selected", null);
                //如果已经选中了，就取这个工具下选中的operation
                Set<String> selectedOperationIds = null;
                if (selectedInfo != null) {
                    selectedOperationIds = Arrays.stream(selectedInfo.getString("operations").split(",")).collect(Collectors.toSet());
                }
                if (configTag != null) {
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && apiList.size() > 0) {
                        for (int j = 1; j <= apiList.size(); j++) {
                            JSONObject apiInfo = new JSONObject();
                            JSONObject api = apiList.getJSONObject(j - 1);
                            // The openApiId is sent to the front end as operationId, and that is
                            // the value later stored in the cached operations and matched in
                            // setReturnData.
                            String operationId = api.getString("openApiId");
                            apiInfo.put("apiName", StringUtils.isNotEmpty(api.getString("name")) ? api.getString("name") : operationId);
                            apiInfo.put("apiDescription", api.getString("description"));
                            apiInfo.put("operationId", api.getString("openApiId"));
                            apiInfo.put("selected", null != selectedOperationIds && selectedOperationIds.contains(operationId));
                            apiArray.add(apiInfo);
                        }
                    }
                }
            }
            else {
                // Any other type, such as an action, is chosen as a whole tool, so the tick is a
                // plain boolean and the api list stays empty.
                toolObject.put("selected", selectedInfo != null);
            }
            // apiCount always equals the length of the listed operations, so filtered-out disabled
            // entries are not counted.
            toolObject.put("apiCount", apiArray.size());
            toolObject.put("apiList", apiArray);
            resultArray.add(toolObject);
        }

        // The last list sent is cached as JSON; this class writes that entry but does not read it.
        getPageCache().put(CACHE_KEY_TOOL_LIST, resultArray.toJSONString());
        return resultArray;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Skipped only after openToolDetail has returned a single tool, so the selection does not
        // overwrite that result.
        if(finishSelected){
            setReturnData();
        }
    }

    private void setReturnData() {
        // Nothing is returned when no selection was ever cached; an empty cached array returns an
        // empty array.
        if (null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            String selectedToolConfig = getPageCache().get(CACHE_KEY_SELECT_CONFIG);
            JSONArray jsonArray = JSONArray.parseArray(selectedToolConfig);
            JSONArray returnData = new JSONArray();
            if (null != jsonArray && jsonArray.size() > 0) {
                // All chosen tools are loaded in one query, and the map is then looked up by each
                // entry's toolId.
                List<Long> toolIdList = jsonArray.stream().map(v -> ((JSONObject) v).getLong("toolId")).collect(Collectors.toList());
                Map<Object, DynamicObject> toolMap = BusinessDataServiceHelper.loadFromCache("gai_tool", "tool_type,config_tag",
                        new QFilter("id", "in", toolIdList).toArray());
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Long toolId = jsonObject.getLong("toolId");
                    // Each chosen toolId is expected to still exist, because its type and config
                    // are read with no null check.
                    DynamicObject dynamicObject = toolMap.get(toolId);
                    String type = dynamicObject.getString("tool_type");
                    String configTag = dynamicObject.getString("config_tag");
                    //构建工具类型
                    jsonObject.put("type", type);
                    //构建运算单元数据
                    if (StringUtils.lowerCase(type).equals(ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                        // An action tool is returned as its cached entry without the operations
                        // text, plus input and output parameter maps built from the config.
                        jsonObject.remove("operations");
                        JSONObject inputParams = new JSONObject();
                        JSONObject outputParams = new JSONObject();
                        JSONObject configJson = JSONObject.parseObject(configTag);
                        JSONArray inputs = configJson.getJSONArray("inputParams");
                        // Each input parameter becomes an entry keyed by paramName with type and
                        // desc; for example, a parameter named code of type String maps to code
                        // with type String.
                        for (Object in : inputs) {
                            JSONObject inputParam = new JSONObject();
                            JSONObject input = (JSONObject) in;
                            inputParam.put("type", input.getString("paramType"));
                            inputParam.put("desc", input.getString("paramDesc"));
                            inputParams.put(input.getString("paramName"), inputParam);
                        }
                        JSONArray outputs = configJson.getJSONArray("outputParams");
                        for (Object out : outputs) {
                            JSONObject outputParam = new JSONObject();
                            JSONObject output = (JSONObject) out;
                            outputParam.put("type", output.getString("paramType"));
                            outputParam.put("desc", output.getString("paramDesc"));
                            outputParams.put(output.getString("paramName"), outputParam);
                        }
                        jsonObject.put("outputParams", outputParams);
                        jsonObject.put("inputParams", inputParams);
                        returnData.add(jsonObject);
                        //构建restful api工具信息
                    } else if (StringUtils.lowerCase(type).equals(ToolConstant.ToolType.RESTFUL_API.getType())) {
                        // RESTful selections return one object per chosen operation, not the tool
                        // entry, each carrying the tool id, a fixed type and that operation's
                        // parameters, name and description.
                        List<String> operations = Arrays.stream(jsonObject.getString("operations").split(",")).collect(Collectors.toList());
                        // The filter keeps only apiList entries whose operationId is in the chosen
                        // list, so an operation removed from the config since selection is
                        // silently dropped.
                        List<JSONObject> apis = JSONObject.parseObject(configTag)
                                .getJSONArray("apiList")
                                .stream()
                                .filter(v -> operations.contains(((JSONObject) v).getString("operationId")))
                                .map(v -> (JSONObject) v)
                                .collect(Collectors.toList());
                        for (JSONObject api : apis) {
                            JSONObject apiObject = new JSONObject();
                            apiObject.put("toolId", toolId);
                            apiObject.put("type", "restful_api");
                            apiObject.put("operationId", api.getString("operationId"));
                            apiObject.put("inputParams", api.getJSONObject("inputParams"));
                            apiObject.put("outputParams", api.getJSONObject("outputParams"));
                            apiObject.put("operationName", api.getString("name"));
                            apiObject.put("operationDescription", api.getString("description"));
                            returnData.add(apiObject);
                        }

                        //构建外部api工具信息
                    } else if (StringUtils.lowerCase(type).equals(ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                        // Third-party OpenAPI tools are described from the swagger text stored in
                        // the config, and every post, put and get operation under paths is
                        // returned, not only the chosen ones.
                        JSONObject configJson = JSONObject.parseObject(configTag);
                        String swagger = configJson.getString("swaggerSchema");
                        JSONObject swaggerJson = JSONObject.parseObject(swagger);
                        JSONObject paths = swaggerJson.getJSONObject("paths");
                        Set<Map.Entry<String, Object>> entries = paths.entrySet();
                        // Methods other than post, put and get under a path are skipped.
                        List<String> methods = new ArrayList<>(Arrays.asList("post", "put", "get"));
                        JSONArray apilist = new JSONArray();
                        for (Map.Entry<String, Object> entity : entries) {
                            JSONObject entityValue = (JSONObject) entity.getValue();
                            Set<Map.Entry<String, Object>> entrySet = entityValue.entrySet();
                            for (Map.Entry<String, Object> apientity : entrySet) {
                                String key = apientity.getKey();
                                if (!methods.contains(key)) {
                                    continue;
                                }
                                JSONObject apiEntity = (JSONObject) apientity.getValue();
                                // Post and put operations read inputs from both the request body
                                // and the parameters, and outputs from the 200 response; get reads
                                // only the parameters and has no outputs.
                                if (key.equals("post") || key.equals("put")) {
                                    String operationId = apiEntity.getString("operationId");
                                    JSONObject apiObject = new JSONObject();
                                    apiObject.put("operationId", operationId);
                                    JSONObject inputParams = new JSONObject();
                                    JSONObject outputParams = new JSONObject();
                                    JSONObject requestBody = apiEntity.getJSONObject("requestBody");
                                    if (null != requestBody) {
                                        // Every request body key other than description and
                                        // required is treated as an input of type String and
                                        // described with the body's own description.
                                        List<String> paramterNames = requestBody.keySet().stream().filter(v -> !(v.equals("description") || v.equals("required"))).collect(Collectors.toList());
                                        for (String paramName : paramterNames) {
                                            String description = requestBody.getString("description");
                                            JSONObject inputParam = new JSONObject();
                                            //参数没有单独的描述，使用requestBody的描述
                                            inputParam.put("type", "String");
                                            inputParam.put("desc", description);
                                            inputParams.put(paramName, inputParam);
                                        }
                                    }
                                    // Each listed parameter is expected to carry a schema object,
                                    // whose type becomes the input type.
                                    JSONArray parameters = apiEntity.getJSONArray("parameters");
                                    if (null != parameters) {
                                        for (int k = 0; k < parameters.size(); k++) {
                                            JSONObject inputParam = new JSONObject();
                                            JSONObject input = parameters.getJSONObject(k);
                                            // A parameter named like a body key replaces that
                                            // entry, since both write to the same input map by
                                            // name.
                                            String inputParamType = input.getJSONObject("schema").getString("type");
                                            String name = input.getString("name");
                                            String description = input.getString("description");
                                            inputParam.put("type", inputParamType);
                                            inputParam.put("desc", description);
                                            inputParams.put(name, inputParam);
                                        }
                                    }

                                    // Outputs come only from the 200 response: each key other than
                                    // description becomes a String output described with the
                                    // response's description.
                                    if (null != apiEntity.getJSONObject("responses") &&
                                            null != apiEntity.getJSONObject("responses").getJSONObject("200")) {
                                        JSONObject responses = apiEntity.getJSONObject("responses").getJSONObject("200");
                                        // For example, a 200 response with keys description and
                                        // content yields one output named content.
                                        List<String> responsesNames = responses.keySet().stream().filter(v -> !v.equals("description")).collect(Collectors.toList());
                                        for (String paramName : responsesNames) {
                                            String description = responses.getString("description");
                                            JSONObject outputParam = new JSONObject();
                                            //参数没有单独的描述，使用响应的描述
                                            outputParam.put("type", "String");
                                            outputParam.put("desc", description);
                                            outputParams.put(paramName, outputParam);
                                        }
                                    }
                                    apiObject.put("inputParams", inputParams);
                                    apiObject.put("outputParams", outputParams);
                                    apilist.add(apiObject);
                                } else {
                                    // Get operations take inputs from the parameters only, and
                                    // their output map stays empty.
                                    String operationId = apiEntity.getString("operationId");
                                    JSONObject apiObject = new JSONObject();
                                    apiObject.put("operationId", operationId);
                                    JSONObject inputParams = new JSONObject();
                                    JSONObject outputParams = new JSONObject();
                                    // The same per-parameter rule as for post and put applies
                                    // here.
                                    JSONArray parameters = apiEntity.getJSONArray("parameters");
                                    if (null != parameters) {
                                        for (int k = 0; k < parameters.size(); k++) {
                                            JSONObject inputParam = new JSONObject();
                                            JSONObject input = parameters.getJSONObject(k);
                                            String inputParamType = input.getJSONObject("schema").getString("type");
                                            String name = input.getString("name");
                                            String description = input.getString("description");
                                            inputParam.put("type", inputParamType);
                                            inputParam.put("desc", description);
                                            inputParams.put(name, inputParam);
                                        }
                                    }
                                    apiObject.put("inputParams", inputParams);
                                    apiObject.put("outputParams", outputParams);
                                    apilist.add(apiObject);
                                }
                            }
                        }
                        // The tool entry keeps its toolId and operations text and gains type and
                        // the full api list.
                        jsonObject.put("apiList", apilist);
                        returnData.add(jsonObject);
                    } else if(StringUtils.lowerCase(type).equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                        // MCP selections are returned the same way as RESTful ones, one object per
                        // chosen operation, with the MCP type constant.
                        List<String> operations = Arrays.stream(jsonObject.getString("operations").split(",")).collect(Collectors.toList());
                        List<JSONObject> apis = JSONObject.parseObject(configTag)
                                .getJSONArray("apiList")
                                .stream()
                                .filter(v -> operations.contains(((JSONObject) v).getString("operationId")))
                                .map(v -> (JSONObject) v)
                                .collect(Collectors.toList());
                        for (JSONObject api : apis) {
                            JSONObject apiObject = new JSONObject();
                            apiObject.put("toolId", toolId);
                            apiObject.put("type", ToolConstant.ToolType.MCP_TOOL.getType());
                            apiObject.put("operationId", api.getString("operationId"));
                            apiObject.put("inputParams", api.getJSONObject("inputParams"));
                            apiObject.put("outputParams", api.getJSONObject("outputParams"));
                            apiObject.put("operationName", api.getString("name"));
                            apiObject.put("operationDescription", api.getString("description"));
                            returnData.add(apiObject);
                        }
                    } else if (StringUtils.lowerCase(type).equals(ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                        // Internal MCP selections are matched and returned by openApiId, which is
                        // sent back as operationId; types matching none of these branches add
                        // nothing to the result.
                        List<String> operations = Arrays.stream(jsonObject.getString("operations").split(",")).collect(Collectors.toList());
                        List<JSONObject> apis = JSONObject.parseObject(configTag)
                                .getJSONArray("apiList")
                                .stream()
                                .filter(v -> operations.contains(((JSONObject) v).getString("openApiId")))
                                .map(v -> (JSONObject) v)
                                .collect(Collectors.toList());
                        for (JSONObject api : apis) {
                            JSONObject apiObject = new JSONObject();
                            apiObject.put("toolId", toolId);
                            apiObject.put("type", ToolConstant.ToolType.INTERNAL_MCP.getType());
                            apiObject.put("operationId", api.getString("openApiId"));
                            apiObject.put("inputParams", api.getJSONObject("inputParams"));
                            apiObject.put("outputParams", api.getJSONObject("outputParams"));
                            apiObject.put("operationName", api.getString("name"));
                            apiObject.put("operationDescription", api.getString("description"));
                            returnData.add(apiObject);
                        }
                    }
                }
            }
            // Returned to the parent even when the result is empty; the parent receives it when
            // this form closes.
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the callback from the basic-info form is handled; that form's result is a JSON
        // object or null when it was closed without data.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // Handles the result of the basic-info form opened by the addnewtool operation or by the
        // edit branch below.
        if (StringUtils.equalsIgnoreCase("edit_tool_basic_info_callback", actionId)) {
            JSONObject toolInfo = (JSONObject) returnData;
            if(null != toolInfo){
                // The type is read from the radio group field; the result is expected to carry
                // both that field and confirm whenever it is non-null.
                String type = toolInfo.getString("radiogroupfield");
                // For open_api confirmed with ok, the full tool bill is opened with the basic
                // info. Other confirmed types open the tool edit form with it.
                if(type.equals("open_api") && toolInfo.getString("confirm").equals("ok")){
                    // Opens a new gai_tool bill in a new main tab, passing the basic info for it
                    // to start from.
                    BillShowParameter bsp = new BillShowParameter();
                    bsp.setFormId("gai_tool");
                    bsp.setCustomParam("toolbasicinfo", toolInfo);
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bsp.setStatus(OperationStatus.ADDNEW);
                    this.getView().showForm(bsp);
                }else if(toolInfo.getString("confirm").equals("ok")){
                    // Every other confirmed type goes to the gai_tool_edit form, again in a new
                    // main tab, with the same basic info.
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("gai_tool_edit");
                    fsp.setCustomParam("toolbasicinfo", toolInfo);
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(fsp);
                } else if(toolInfo.getString("confirm").equals("edit")){
                    FormShowParameter lsp = new FormShowParameter();
                    // An edit answer reopens the basic-info form prefilled with an unsaved
                    // gai_tool object built from the returned picture, name, description and type.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_tool");
                    dynamicObject.set("picture",toolInfo.getString("picture"));
                    dynamicObject.set("name", toolInfo.getString("name"));
                    dynamicObject.set("description", toolInfo.getString("description"));
                    dynamicObject.set("tool_type",toolInfo.getString("radiogroupfield") );
                    lsp.setCustomParam("toolObject", dynamicObject);
                    lsp.setFormId(TOOL_BASIC_INFO_FORM_ID);
                    lsp.getOpenStyle().setShowType(ShowType.Modal);
                    lsp.setShowTitle(true);
                    // The reopened form uses the same callback id, so the user can go back and
                    // forth until confirming with ok.
                    lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_tool_basic_info_callback"));
                    this.getView().showForm(lsp);
                }
            }
        }

    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        // Only the addnewtool operation opens the basic-info form; its result comes back through
        // closedCallBack.
        if("addnewtool".equals(e.getOperateKey())){
            //新建工具，弹出工具基本信息页面
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId(TOOL_BASIC_INFO_FORM_ID);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setShowTitle(true);
            // The callback names this plugin class so closedCallBack here receives the returned
            // basic info.
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_tool_basic_info_callback"));
            this.getView().showForm(lsp);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wires the search box and the fixed buttons; the group buttons are created at runtime and
        // get their listener in onGetControl.
        Search search = (Search) this.getView().getControl("searchap");
        search.addEnterListener(this);
        // Each fixed control is cast to Button and must exist on the form, because the listener is
        // added with no null check.
        Button lastPage = (Button) this.getView().getControl(lastpage);
        lastPage.addClickListener(this);
        Button nextPage = (Button) this.getView().getControl(nextpage);
        nextPage.addClickListener(this);
        Button allType = (Button) this.getView().getControl(alltype);
        allType.addClickListener(this);
        Button inMcp = (Button) this.getView().getControl(inmcp);
        inMcp.addClickListener(this);
        Button outMcp = (Button) this.getView().getControl(outmcp);
        outMcp.addClickListener(this);
        Button restfulApi = (Button) this.getView().getControl(restfulapi);
        restfulApi.addClickListener(this);
        Button cosmicAction = (Button) this.getView().getControl(cosmicaction);
        cosmicAction.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first change entry is read, and its value is not used; the handlers read the
        // field values from the model.
        ChangeData data = e.getChangeSet()[0];
        // 根据属性名取变更值
        if (StringUtils.equalsIgnoreCase(name, typecombo)) {
            //下拉选项
            resetPage();
            // The combo value is a tool_type value, or "all", which searchByType treats as no type
            // filter.
            String type = (String) getModel().getValue(typecombo);
            searchByType(type);
        } else if (StringUtils.equalsIgnoreCase(name, pagecount)) {
            // The page-count value is stored as the page size text, so it must parse as an integer
            // when getSize reads it.
            String size = (String) getModel().getValue(pagecount);
            // A new page size resets to the first page, since the old page index may no longer
            // exist.
            getPageCache().put(CACHE_KEY_SIZE, size);
            resetPage();
            refreshData();

        }
    }

    /**
     * Runs a type search that combines the enabled filter, the keyword and the given type, and
     * caches the type filter so later refreshes and searches reuse it.
     */
    private void searchByType(String type){
        JSONArray selectedToolConfig = null;
        if (null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }
        //已启用的工具
        QFilter qfilter = new QFilter("enable", "=", "1");
        //拼接名称过滤条件
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER))) {
            qfilter.and(getKeywordFilter());
        }
        // A null, empty or "all" type removes the cached type filter instead of adding one.
        if (StringUtils.isNotEmpty(type) && !type.equals("all")) {
            QFilter typeQFilter = new QFilter("tool_type", "=", type);
            qfilter.and(typeQFilter);
            // The filter's toString text is cached; getTypeFilter turns it back into a QFilter for
            // later queries.
            getPageCache().put(CACHE_KEY_TYPE_QFIELTER, typeQFilter.toString());
        }else{
            getPageCache().remove(CACHE_KEY_TYPE_QFIELTER);
        }
        // The group and app filters are not applied here; the click handlers clear them before
        // they call this method.
        JSONArray jsonArray = buildEntryData(qfilter, selectedToolConfig);
        //向前端发送数据
        sendToVue(jsonArray);
    }


    private void resetPage(){

        // Resets to page 0, disables previous and enables next; buildEntryData then disables next
        // if the first page is the last.
        getPageCache().put(CACHE_KEY_PAGE, "0");
        getView().setEnable(false, lastpage);
        // Next is enabled in advance because the following query decides its real state.
        getView().setEnable(true, nextpage);

    }

    private QFilter getTypeFilter(){

        // Parses the cached type filter text back into a QFilter, returning null when nothing is
        // cached.
        String s = getPageCache().get(CACHE_KEY_TYPE_QFIELTER);
        QFilter qFilter = null;
        if(StringUtils.isNotEmpty(s)){

            // Strips every parenthesis and splits on OR, so a hypothetical cached text (a = 'x' OR
            // a = 'y') gives the pieces a = 'x' and a = 'y', which are joined back with or.
            String[] ors = s.replaceAll("\\(", "").replaceAll("\\)", "").split("OR");
            for(String filterStr : ors){
                String[] split;
                String qcp;
                // The operator is chosen once for the whole text: if it contains like anywhere,
                // every piece is split on like, otherwise on =.
                if(s.contains("like")){
                    split = filterStr.split("like");
                    qcp = "like";
                }else{
                    split = filterStr.split("=");
                    qcp = "=";
                }
                if(null == qFilter){
                    // Quotes are removed from the value and it is trimmed; the left part is used
                    // as the field name.
                    qFilter = new QFilter(split[0], qcp, split[1].replaceAll("'","").trim());
                }else{
                    // Later pieces are ORed onto the first, rebuilding a filter that matches any
                    // of the listed values.
                    qFilter.or(split[0], qcp, split[1].replaceAll("'","").trim());
                }
            }
        }
        return qFilter;
    }
    private QFilter getKeywordFilter(){

        // Rebuilds a match on number or name from the cached text, and returns null when no
        // keyword is cached.
        String s = getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER);
        QFilter qFilter = null;
        if(StringUtils.isNotEmpty(s)){

            // Rebuilt from the keyword text that search() cached, matching number or name.
            qFilter = new QFilter("number", "like", "%" + s + "%").
                    or(new QFilter("name", "like", "%" + s + "%"));
        }
        return qFilter;
    }


    private static String getHost() {
        // The client context path is used as the base for picture links; a trailing slash is
        // removed so that appending a path starting with / gives a single slash.
        String host = RequestContext.get().getClientFullContextPath();
        // An empty path is returned unchanged.
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    private boolean isProcess() {
        Object isProcess = this.getView().getFormShowParameter().getCustomParam("is_process");
        // Reads the opening parameter on every call; a missing value counts as false.
        return null != isProcess && (Boolean) isProcess;
    }


    /**
     * 构建选中的工具信息
     *
     * @param toolId
     * @param operationId
     * @param btnId
     */
    private void buildSelectedToolConfig(Long toolId, String operationId, String btnId) {
        // Adds the operation to the tool's cached entry, or creates an entry for a tool not yet
        // chosen, then confirms the selection to the front end.
        String selectedToolConfig = getPageCache().get(CACHE_KEY_SELECT_CONFIG);

        // In process mode any earlier selection is ignored, so the cache ends up holding only this
        // one tool and operation.
        if(isProcess()){
            //流程节点只保留本次选择
            selectedToolConfig = null;
        }
        JSONArray selectedArray;
        if (StringUtils.isNotEmpty(selectedToolConfig)) {
            selectedArray = JSONArray.parseArray(selectedToolConfig);
            // Finds the cached entry for the tool; only the first match is updated.
            List<JSONObject> configList = selectedArray.stream().filter(v -> ((JSONObject) v).getLong("toolId").equals(toolId))
                    .map(v -> (JSONObject) v).collect(Collectors.toList());
            if (null != configList && configList.size() > 0) {
                String operations = configList.get(0).getString("operations");
                // The operation is appended after a comma; for example, operations "a" plus
                // operation b gives "a,b", and an empty value becomes just "b".
                configList.get(0).put("operations", StringUtils.isNotEmpty(operations) ? operations + "," + operationId : operationId);
            } else {
                JSONObject config = new JSONObject();
                config.put("toolId", toolId);
                config.put("operations", operationId);
                selectedArray.add(config);
            }
        } else {
            selectedArray = new JSONArray();
            JSONObject config = new JSONObject();
            config.put("toolId", toolId);
            config.put("operations", operationId);
            selectedArray.add(config);
        }
        // The whole array is written back as JSON, because the parsed copy is what was changed.
        getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedArray.toJSONString());

        // The reply tells the front end that the button with this btnId is now selected.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("selected", true);
        jsonObject.put("btnId", btnId);
        sendToVue(jsonObject);

    }

    /**
     * 移除配置缓存
     *
     * @param params
     */
    private void removeSelectedToolConfig(JSONObject params) {
        Long toolId = params.getLong("toolId");
        String btnId = params.getString("btnId");
        String operationId = params.getString("operationId");
        String selectedToolConfig = getPageCache().get(CACHE_KEY_SELECT_CONFIG);
        // With nothing cached there is nothing to remove, but the deselect reply is still sent.
        if (StringUtils.isNotEmpty(selectedToolConfig)) {
            JSONArray selectedArray = JSONArray.parseArray(selectedToolConfig);
            List<JSONObject> configList = selectedArray.stream().filter(v -> ((JSONObject) v).getLong("toolId").equals(toolId))
                    .map(v -> (JSONObject) v).collect(Collectors.toList());
            // A tool selected as a whole, without operationId, drops its entry. Otherwise the
            // entry changes only when operationId and the stored operations are both non-empty.
            if (null != configList && configList.size() > 0 && StringUtils.isEmpty(operationId)) {
                // A removal without an operationId drops the tool's entry, which is the case for
                // tools chosen as a whole.
                selectedArray.remove(configList.get(0));
            } else if (null != configList && configList.size() > 0 && StringUtils.isNotEmpty(operationId)
                    && StringUtils.isNotEmpty(configList.get(0).getString("operations"))) {
                String operations = configList.get(0).getString("operations");
                // When the removed operation is the only one, the entry goes; for example,
                // operations "a" with operation a removes the tool.
                if (operations.equals(operationId)) {
                    selectedArray.remove(configList.get(0));
                } else {
                    //按逗号拆分后移除，末尾的operation也能移除
                    List<String> remaining = Arrays.stream(operations.split(","))
                            .filter(v -> !v.equals(operationId)).collect(Collectors.toList());
                    // Otherwise the list is split, filtered and rejoined; for example, "a,b,c"
                    // without b becomes "a,c", and removing c gives "a,b".
                    configList.get(0).put("operations", String.join(",", remaining));
                }
            }

            // The updated array is cached again, even when no entry matched.
            getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedArray.toJSONString());
        }
        // The reply tells the front end that the button with this btnId is now deselected.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("selected", false);
        jsonObject.put("btnId", btnId);
        sendToVue(jsonObject);
    }

    /**
     * 将工具信息返回给父页面并关闭
     *
     * @param toolId
     */
    private void openToolDetail(Long toolId) {
        // Loads the tool by its id from the cache and hands it to the parent as this form's
        // result.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(toolId,"gai_tool" );
        this.getView().returnDataToParent(dynamicObject);
        // Clearing the flag stops beforeClosed from replacing this result with the selection
        // payload.
        this.finishSelected = false;
        this.getView().close();
    }

    public void search(SearchEnterEvent event) {
        // A new search starts from the first page and reapplies the cached type, app and group
        // filters together with the new keyword.
        resetPage();
        String text = event.getText();
        //已启用的工具
        QFilter qfilter = new QFilter("enable", "=", "1");
        //拼接类型过滤条件
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_TYPE_QFIELTER))) {
            qfilter.and(getTypeFilter());
        }
        //拼接应用过滤条件
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_APP_QFIELTER))) {
            qfilter.and(new QFilter("app","=", getPageCache().get(CACHE_KEY_APP_QFIELTER)));
        }
        //拼接分组过滤条件
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_GROUP_QFIELTER))) {
            // The cached group id is parsed to a long here, so it must be a valid number.
            qfilter.and(new QFilter("group","=", Long.parseLong(getPageCache().get(CACHE_KEY_GROUP_QFIELTER))));
        }

        //拼接名称过滤条件
        if(StringUtils.isNotEmpty(text)){
            //如果存在名称过滤条件，拼接上
            QFilter keywordQfilter = new QFilter("number", "like", "%" + text + "%").
                    or(new QFilter("name", "like", "%" + text + "%"));
            qfilter.and(keywordQfilter);
            // The raw text is cached so getKeywordFilter can rebuild the same number-or-name
            // match; an empty search removes it, so later queries are not filtered by keyword.
            getPageCache().put(CACHE_KEY_KEYWORD_QFIELTER, text);
        }else{
            getPageCache().remove(CACHE_KEY_KEYWORD_QFIELTER);
        }
        JSONArray selectedToolConfig = null;
        if (null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }

        // The current selection is passed in so the tools and operations already chosen show as
        // ticked in the new results.
        JSONArray jsonArray = buildEntryData(qfilter, selectedToolConfig);
        //向前端发送数据
        sendToVue(jsonArray);
    }

}
