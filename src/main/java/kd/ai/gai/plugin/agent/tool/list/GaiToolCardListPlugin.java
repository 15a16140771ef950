/*
 * Shows a bill list either as paged cards or as a plain grid, and switches between the two when
 * the list control changes its active view. The card settings are the title, toolbar items, filter
 * radio buttons and tool-group buttons. They are built once by a sibling plugin that implements
 * IToolCardListListener, stored as JSON in the page cache under "CardListConfig", and parsed again
 * on every later event. Click, search, pager and custom group events update cached state: checked
 * button keys, the quick-search filter and a "more group" id. Each then calls setCardFilter to
 * rebuild the list's filters before refreshing. The page cache also keeps the current mode and
 * separate paging for each mode, so switching back restores where that mode left off.
 */
package kd.ai.gai.plugin.agent.tool.list;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.ai.gai.plugin.list.RadioButtonFilterEvent;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class GaiToolCardListPlugin  extends AbstractListPlugin implements ActiveViewListener, SearchEnterListener,
            QueryExceedMaxCountListener, PagerClickListener {

    /**
     * Listener plugin found among the current view's plugins, filled lazily by the no-argument
     * getCardListListener and reused afterwards.
     */
    private IToolCardListListener iCardListListener;
    private static final Log logger = LogFactory.getLog(GaiToolCardListPlugin.class);
    /**
     * Custom event name the client raises when a group is picked outside the button set; the event
     * args carry the group id that filterByMoreGroup stores.
     */
    private static final String CUSTOM_EVENT_CHECK_GROUP = "check_tool_group";//点击更过分组
    /**
     * Page cache key holding the chosen "more group" id as a string; setCardFilter parses it as a
     * long.
     */
    private static final String CardMode_MoreGroupFilter = "CardMode_MoreGroupFilter";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * Walks the view's plugin proxy and keeps the first plugin that implements
     * IToolCardListListener. Returns null when none matches, and the lookup is then repeated on
     * the next call. setCardFilter and filterByMoreGroup call methods on the result directly, so
     * the form is expected to carry such a plugin.
     */
    private IToolCardListListener getCardListListener() {
        if (this.iCardListListener != null) {
            return this.iCardListListener;
        }
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugins =  pluginProxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof IToolCardListListener) {
                this.iCardListListener = (IToolCardListListener) plugin;
                break;
            }
        }
        return this.iCardListListener;
    }

    /**
     * Used while metadata is loading, before a view exists, so it cannot use the plugin proxy. It
     * reads plugin class names from the form config, loads each one, and creates an instance of
     * the first class assignable to the listener interface through TypesContainer. Class names
     * that cannot be loaded are logged and skipped. Returns null if no class matches.
     */
    private IToolCardListListener getCardListListener(ListShowParameter listShowParameter) {
        List<Plugin> pluginList = listShowParameter.getFormConfig().getPlugins();
        for (Plugin plugin : pluginList) {
            try {
                Class<?> clazz = Class.forName(plugin.getClassName());
                if (!IToolCardListListener.class.isAssignableFrom(clazz)) continue;
                IToolCardListListener listener = (IToolCardListListener) TypesContainer.createInstance(clazz);
                return listener;
            }
            catch (java.lang.ClassNotFoundException ex) {
                logger.error(ex);
            }
        }
        return null;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Sends the list's bill form id to the custom control as its data. The cast assumes the
        // form was opened with a ListShowParameter.
        String formId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        CustomControl control = (CustomControl)this.getControl("customcontrolap");
        Map<String, String> data = new HashMap<>();
        data.put("formId", formId);
        control.setData(data);
    }

    /**
     * Starts with an empty bar item list and empty button groups, so listener callbacks can add to
     * them without checking for null.
     */
    private ToolCardListConfig getDefaultConfig() {
        ToolCardListConfig cardListConfig = new ToolCardListConfig();
        cardListConfig.setBarItems(new ArrayList<>());
        cardListConfig.setFilterRadioButtonGroup(new ToolRadioButtonGroup());
        cardListConfig.setToolGroupButtonGroup(new ToolRadioButtonGroup());
        return cardListConfig;
    }

    /**
     * The first call builds the default config, sets its title to the form caption, lets the
     * listener fill it, and caches it as JSON. Later calls return a newly parsed object each time.
     * Any change made to the result must therefore be written back with setCardListConfig, or
     * later reads will not see it.
     */
    private ToolCardListConfig getCardListConfig() {
        String sConfig = this.getPageCache().get("CardListConfig");
        if (StringUtils.isNotEmpty(sConfig)) {
            return JSON.parseObject(sConfig, ToolCardListConfig.class);
        }
        ToolCardListConfig cardListConfig = this.getDefaultConfig();
        cardListConfig.setTitle(this.getView().getFormShowParameter().getFormConfig().getCaption());
        IToolCardListListener iCardListListener = this.getCardListListener();
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }
        this.setCardListConfig(cardListConfig);
        return cardListConfig;
    }

    private void setCardListConfig(ToolCardListConfig config) {
        this.getPageCache().put("CardListConfig", JSON.toJSONString(config));
    }

    /**
     * Uncached variant for metadata loading. It builds a fresh config from the show parameter on
     * every call and never writes to the page cache.
     */
    private ToolCardListConfig getCardListConfig(ListShowParameter listShowParameter) {
        ToolCardListConfig cardListConfig = this.getDefaultConfig();
        cardListConfig.setTitle(listShowParameter.getFormConfig().getCaption());
        IToolCardListListener iCardListListener = this.getCardListListener(listShowParameter);
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }
        return cardListConfig;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Hooks this plugin to view switches, over-limit queries and pager clicks on the list, and
        // to Enter in the card search box.
        BillList list = (BillList)this.getControl("billlistap");
        list.addActiveViewListener(this);
        list.addQueryExceedMaxCountListener(this);
        list.addPagerClickListener(this);

        Search search = getView().getControl("card_searchap");
        search.addEnterListener(this);

        // Registers click listeners for every filter button key and every tool-group button key in
        // the config, so that click() receives their clicks.
        ToolCardListConfig config = this.getCardListConfig();
        List<String> filterBtnKeys = new ArrayList<>(0);
        List<ToolRadioButtonAp>  radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for(RadioButtonAp radioButtonAp : radioButtonApList ) {
            filterBtnKeys.add(radioButtonAp.getKey());
        }
        this.addClickListeners(filterBtnKeys.toArray(new String[0]));

        List<String> toolGroupFilterBtnKeys = new ArrayList<>(0);
        List<ToolRadioButtonAp>  toolGroupButtonApList = config.getToolGroupButtonGroup().getButtonApList();
        for(RadioButtonAp radioButtonAp : toolGroupButtonApList ) {
            toolGroupFilterBtnKeys.add(radioButtonAp.getKey());
        }
        this.addClickListeners(toolGroupFilterBtnKeys.toArray(new String[0]));
    }

    /**
     * Here the event source is the show parameter, not a view. Dynamic metadata is added as
     * id/value maps: the title caption for card_lbl_title, toolbar items for card_toolbarap,
     * filter buttons for card_filterbtn_container and group buttons for groupflexap.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        ToolCardListConfig config = this.getCardListConfig((ListShowParameter) e.getSource());
        Map<String, Object> mapTitle = new HashMap<>();
        mapTitle.put("id", "card_lbl_title");
        mapTitle.put("caption", config.getTitle());
        e.getItems().add(mapTitle);

        // This ToolbarAp exists only to generate the client "items" metadata for the configured
        // bar items. Its own id and key are never sent; only the "items" entry of its control map
        // is used.
        ToolbarAp toolbarAp = new ToolbarAp();
        toolbarAp.setId("mytoolbarap");
        toolbarAp.setKey("mytoolbarap");
        List<BarItemAp> barItemApList = config.getBarItems();
        for (BarItemAp barItemAp :barItemApList ) {
            toolbarAp.getItems().add(barItemAp);
        }
        Map<String, Object> mapToolBar = new HashMap<>();
        mapToolBar.put("id", "card_toolbarap");
        mapToolBar.put("items", toolbarAp.createControl().get("items"));
        e.getItems().add(mapToolBar);

        // The same approach as the toolbar: a throwaway flex panel turns the filter buttons into
        // the "items" metadata for card_filterbtn_container.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId("myflexpanelap");
        flexPanelAp.setKey("myflexpanelap");
        List<ToolRadioButtonAp>  radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp :radioButtonApList ) {
            flexPanelAp.getItems().add(radioButtonAp);
        }
        Map<String, Object> mapfilterButton = new HashMap<>();
        mapfilterButton.put("id", "card_filterbtn_container");
        mapfilterButton.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapfilterButton);

        // Group buttons are serialized one by one with createControl and not wrapped in a
        // container, so groupflexap receives the plain list of button maps.
        List<ToolRadioButtonAp>  toolGroupButtonApList = config.getToolGroupButtonGroup().getButtonApList();
        List<Map<String, Object>> items = new ArrayList<>(0);
        for (RadioButtonAp radioButtonAp :toolGroupButtonApList ) {
            items.add(radioButtonAp.createControl());
        }
        Map<String, Object> groupfilterButton = new HashMap<>();
        groupfilterButton.put("id", "groupflexap");
        groupfilterButton.put("items", items);
        e.getItems().add(groupfilterButton);
    }

    /**
     * Supplies server-side Button objects for keys that exist only in the dynamic metadata, so
     * events on them resolve to a control. Only bar items get an item-click listener. If a key
     * matched more than one kind, the later setControl call would replace the earlier control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        ToolCardListConfig config = this.getCardListConfig();
        BarItemAp barItemAp = config.getBarItem(e.getKey());
        if (barItemAp != null) {
            Button button = new Button();
            button.setKey(barItemAp.getKey());
            button.setOperationKey(barItemAp.getOperationKey());
            button.addItemClickListener(this);
            button.setView(this.getView() );
            e.setControl(button);
        }
        RadioButtonAp radioButtonAp = config.getRadioButton(e.getKey());
        if (radioButtonAp != null) {
            Button button = new Button();
            button.setKey(radioButtonAp.getKey());
            button.setOperationKey(radioButtonAp.getOperationKey());
            button.setView(this.getView() );
            e.setControl(button);
        }

        RadioButtonAp toolGroupButtonAp = config.getToolGroupButton(e.getKey());
        if (toolGroupButtonAp != null) {
            Button button = new Button();
            button.setKey(toolGroupButtonAp.getKey());
            button.setOperationKey(toolGroupButtonAp.getOperationKey());
            button.setView(this.getView());
            e.setControl(button);
        }
    }

    /**
     * On the first bind no mode is cached yet, so the mode follows the list's default view.
     * "gridview" selects List; any other value, including null, selects Card.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getCurrentListMode() == null) {
            BillList list = (BillList)this.getControl("billlistap");
            if (list.getDefaultView() != null && list.getDefaultView().equals("gridview")) {
                this.switchListMode(GaiToolCardListPlugin.ListMode.List);
            }
            else {
                this.switchListMode(GaiToolCardListPlugin.ListMode.Card);
            }
        }
    }

    /**
     * Both branches follow the same order. They record the checked key and save the config before
     * calling setCardFilter, because setCardFilter reads the config from the cache again and would
     * otherwise miss the new selection. They then refresh the list newest first and push the group
     * metadata so the client shows the new checked state.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        ToolCardListConfig config = this.getCardListConfig();
        //快速分类按钮
        RadioButtonAp radioButtonAp = config.getRadioButton(key);
        if (radioButtonAp != null) {
            List<ToolRadioButtonAp>  radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
            config.getFilterRadioButtonGroup().setCurrentCheckButtonKey(radioButtonAp.getKey(), radioButtonApList);
            this.setCardListConfig(config);
            this.setCardFilter();
            BillList list = (BillList)this.getControl("billlistap");
            list.setOrderBy("createtime desc");
            list.refresh();

            //刷新按钮
            ToolRadioButtonGroup radioButtonGroup = config.getFilterRadioButtonGroup();
            config.getFilterRadioButtonGroup().updateControlMetadata(getView(), radioButtonGroup);
        }
        //点击选中效果
        RadioButtonAp toolGroupButtonAp = config.getToolGroupButton(key);
        if (toolGroupButtonAp != null) {
            List<ToolRadioButtonAp>  radioButtonApList = config.getToolGroupButtonGroup().getButtonApList();
            config.getToolGroupButtonGroup().setCurrentCheckButtonKey(toolGroupButtonAp.getKey(), radioButtonApList);
            this.setCardListConfig(config);
            this.setCardFilter();
            BillList list = (BillList)this.getControl("billlistap");
            list.setOrderBy("createtime desc");
            list.refresh();

            //刷新按钮
            ToolRadioButtonGroup radioButtonGroup = config.getToolGroupButtonGroup();
            config.getToolGroupButtonGroup().updateControlMetadata(getView(), radioButtonGroup);
        }
    }

    /**
     * Non-empty text becomes a full-text like filter over the search field names, stored in
     * serialized form because the page cache holds strings. Empty text removes the stored filter.
     * setCardFilter applies it only in card mode, but the list is refreshed either way.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        if (StringUtils.isNotEmpty(searchEnterEvent.getText())) {
            QFilter qFilter = QFilter.ftlike(searchEnterEvent.getText(), searchEnterEvent.getFieldNames().toArray(new String[0]));
            this.getPageCache().put("CardMode_QuickSearchFilter", qFilter.toSerializedString());
        }
        else {
            this.getPageCache().remove("CardMode_QuickSearchFilter");
        }
        this.setCardFilter();
        BillList list = (BillList)this.getControl("billlistap");
        list.setOrderBy("createtime desc");
        list.refresh();
    }

    /**
     * The client reports the chosen view by name: "gridview" selects List, and every other name
     * selects Card.
     */
    @Override
    public void activeView(ActiveViewEvent activeViewEvent) {
        if (activeViewEvent.getView().equals("gridview")) {
            this.switchListMode(GaiToolCardListPlugin.ListMode.List);
        }
        else {
            this.switchListMode(GaiToolCardListPlugin.ListMode.Card);
        }
    }

    /**
     * Returns null until a mode has been stored, and that null is how first load is detected
     * elsewhere. valueOf would throw on a cached name that is not a constant.
     */
    private ListMode getCurrentListMode() {
        String curListMode = this.getPageCache().get("ListMode");
        if (StringUtils.isNotEmpty(curListMode)) {
            return ListMode.valueOf(curListMode);
        }
        return null;
    }

    private void setCurrentListMode(ListMode listMode) {
        this.getPageCache().put("ListMode", listMode.name());
    }

    /**
     * Returns early when the requested mode is already active, so repeated view events do not
     * reset paging or reload. The mode is stored before the branch runs, which setCardFilter
     * relies on to see Card. A null previous mode is passed on as the first-load flag.
     */
    private void switchListMode(ListMode listMode) {
        ListMode curMode = this.getCurrentListMode();
        if (curMode != null && curMode == listMode) {
            return;
        }
        this.setCurrentListMode(listMode);
        switch (listMode) {
            case List: {
                ListView listView = (ListView) this.getView();
                String billFormId = listView.getBillFormId();
                //工具列表切换为树形列表视图
                if (GaiFormIdEnum.GAI_TOOL.getId().equalsIgnoreCase(billFormId)) {
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setBillFormId(billFormId);
                    lsp.setFormId("bos_templatetreelist");
                    lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    this.getView().showForm(lsp);
                    break;
                }
                //分页方式获取数据
                this.setListModePageInfo(curMode == null);
                //列表视图
                this.setListModeStyle();
                break;
            }
            case Card: {
                //卡片视图
                this.setCardFilter();
                //分页方式获取数据
                this.setCardModePageInfo(curMode == null);
                this.setCardModeStyle();
                break;
            }
            default:
                break;
        }
        // Every switch that gets past the early return ends with a refresh of the list, sorted
        // newest first.
        BillList list = (BillList)this.getControl("billlistap");
        list.setOrderBy("createtime desc");
        list.refresh();
    }

    /**
     * First load starts at page 1 with 12 rows. Otherwise the list mode's current paging is saved
     * under the List-* keys, and any saved Card-* paging is restored. For example, leaving list
     * mode on page 3 with 10 rows stores List-pageIndex=3 and List-pageRow=10. If card mode has
     * never been shown, it then opens at page 1 with 12 rows.
     */
    private void setCardModePageInfo(boolean bFirstLoad) {
        BillList list = (BillList)this.getControl("billlistap");
        int pageRow = 12;
        int pageIndex = 1;
        if (!bFirstLoad) {
            this.getPageCache().put("List-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
            this.getPageCache().put("List-pageRow", String.valueOf(list.getEntryState().getPageRows()));
            // Only the index key is checked, because Card-pageIndex and Card-pageRow are always
            // written as a pair in setListModePageInfo.
            if (this.getPageCache().get("Card-pageIndex") != null) {
                pageIndex = Integer.parseInt(this.getPageCache().get("Card-pageIndex"));
                pageRow = Integer.parseInt(this.getPageCache().get("Card-pageRow"));
            }
        }
        list.getEntryState().setPageRows(pageRow);
        list.getEntryState().setCurrentPageIndex(pageIndex);
    }

    /**
     * The mirror of setCardModePageInfo. First load keeps the list's own row count at page 1.
     * Otherwise the card paging is saved under the Card-* keys, and any saved List-* paging is
     * restored, falling back to page 1 with 10 rows.
     */
    private void setListModePageInfo(boolean bFirstLoad) {
        BillList list = (BillList)this.getControl("billlistap");
        int pageRow = 10;
        int pageIndex = 1;
        if (bFirstLoad) {
            pageRow = list.getEntryState().getPageRows();
        }
        else {
            this.getPageCache().put("Card-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
            this.getPageCache().put("Card-pageRow", String.valueOf(list.getEntryState().getPageRows()));
            if (this.getPageCache().get("List-pageIndex") != null) {
                pageIndex = Integer.parseInt(this.getPageCache().get("List-pageIndex"));
                pageRow = Integer.parseInt(this.getPageCache().get("List-pageRow"));
            }
        }
        list.getEntryState().setPageRows(pageRow);
        list.getEntryState().setCurrentPageIndex(pageIndex);
    }

    /**
     * Grid look: a flat background, a hidden card header, and empty rules for flexpanelap and
     * billlistap that replace the card-mode styles set on them.
     */
    private void setListModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ background-color: #E2E7EF; }");
        FormPulginUtil.setCustomStyle(this.getView(),"flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(),"flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(),"flexpanelap", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(),"billlistap", sbStyle.toString());
    }

    /**
     * Card look: a gradient background and a visible card header, with flexpanelap hidden. The
     * billlistap rules are built as one string and adjust margins, heights, background and child
     * order of the list's rendered elements.
     */
    private void setCardModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ background-image: linear-gradient(180deg, var(--theme-color-level3) 0%, #FFFFFF 50%); }\n");
        FormPulginUtil.setCustomStyle(this.getView(),"flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(),"flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(),"flexpanelap", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("$+div{ margin-top:-8px; margin-right:54px;}\n");
        sbStyle.append("$ { margin-left: 28px;\nmargin-right: 40px; }\n");
        sbStyle.append("$ div.x-Dtok1y>div { background-color: transparent!important; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU { height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU>div { height: 100%; }\n");
        sbStyle.append("$ div#view-container {  height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div.oCkmDxX5 > div:first-of-type { visibility: hidden; }\n");
        sbStyle.append("$ .x-Dtok1y:last-of-type { flex-direction: column-reverse; }\n");
        FormPulginUtil.setCustomStyle(this.getView(),"billlistap", sbStyle.toString());
    }

    /**
     * Reapplies the card filters when a query exceeds the maximum count; outside card mode
     * setCardFilter does nothing.
     */
    @Override
    public void queryExceedMaxCount(QueryExceedMaxCountEvent queryExceedMaxCountEvent) {
        this.setCardFilter();
    }

    /**
     * Pager clicks rebuild the card filters as well, so the next page is queried with the same
     * conditions.
     */
    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        this.setCardFilter();
    }

    /**
     * Runs only in card mode and rebuilds every filter from scratch each time. Query filters get
     * only the quick search. Client filters get, in order, the listener's filters for the checked
     * filter button, then the checked group button's filters, then the stored more-group id.
     * Example: search text "abc", filter button X checked and more-group "123" give a full-text
     * like query filter and client filters of X's filters plus group = 123.
     */
    private void setCardFilter() {
        if (this.getCurrentListMode() != ListMode.Card) {
            return;
        }
        BillList list = (BillList)this.getControl("billlistap");
        list.getQueryFilterParameter().getQFilters().clear();
        String quickSearchFilterString = this.getPageCache().get("CardMode_QuickSearchFilter");
        if (StringUtils.isNotEmpty(quickSearchFilterString)) {
            QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
            list.getQueryFilterParameter().getQFilters().add(quickSearchFilter);
        }
        list.getClientQueryFilterParameter().getQFilters().clear();
        ToolCardListConfig config = this.getCardListConfig();
        RadioButtonFilterEvent radioButtonFilterEvent = new RadioButtonFilterEvent(config.getRadioButton(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey()));
        radioButtonFilterEvent.setFilters(new ArrayList<>());
        radioButtonFilterEvent.setCurrentCheckKey(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
        // The listener fills the event's filter list. An empty list adds nothing, so the checked
        // button then leaves the result unfiltered.
        this.getCardListListener().onRadioButtonCheckFilter(radioButtonFilterEvent);
        if (!radioButtonFilterEvent.getFilters().isEmpty()) {
            list.getClientQueryFilterParameter().getQFilters().addAll(radioButtonFilterEvent.getFilters());
        }

        //根据分组过滤
        ToolRadioButtonAp currentCheckBtn = config.getToolGroupButton(config.getToolGroupButtonGroup().getCurrentCheckButtonKey());
        if (currentCheckBtn != null) {
            RadioButtonFilterEvent toolGroupButtonFilterEvent = new RadioButtonFilterEvent(currentCheckBtn);
            toolGroupButtonFilterEvent.setFilters(new ArrayList<>());
            toolGroupButtonFilterEvent.setCurrentCheckKey(config.getToolGroupButtonGroup().getCurrentCheckButtonKey());
            // Choosing the all-groups button drops any stored more-group id before it is read
            // below, so picking "all" also removes the single-group restriction.
            if("allgroup".equalsIgnoreCase(config.getToolGroupButtonGroup().getCurrentCheckButtonKey())){
                this.getPageCache().remove(CardMode_MoreGroupFilter);
            }
            this.getCardListListener().onRadioButtonCheckFilter(toolGroupButtonFilterEvent);
            if (!toolGroupButtonFilterEvent.getFilters().isEmpty()) {
                list.getClientQueryFilterParameter().getQFilters().addAll(toolGroupButtonFilterEvent.getFilters());
            }

        }

        //分组过滤
        String moreGroupFilterString = this.getPageCache().get(CardMode_MoreGroupFilter);
        // The stored group id must be numeric, because it is parsed as a long and compared to the
        // "group" field.
        if(!StringUtils.isEmpty(moreGroupFilterString)){
            QFilter groupFilter = new QFilter("group","=",Long.parseLong(moreGroupFilterString));
            list.getClientQueryFilterParameter().getQFilters().add(groupFilter);
        }
    }
    private void switchFilterButton(String currentToolTypeKey,ToolCardListConfig config) {
        //选择 mcp插件 restfuApi插件时清除更多分组过滤，重新选中全部分组
        if("radio_btn_mcp".equalsIgnoreCase(currentToolTypeKey)
                ||"radio_btn_restful_api".equalsIgnoreCase(currentToolTypeKey)){
            this.getPageCache().remove(CardMode_MoreGroupFilter);
            RadioButtonAp allGroupBtn = config.getToolGroupButton("allgroup");
            config.getToolGroupButtonGroup().setCurrentCheckButtonKey(allGroupBtn.getKey(), config.getToolGroupButtonGroup().getButtonApList());
            config.getToolGroupButtonGroup().getButtonApList().stream().forEach(item -> FormPulginUtil.setCustomStyle(this.getView(), item.getKey(), item.getCustomeStyles()) );

            ToolRadioButtonGroup radioButtonGroup = config.getToolGroupButtonGroup();
            config.getToolGroupButtonGroup().updateControlMetadata(getView(), radioButtonGroup);

        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Only the check-group event is handled. Its argument string is passed on as the group key,
     * and every other event name is ignored.
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        final String groupKey = evt.getEventArgs();
        switch (eventName) {
            //点击更多分组
            case CUSTOM_EVENT_CHECK_GROUP:
                this.filterByMoreGroup(groupKey);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the group id, then clears the checked key of the tool-group buttons and each button's
     * checked flag so that no group button appears selected. It tells the listener to clear its
     * own checked state, pushes the metadata to the client, and saves the config before
     * setCardFilter reads it. The new group filter is then applied and the list reloaded.
     */
    private void filterByMoreGroup(String groupKey){
        this.getPageCache().put(CardMode_MoreGroupFilter,groupKey);

        //清除分组按钮的选中值
        ToolCardListConfig config = this.getCardListConfig();
        if(config!=null){
            config.getToolGroupButtonGroup().setCurrentCheckButtonKey(null);
            this.getCardListListener().onClearCheckButton();

            //同步选中状态到按钮组样式
            ToolRadioButtonGroup radioButtonGroup = config.getToolGroupButtonGroup();
            List<ToolRadioButtonAp> toolGroupButtonList = radioButtonGroup.getButtonApList();
            for(ToolRadioButtonAp item:toolGroupButtonList){
                item.setChecked(false);
            }
            radioButtonGroup.updateControlMetadata(this.getView(), radioButtonGroup);
            this.setCardListConfig(config);
        }

        //重新渲染列表
        BillList list = (BillList) this.getControl("billlistap");
        // The sort is set before the filter is rebuilt, and refresh comes last, so the reload uses
        // both.
        list.setOrderBy("createtime desc");

        this.setCardFilter();
        list.refresh();
    }

    /**
     * The two display modes. Their names are stored in the page cache under "ListMode" and read
     * back with valueOf, so renaming a constant changes which cached values are recognized.
     */
    private static enum ListMode {
        List,
        Card;

        private ListMode() {
        }
    }
}
