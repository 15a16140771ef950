/*
 * Backs a picker form that lists business objects for one flow template and returns the chosen one
 * to the form that opened it. On creation it takes templateId and templateType from the "data"
 * custom parameter, and stores them in model fields. It then fills the entry grid from the ai/cvp
 * AgentFlowService getBizObjList call. Pressing Enter in the search box repeats that call and
 * keeps only rows whose name or number contains the text. The OK button sends the selected row's
 * mapid, name and number back and closes the form, while the new-object button opens the template
 * type's related form as a modal dialog.
 */
package kd.ai.gai.plugin.vision;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.flow.TemplateTypeCodeEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class VisionBusinessObjectPlugin extends AbstractFormPlugin implements ItemClickListener, SearchEnterListener {

    private static final String SEARCH = "searchap";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String BUSINESS_OBJECT_NAME = "businessobjectname";

    private static final String BUSINESS_OBJECT_NUMBER = "businessobjectnumber";

    private static final String MAP_ID = "mapid";

    private static final String NEW_BUSINESS_OBJECT = "newbusinessobject";

    private static final String TEMPLATE_ID = "templateid";

    private static final String TEMPLATE_TYPE = "templatetype";

    /**
     * One shared mapper both converts the custom parameter and parses the service's JSON reply.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final String BACK_FILL_BILL_DATA = "backFillBillData";

    @Override
    public void registerListener(EventObject e) {
        // Listeners for btnok, newbusinessobject and the search box are all registered here, so
        // click and search receive those events.
        super.registerListener(e);
        //注册按钮点击事件
        Button button = this.getControl("btnok");
        button.addClickListener(this);
        //注册新建业务对象点击事件
        this.addClickListeners(new String[] {NEW_BUSINESS_OBJECT});
        //注册搜索按钮回车事件
        Search search = (Search)this.getView().getControl(SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object data = formShowParameter.getCustomParam("data");
        // The "data" parameter may be any map-like object; when it is absent or empty the model
        // fields stay unset and no list is loaded.
        Map<String, String> param = objectMapper.convertValue(data, Map.class);
        //自定义参数为空则结束，否则初始化入参
        if (param == null || param.isEmpty()) {
            return;
        }
        //初始化参数
        this.getModel().setValue(TEMPLATE_ID, param.get("templateId"));
        // Both values are stored in the model because setEntryEntityData and the new-object button
        // read them back from there.
        this.getModel().setValue(TEMPLATE_TYPE, param.get("templateType"));
        //查询业务对象数据
        this.setEntryEntityData(null);
    }

    @Override
    public void initialize() {}

    /**
     * 查询业务对象数据并按名称或编码过滤后初始化到分录中
     */
    private void setEntryEntityData(String filterParams) {
        // A null filter becomes "", and every string contains "", so the first load shows all
        // returned objects.
        String search = Optional.ofNullable(filterParams).orElse("");
        String templateId = this.getModel().getValue(TEMPLATE_ID).toString();
        String templateType = this.getModel().getValue(TEMPLATE_TYPE).toString();

        // The service is called again on every search, so results are never cached between
        // searches.
        String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "AgentFlowService", "getBizObjList", new Object[] {
            templateId, templateType, null});

        Map<String, Object> result = null;
        try {
            // The checked parse exception is rethrown unchecked, failing the event.
            result = objectMapper.readValue(resultStr, Map.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // A non-zero errorCode returns before the grid is cleared, so the rows from the previous
        // load stay visible.
        if (result == null || result.isEmpty() || (Integer)result.get("errorCode") != 0) {
            return;
        }

        // The rows are read from result.data.list, each being a map with name, number and id.
        List<Map<String, Object>> businessObjects =
            objectMapper.convertValue(objectMapper.convertValue(result.get("data"), Map.class).get("list"), List.class);

        List<Map<String, Object>> filterBusinessObjects = businessObjects.stream().filter(businessObject -> {
            // Matching is a case-sensitive substring test on either field: searching "PO" keeps
            // number "PO001" but not "po001".
            return businessObject.get("name").toString().contains(search) || businessObject.get("number").toString().contains(search);
        }).collect(Collectors.toList());

        // The grid is cleared before the empty check, so a search with no match leaves an empty
        // grid instead of the old rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        if (filterBusinessObjects.isEmpty()) {
            return;
        }

        // All rows are created in one batch and then filled by index, so row i holds filtered
        // object i.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, filterBusinessObjects.size());

        for (int i = 0; i < filterBusinessObjects.size(); i++) {
            this.getModel().setValue(BUSINESS_OBJECT_NAME, filterBusinessObjects.get(i).get("name"), i);
            this.getModel().setValue(BUSINESS_OBJECT_NUMBER, filterBusinessObjects.get(i).get("number"), i);
            this.getModel().setValue(MAP_ID, filterBusinessObjects.get(i).get("id"), i);
        }
        this.getView().updateView();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        Control control = (Control)e.getSource();
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            //获取当前选中的行号，从0开始
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            //获取分录实体，是一个集合
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // 未选中任何行时提示
            if (entryCurrentRowIndex < 0 || entryCurrentRowIndex >= entryEntity.size()) {
                this.getView().showTipNotification("please select one row of data at least");
                return;
            }
            //获取分录的某一行
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(entryCurrentRowIndex);

            Map<String, Object> returnData = new HashMap<>(2);
            String name = dynamicObject.get(BUSINESS_OBJECT_NAME).toString();
            String number = dynamicObject.get(BUSINESS_OBJECT_NUMBER).toString();
            long mapid = dynamicObject.getLong(MAP_ID);

            returnData.put("mapid", mapid);
            returnData.put("name", name);
            returnData.put("number", number);

            if (null == name) {
                this.getView().showTipNotification("please select one row of data at least");
            } else {
                // The parent receives a map with keys mapid, name and number, and the picker
                // closes right after.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }

        if (NEW_BUSINESS_OBJECT.equalsIgnoreCase(control.getKey())) {
            IFormView view = this.getView();
            BillShowParameter showParameter = new BillShowParameter();
            String templateType = this.getModel().getValue(TEMPLATE_TYPE).toString();
            // The template type code picks the enum constant whose related form id decides which
            // form the new-object button opens.
            TemplateTypeCodeEnum typeCodeEnum = TemplateTypeCodeEnum.getEnumByCode(templateType);
            String formId = typeCodeEnum.getRelateFormid();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            StyleCss styleCss = new StyleCss();
            // The modal is sized to 1000 by 600 through inline style.
            styleCss.setWidth("1000");
            styleCss.setHeight("600");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            view.showForm(showParameter);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // The typed text becomes the filter for a fresh load, replacing the grid's current rows.
        this.setEntryEntityData(text);
    }
}
