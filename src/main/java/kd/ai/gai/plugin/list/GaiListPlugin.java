/*
 * Switches a bill list between a grid ("List") mode and a card mode and applies the card-mode
 * filters. All state lives in the page cache across requests: the current mode, the saved page
 * positions of each mode, the quick-search filter and the JSON card config. The config is built
 * once through the first ICardListListener plugin, and its toolbar and filter buttons are injected
 * as control metadata. Each handler that changes filter state (search, filter click, pager, status
 * field) writes the cache first and then calls setCardFilter before the list refresh.
 * setCardFilter does nothing outside card mode.
 */
package kd.ai.gai.plugin.list;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.ai.gai.plugin.control.RadioButtonGroup;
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

public class GaiListPlugin extends AbstractListPlugin implements ActiveViewListener, SearchEnterListener, QueryExceedMaxCountListener, PagerClickListener {

    /**
     * Page-cache key for the serialized quick-search QFilter; search writes or removes it and
     * setCardFilter reads it back.
     */
    private static final String CARD_MODE_QUICK_SEARCH_FILTER = "CardMode_QuickSearchFilter";

    /**
     * Memoized listener found among the view's plugins; it stays null, and the lookup repeats,
     * while no such plugin exists.
     */
    private ICardListListener iCardListListener;

    private static final Log logger = LogFactory.getLog(GaiListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

    }

    /**
     * Walks the plugins attached to the live view and keeps the first one implementing
     * ICardListListener, so later calls skip the scan.
     */
    private ICardListListener getCardListListener() {
        if (iCardListListener != null) {
            return iCardListListener;
        }
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof ICardListListener) {
                iCardListListener = (ICardListListener) plugin;
                break;
            }
        }
        return iCardListListener;
    }

    /**
     * Works from the plugin class names in the show parameter's form config, not from the live
     * view. Classes that cannot be loaded are logged and skipped, and the first assignable class
     * is instantiated anew on every call.
     */
    private ICardListListener getCardListListener(ListShowParameter listShowParameter) {
        List<Plugin> pluginList = listShowParameter.getFormConfig().getPlugins();

        for (Plugin plugin : pluginList) {
            try {
                Class<?> clazz = Class.forName(plugin.getClassName());
                if (!ICardListListener.class.isAssignableFrom(clazz)) {
                    continue;
                }

                ICardListListener listener = (ICardListListener) TypesContainer.createInstance(clazz);
                return listener;
            } catch (ClassNotFoundException ex) {
                logger.error(ex);
            }
        }
        return null;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Hands the bill form id to the custom control as a single "formId" entry.
        String formId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        CustomControl control = (CustomControl) getControl("customcontrolap");
        Map<String,String> data = new HashMap<>();
        data.put("formId",formId);
        control.setData(data);
        // The status filter field stays visible only for the GAI_ASS form.
        if (!GaiFormIdEnum.GAI_ASS.getId().equals(formId)){
            this.getView().setVisible(false,new String[]{"statusfilter"});
        }
    }

    /**
     * Starts from an empty bar item list and a new filter group, so listeners and lookups have
     * objects to fill rather than nulls.
     */
    private CardListConfig getDefaultConfig() {
        CardListConfig cardListConfig = new CardListConfig();
        cardListConfig.setBarItems(new ArrayList<>());
        cardListConfig.setFilterRadioButtonGroup(new RadioButtonGroup());
        return cardListConfig;
    }

    /**
     * The first call builds the config, lets the listener customize it and caches it; later calls
     * deserialize a fresh copy, so edits to the returned object persist only if passed to
     * setCardListConfig.
     */
    private CardListConfig getCardListConfig() {
        String sConfig = this.getPageCache().get("CardListConfig");
        if (StringUtils.isNotEmpty(sConfig)) {
            return JSON.parseObject(sConfig, CardListConfig.class);
        }
        CardListConfig cardListConfig = getDefaultConfig();
        cardListConfig.setTitle(getView().getFormShowParameter().getFormConfig().getCaption());

        ICardListListener iCardListListener = getCardListListener();
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }
        setCardListConfig(cardListConfig);
        return cardListConfig;
    }

    private void setCardListConfig(CardListConfig config) {
        this.getPageCache().put("CardListConfig", JSON.toJSONString(config));
    }

    /**
     * Rebuilds the config from the show parameter on every call and never caches it, so a
     * listener's onInitCardListConfig runs each time.
     */
    private CardListConfig getCardListConfig(ListShowParameter listShowParameter) {

        CardListConfig cardListConfig = getDefaultConfig();
        cardListConfig.setTitle(listShowParameter.getFormConfig().getCaption());
        ICardListListener iCardListListener = getCardListListener(listShowParameter);
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }
        return cardListConfig;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = (BillList) this.getControl("billlistap");
        list.addActiveViewListener(this);
        list.addQueryExceedMaxCountListener(this);
        list.addPagerClickListener(this);
        Search search = (Search) this.getView().getControl("card_searchap");
        search.addEnterListener(this);
        // Filter buttons are added dynamically, so their keys must be registered for clicks here;
        // otherwise click never sees them. Bar items get their listener in onGetControl instead.
        CardListConfig config = getCardListConfig();
        List<String> filterBtnKeys = new ArrayList<>(0);
        List<RadioButtonAp> radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            filterBtnKeys.add(radioButtonAp.getKey());
        }
        this.addClickListeners(filterBtnKeys.toArray(new String[0]));
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The event source is cast to a ListShowParameter, whose config feeds the title, toolbar
        // and filter button metadata below.
        CardListConfig config = getCardListConfig((ListShowParameter) e.getSource());
        // 修改标题
        Map<String, Object> mapTitle = new HashMap<>();
        mapTitle.put("id", "card_lbl_title");
        mapTitle.put("caption", config.getTitle());
        e.getItems().add(mapTitle);
        // 工具栏
        ToolbarAp toolbarAp = new ToolbarAp();
        toolbarAp.setId("mytoolbarap");
        toolbarAp.setKey("mytoolbarap");
        List<BarItemAp> barItemApList = config.getBarItems();
        for (BarItemAp barItemAp : barItemApList) {
            toolbarAp.getItems().add(barItemAp);
        }
        Map<String, Object> mapToolBar = new HashMap<>();
        mapToolBar.put("id", "card_toolbarap");
        mapToolBar.put("items", toolbarAp.createControl().get("items"));
        e.getItems().add(mapToolBar);
        // FlexPanel 过滤按钮
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId("myflexpanelap");
        flexPanelAp.setKey("myflexpanelap");
        List<RadioButtonAp> radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            flexPanelAp.getItems().add(radioButtonAp);
        }
        Map<String, Object> mapfilterButton = new HashMap<>();
        mapfilterButton.put("id", "card_filterbtn_container");
        mapfilterButton.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapfilterButton);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        CardListConfig config = getCardListConfig();
        BarItemAp barItemAp = config.getBarItem(e.getKey());
        if (barItemAp != null) {
            Button button = new Button();
            button.setKey(barItemAp.getKey());
            button.setOperationKey(barItemAp.getOperationKey());
            button.addItemClickListener(this);
            button.setView(this.getView());
            e.setControl(button);
        }
        RadioButtonAp radioButtonAp = config.getRadioButton(e.getKey());
        if (radioButtonAp != null) {
            Button button = new Button();
            button.setKey(radioButtonAp.getKey());
            button.setOperationKey(radioButtonAp.getOperationKey());
            button.setView(this.getView());
            e.setControl(button);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // This runs only when no mode is cached yet, that is on the first bind: a list whose
        // default view is "gridview" opens in List mode, and any other default opens in Card mode.
        if (getCurrentListMode() == null) {
            BillList list = (BillList) this.getControl("billlistap");
            if (list.getDefaultView() != null && list.getDefaultView().equals("gridview")) {
                switchListMode(ListMode.List);
            } else {
                switchListMode(ListMode.Card);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 过滤按钮
        String key = ((Control) evt.getSource()).getKey();
        CardListConfig config = this.getCardListConfig();
        RadioButtonAp radioButtonAp = config.getRadioButton(key);
        if (radioButtonAp != null) {
            // The config is saved before setCardFilter because setCardFilter reloads it from the
            // cache and reads the checked key from there.
            config.getFilterRadioButtonGroup().setCurrentCheckButtonKey(radioButtonAp.getKey());
            setCardListConfig(config);

            setCardFilter();
            BillList list = (BillList) this.getControl("billlistap");
            list.refresh();
            // After the refresh, the filter group updates its control metadata on the view.
            config.getFilterRadioButtonGroup().updateControlMetadata(this.getView());
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        if (StringUtils.isNotEmpty(searchEnterEvent.getText())) {
            List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
            if (!searchFields.isEmpty()) {
                QFilter qFilter = null;
                for (Map<String, Object> searchField : searchFields) {
                    List<String> value = (List<String>) searchField.get("value");
                    List<String> fieldName = (List<String>) searchField.get("fieldName");
                    if (qFilter == null) {
                        qFilter = QFilter.ftlike(value.toArray(new String[0]), fieldName.toArray(new String[0]));
                    } else {
                        qFilter.and(QFilter.ftlike(value.toArray(new String[0]), fieldName.toArray(new String[0])));
                    }
                }
                if (qFilter != null) {
                    this.getPageCache().put(CARD_MODE_QUICK_SEARCH_FILTER, qFilter.toSerializedString());
                }
            }
        } else {
            this.getPageCache().remove(CARD_MODE_QUICK_SEARCH_FILTER);
        }

        setCardFilter();
        BillList list = (BillList) this.getControl("billlistap");
        list.refresh();
    }

    @Override
    public void activeView(ActiveViewEvent activeViewEvent) {
        if (activeViewEvent.getView().equals("gridview")) {
            switchListMode(ListMode.List);
        } else {
            switchListMode(ListMode.Card);
        }
    }

    /**
     * Returns null while no mode has been cached, which callers treat as the first load; the value
     * is an enum name stored by setCurrentListMode.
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
     * Does nothing when the requested mode is already current. The mode is cached before the
     * switch, because setCardFilter reads it from the cache.
     */
    private void switchListMode(ListMode listMode) {
        ListMode curMode = getCurrentListMode();
        if (curMode != null && curMode == listMode) {
            return;
        }
        setCurrentListMode(listMode);
        switch (listMode) {
            case List:
                ListView listView = (ListView) this.getView();
                String billFormId = listView.getBillFormId();
                // For the GAI_TOOL form, List mode opens a "bos_templatetreelist" form in the
                // current form and skips the paging and style changes.
                if (GaiFormIdEnum.GAI_TOOL.getId().equalsIgnoreCase(billFormId)) {
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setBillFormId(billFormId);
                    lsp.setFormId("bos_templatetreelist");
                    lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    this.getView().showForm(lsp);
                } else {
                    setListModePageInfo(curMode == null);
                    setListModeStyle();
                }
                break;

            case Card:
                setCardFilter();
                setCardModePageInfo(curMode == null);
                setCardModeStyle();
                break;
        }

        // The refresh runs for both modes so the newly set paging and filters take effect.
        BillList list = (BillList) this.getControl("billlistap");
        list.refresh();

    }

    /**
     * On the first load the card view gets 12 rows on page 1. On a later switch it saves the
     * grid's page under the List-* keys and restores the card's saved page, if any. For example,
     * leaving the grid on page 3 with 10 rows stores List-pageIndex=3 and List-pageRow=10.
     */
    private void setCardModePageInfo(boolean bFirstLoad) {
        BillList list = (BillList) this.getControl("billlistap");
        int pageRow = 12;
        int pageIndex = 1;
        if (!bFirstLoad) {
            getPageCache().put("List-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
            getPageCache().put("List-pageRow", String.valueOf(list.getEntryState().getPageRows()));
            if (getPageCache().get("Card-pageIndex") != null) {
                pageIndex = Integer.parseInt(getPageCache().get("Card-pageIndex"));
                pageRow = Integer.parseInt(getPageCache().get("Card-pageRow"));
            }
        }
        list.getEntryState().setPageRows(pageRow);
        list.getEntryState().setCurrentPageIndex(pageIndex);
    }

    /**
     * Mirror of setCardModePageInfo: the first load keeps the list's configured row count on page
     * 1. A later switch saves the card paging and restores the List-* values, or uses 10 rows on
     * page 1 if none were saved.
     */
    private void setListModePageInfo(boolean bFirstLoad) {
        BillList list = (BillList) this.getControl("billlistap");
        int pageRow = 10;
        int pageIndex = 1;
        if (bFirstLoad) {
            pageRow = list.getEntryState().getPageRows();
        } else {
            getPageCache().put("Card-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
            getPageCache().put("Card-pageRow", String.valueOf(list.getEntryState().getPageRows()));
            if (getPageCache().get("List-pageIndex") != null) {
                pageIndex = Integer.parseInt(getPageCache().get("List-pageIndex"));
                pageRow = Integer.parseInt(getPageCache().get("List-pageRow"));
            }
        }
        list.getEntryState().setPageRows(pageRow);
        list.getEntryState().setCurrentPageIndex(pageIndex);
    }

    /**
     * Hides the card header and resets flexpanelap and billlistap to an empty style rule, undoing
     * what setCardModeStyle applied.
     */
    private void setListModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ background-color: #E2E7EF; }");
        FormPulginUtil.setCustomStyle(getView(), "flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "billlistap", sbStyle.toString());
    }

    /**
     * Puts a gradient on the outer container, clears the card header style, hides flexpanelap and
     * applies the card layout rules to billlistap.
     */
    private void setCardModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ background-image: linear-gradient(180deg, var(--theme-color-level3) 0%, #FFFFFF 50%); }\n");
        FormPulginUtil.setCustomStyle(getView(), "flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("$+div{ margin-top:-8px; margin-right:54px;}\n");
        sbStyle.append("$ { margin-left: 28px;\nmargin-right: 40px; }\n");
        sbStyle.append("$ div.x-Dtok1y>div { background-color: transparent!important; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU { height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU>div { height: 100%; }\n");
        sbStyle.append("$ div#view-container {  height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div.oCkmDxX5 > div:first-of-type { visibility: hidden; }\n");
        sbStyle.append("$ .x-Dtok1y:last-of-type { flex-direction: column-reverse; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "billlistap", sbStyle.toString());
    }

    @Override
    public void queryExceedMaxCount(QueryExceedMaxCountEvent queryExceedMaxCountEvent) {
        setCardFilter();
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        setCardFilter();
    }

    /**
     * The quick-search filter goes into the query filters, and the listener's radio filters go
     * into the client filters. Both lists are cleared first, so repeated calls do not stack
     * copies.
     */
    private void setCardFilter() {
        if (getCurrentListMode() != ListMode.Card) {
            return;
        }
        BillList list = (BillList) this.getControl("billlistap");
        list.getQueryFilterParameter().getQFilters().clear();
        String quickSearchFilterString = getPageCache().get(CARD_MODE_QUICK_SEARCH_FILTER);

        if (StringUtils.isNotEmpty(quickSearchFilterString)) {
            QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
            list.getQueryFilterParameter().getQFilters().add(quickSearchFilter);
        }
        list.getClientQueryFilterParameter().getQFilters().clear();
        CardListConfig config = getCardListConfig();
        // The event source is the checked RadioButtonAp, and the event starts with an empty
        // mutable list that the listener fills. Nothing is added when the listener adds no filters
        // or no listener exists.
        RadioButtonFilterEvent radioButtonFilterEvent = new RadioButtonFilterEvent(
                        config.getRadioButton(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey()));
        radioButtonFilterEvent.setFilters(new ArrayList<>());
        radioButtonFilterEvent.setCurrentCheckKey(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
        ICardListListener cardListListener = getCardListListener();
        if (cardListListener != null) {
            cardListListener.onRadioButtonCheckFilter(radioButtonFilterEvent);
        }
        if (!radioButtonFilterEvent.getFilters().isEmpty()) {
            list.getClientQueryFilterParameter().getQFilters().addAll(radioButtonFilterEvent.getFilters());
        }
    }

    /**
     * Constant names are stored in the page cache through name() and read with valueOf, so
     * renaming a constant breaks modes already cached.
     */
    private enum ListMode {
        List, Card
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("statusfilter".equals(name)) {
			BillList list = (BillList) this.getControl("billlistap");
            setCardFilter();
            list.refresh();
		}
	}
    
}
