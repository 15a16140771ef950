/*
 * Drives the assistant bill list. In card mode it narrows rows by a type radio button and an
 * enable-status field, and it opens assistants in new tabs. onInitCardListConfig supplies a
 * new-item bar button and a filter group of four buttons. onRadioButtonCheckFilter turns the
 * chosen button into a type condition and stores it as JSON in the page cache, and setFilter
 * rebuilds that condition from the cache for later queries. The standard new operation is swapped
 * for a modal chooser whose close callback opens the new record, and a custom data provider fills
 * default pictures before rows reach the cards.
 */
package kd.ai.gai.plugin.ass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.ShowFormUtil;
import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.ai.gai.plugin.list.CardListConfig;
import kd.ai.gai.plugin.list.ICardListListener;
import kd.ai.gai.plugin.list.RadioButtonFilterEvent;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiAssBillListPlugin extends AbstractListPlugin implements ICardListListener {


    private final static Log logger = LogFactory.getLog(GaiAssBillListPlugin.class);

    /**
     * Page-cache key for the last type condition, stored as JSON with property, cp and value
     * entries. When the key is absent, setFilter adds no type condition.
     */
    private static final String CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CURRENT_RADIO_BUTTON_FILTER";

    private static final String OFFICIAL_VALUE="A";

    private static final String CUSTOMIZATION ="B";
    private static final String H5 ="C";

    private static final String GAI_ASSISTANT_TYPE_CHOOSE ="gai_assistant_create";

    private static final String RELEASE_CHANNEL_CALLBACK = "release_channel_callback";

    private static final String ASSISTANT_CONFIG_CALLBACK ="assistant_config_callback";

    private static final String GAI_GPT_ASSISTANT_CONFIG ="gai_gpt_assistant_config";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        getView().setFormTitle(new LocaleString(ResManager.loadKDString("助手列表","GaiAssBillPlugin_1",
                "ai-gai-plugin", new Object[0])));
    }

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to clicks on the card panel and three labels. click has branches only for the
        // panel and two of the labels; the delete label has none.
        super.registerListener(e);

        Container billList=(Container)this.getView().getControl("cardflexpanelap4");
         billList.addClickListener(this);


        Label disable= (Label) this.getView().getControl("lbl_dd_disable");
        disable.addClickListener(this);

        Label delete= (Label) this.getView().getControl("lbl_dd_delete");
        delete.addClickListener(this);


        Label enable= (Label) this.getControl("labelap2");
        enable.addClickListener(this);


    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void click(EventObject evt) {


        // The card-panel branch opens the row currently selected in billlistap, if there is one.
        // Both branches end by selecting no rows, even when nothing was selected.
        Control control=(Control)evt.getSource();

        String key=control.getKey();

        if(StringUtils.equalsIgnoreCase(key,"cardflexpanelap4"))
        {
            BillList list=(BillList) this.getControl("billlistap");

            ListSelectedRow listSelectedRow= list.getCurrentSelectedRowInfo();

            if(listSelectedRow != null)
            {

                Object pkId= listSelectedRow.getPrimaryKeyValue();

                showBill(pkId);
            }

            list.selectRows(new int[0]);

        }
        else if(StringUtils.equalsIgnoreCase(key,"lbl_dd_disable") || StringUtils.equalsIgnoreCase(key,"labelap2")){

            BillList list=(BillList) this.getControl("billlistap");
            list.selectRows(new int[0]);
        }

    }

    /**
     * Opens the assistant config form for pkId in a new main tab, with a page id from ShowFormUtil
     * based on the form id and the key as text. With a key, the record is loaded so its name
     * becomes the tab caption and its type becomes the chooseType parameter, and the form opens in
     * edit status. Otherwise it opens in add-new status. Closing it fires
     * ASSISTANT_CONFIG_CALLBACK, which refreshes the list.
     */
    public void showBill(Object pkId)
    {
        BillShowParameter bsp=new BillShowParameter();
        bsp.setPkId(pkId);
        bsp.setFormId(GAI_GPT_ASSISTANT_CONFIG);
        bsp.setPageId(ShowFormUtil.getBillPageId(this.getView().getMainView(), bsp.getFormId(), bsp.getPkId()+""));
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        if(pkId != null && pkId != "")
        {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId,GAI_GPT_ASSISTANT_CONFIG);
            String name= dynamicObject.getString("name");
            bsp.setCaption(name);
            bsp.setCustomParam("chooseType",dynamicObject.getString("type"));
            bsp.setStatus(OperationStatus.EDIT);

        }
        else
        {
            bsp.setStatus(OperationStatus.ADDNEW);
        }

        bsp.setCloseCallBack(new CloseCallBack(this, ASSISTANT_CONFIG_CALLBACK));
        this.getView().showForm(bsp);
    }



    /**
     * Opens the clicked row through showBill, then cancels the event so the default hyperlink
     * action does not also run.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        BillListHyperLinkClickEvent linkClickEvent= (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();

        Object pkId=linkClickEvent.getCurrentRow().getPrimaryKeyValue();

        showBill(pkId);

        args.setCancel(true);
    }



    /**
     * Adds a bar button bound to the new operation, which beforeDoOperation intercepts. It then
     * fills the filter group in display order: all, side bar, H5, custom. The all button is made
     * the current selection last.
     */
    @Override
    public void onInitCardListConfig(CardListConfig config) {


        BarItemAp newItem=new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        newItem.setOperationKey("new");

        String addAsisstant=ResManager.loadKDString("新增助手", "GaiAssBillListPlugin_0",
                "ai-gai-plugin", new Object[0]);

        newItem.setName(new LocaleString(addAsisstant));
        config.getBarItems().add(newItem);



        String all= ResManager.loadKDString("全部", "GaiAssBillListPlugin_1",
                "ai-gai-plugin", new Object[0]);
        RadioButtonAp radioButtonAp=new RadioButtonAp("radio_btn_all",new LocaleString(
                all), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);


        String sideBar= ResManager.loadKDString("侧边栏", "GaiAssBillListPlugin_2",
                "ai-gai-plugin", new Object[0]);
        // This key is mapped to type A in onRadioButtonCheckFilter.
        radioButtonAp=new RadioButtonAp("radio_btn_kingdee",new LocaleString(sideBar), "");

        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        radioButtonAp=new RadioButtonAp("radio_btn_h5",new LocaleString("H5"), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        String custom= ResManager.loadKDString("自定义", "GaiAssBillListPlugin_3",
                "ai-gai-plugin", new Object[0]);
        radioButtonAp=new RadioButtonAp("radio_btn_custom",new LocaleString(
                custom), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);




        config.getFilterRadioButtonGroup().setCurrentCheckButtonKey("radio_btn_all");


    }

    /**
     * Replaces the standard new operation with the release-channel dialog, which saves the new
     * assistant and answers under RELEASE_CHANNEL_CALLBACK.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if(args.getSource() instanceof New){
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(GAI_ASSISTANT_TYPE_CHOOSE);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, RELEASE_CHANNEL_CALLBACK));
            this.getView().showForm(fsp);
            args.setCancel(true);
        }


    }

    /**
     * Maps the checked key to a type condition: side bar to A, custom to B, H5 to C. Each
     * condition goes into the event's filters for the current query and is also cached, because
     * setFilter rebuilds it from the cache for later queries. The all button drops the cache. A
     * key matching no case leaves the cache as it was.
     */
    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {


        switch(radioButtonFilterEvent.getCurrentCheckKey()){
            case "radio_btn_all":{
                //全部
                //清除 缓存的 过滤,里面没有数据,清除没有关系.
                getPageCache().remove(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
            }
            break;
            case "radio_btn_kingdee":{


                QFilter filter=new QFilter("type","=","A");


                cacheRadioButtonFilter(filter);

                radioButtonFilterEvent.getFilters().add(filter);

            }
            break;
            case "radio_btn_custom":{

                QFilter customFilter=new QFilter("type","=","B");

                cacheRadioButtonFilter(customFilter);

                radioButtonFilterEvent.getFilters().add(customFilter);

            }
            break;
            case "radio_btn_h5":{

                QFilter h5Filter=new QFilter("type","=","C");

                cacheRadioButtonFilter(h5Filter);

                radioButtonFilterEvent.getFilters().add(h5Filter);

            }
            break;
        }

    }


    /**
     * Stores only the property, comparison and value, which is enough to rebuild one simple
     * condition. For the custom button the cached text holds property type, cp "=" and value B.
     */
    private void cacheRadioButtonFilter(QFilter filter){
        Map<String,Object> map = new HashMap<>();
        map.put("property",filter.getProperty());
        map.put("cp",filter.getCP());
        map.put("value",filter.getValue());

        this.getPageCache().put(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY,JSON.toJSONString(map));
    }



    /**
     * Acts only when the page cache has ListMode set to Card; in any other mode the event reaches
     * the base class unchanged. In card mode it drops every createtime condition and then appends
     * the cached type condition, if any, followed by the status condition.
     */
    @Override
    public void setFilter( SetFilterEvent e){

        String curListMode= this.getPageCache().get("ListMode");


        if(StringUtils.isEmpty(curListMode) || !StringUtils.equalsIgnoreCase(curListMode,"Card")) {
            //非卡片模式，这里不处理
        }
        else
        {

            // statusfilter becomes an enable condition. -1 or blank gives enable in (1, 0), and
            // any other value is matched exactly, so 0 gives enable = 0. A null field adds no
            // status condition.
            Object statusFilter=getModel().getValue("statusfilter");
            QFilter enable=null;
            if(statusFilter !=null)
            {
                String statusFilterStr=statusFilter.toString();
                if(StringUtils.equalsIgnoreCase(statusFilterStr,"-1") || StringUtils.isBlank(statusFilterStr))
                {
                    String[] enableFilter={"1","0"};
                    enable=new QFilter("enable","in",enableFilter);
                }
                else
                {
                    enable=new QFilter("enable","=",statusFilterStr);
                }


            }

            String filterJson=this.getPageCache().get(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);

            if(!StringUtils.isEmpty(filterJson)){

                // Rebuilds the single type condition from the cached map. The value comes back as
                // parsed from JSON, which is a string for the type letters.
                Map<String,Object> mapFilter= JSON.parseObject(filterJson,Map.class);

                QFilter  radioFilter=new QFilter((String)mapFilter.get("property"),
                        (String)mapFilter.get("cp"),
                        mapFilter.get("value"));



                List<QFilter> filters=e.getQFilters();
                List<QFilter> newFilters=new ArrayList<>(0);

                // If the event carries no filter list, nothing is added, not even the type or
                // status condition.
                if(filters !=null){
                    for(QFilter item:filters){

                        String property=item.getProperty();

                        if(!StringUtils.equalsIgnoreCase(property,"createtime")){
                            newFilters.add(item);
                        }
                    }

                    // The event's list is cleared and refilled in this order: the remaining
                    // conditions, then the type condition, then the status condition.
                    e.getQFilters().clear();
                    e.getQFilters().addAll(newFilters);
                    e.getQFilters().add(radioFilter);
                    if(enable != null)
                    {
                        e.getQFilters().add(enable);
                    }

                    logger.info("tools filters:{}",JSON.toJSONString(e.getQFilters()));
                }
            }
            else{
                // Same rebuild but without a type condition, which is the case after the all
                // button removes the cache entry.
                List<QFilter> filters=e.getQFilters();
                List<QFilter> newFilters=new ArrayList<>(0);

                if(filters !=null){
                    for(QFilter item:filters){

                        String property=item.getProperty();

                        if(!StringUtils.equalsIgnoreCase(property,"createtime")){
                            newFilters.add(item);
                        }
                    }
                    e.getQFilters().clear();
                    e.getQFilters().addAll(newFilters);
                    if(enable != null)
                    {
                        e.getQFilters().add(enable);
                    }

                    logger.info("tools filters:{}",JSON.toJSONString(e.getQFilters()));
                }
            }
        }

        logger.info("tools filters:{}",JSON.toJSONString(e.getQFilters()));
        super.setFilter(e);
    }

    /**
     * Adjusts each fetched page of rows in place before display. Type A rows with no picture get
     * one default icon URL, and rows with a blank or B type get another; both URLs are built on
     * GaiUtils.getHost(). Other types, such as C, keep their picture as is. A non-empty introduce
     * gets a trailing line break.
     */
    public static class BillListDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows=super.getData(start,limit);

            rows.forEach(dynamicObject->{

                String type=dynamicObject.getString("type");
                if(!StringUtils.isEmpty(type) && StringUtils.equalsIgnoreCase(type,"A")){
                    Object picture=dynamicObject.get("picture");
                    if(picture==null || StringUtils.isEmpty((String)picture)){
                        dynamicObject.set("picture",GaiUtils.getHost()+"/kingdee/gai/images/pc/icon/Cosmic_48_48.png");
                    }
                }
                else if(StringUtils.isEmpty(type) || StringUtils.equalsIgnoreCase(type,"B")){

                    Object picture=dynamicObject.get("picture");
                    if(picture==null || StringUtils.isEmpty((String)picture)){
                        //默认头像图标
                        dynamicObject.set("picture",GaiUtils.getHost()+"/kingdee/gai/images/pc/tool/avatar.png");
                    }
                }


                String introduce=dynamicObject.getString("introduce");


                if(StringUtils.isNotEmpty(introduce)){
                    dynamicObject.set("introduce",introduce+"\n");
                }


            });

            return rows;
        }
    }



    /**
     * Installs BillListDataProvider so every list page goes through its picture and introduce
     * adjustments.
     */
    public void 	beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
        args.setListDataProvider(new BillListDataProvider());
    }

    /**
     * When the chooser closes with data, its return value is parsed as JSON and the pkId it holds
     * is opened in edit status in a new tab. The whole JSON is passed as chooseParams, and its
     * chooseType field is passed separately. Closing the chooser without data does nothing. When
     * the config form closes, the view is refreshed so edits show in the list.
     */
    @Override
    public void closedCallBack( ClosedCallBackEvent e)
    {
        if (RELEASE_CHANNEL_CALLBACK.equals(e.getActionId())) {

            Object returnData=e.getReturnData();

            if(returnData !=null)
            {
                JSONObject jsonObject = JSON.parseObject(returnData.toString());

                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("gai_gpt_assistant_config");
                showParameter.setPkId(jsonObject.get("pkId"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
                showParameter.setCustomParam("chooseParams",jsonObject);

                showParameter.setCloseCallBack(new CloseCallBack(this, ASSISTANT_CONFIG_CALLBACK));
                showParameter.setCustomParam("chooseType",jsonObject.getString("chooseType"));
                this.getView().showForm(showParameter);
            }
        }
        if(ASSISTANT_CONFIG_CALLBACK.equals(e.getActionId()))
        {
            this.getView().updateView();
        }
    }


}
