/*
 * Configures a flow node that calls a vision recognition service. The user picks a recognition
 * template and, optionally, a business object to back-fill, and the plugin turns the service's
 * field description into an output parameter tree. Both choices come from modal forms opened in
 * click and read back in closedCallBack, then live in model fields such as templateid,
 * templatetype, businessobjectnumber, mapid and appid. propertyChanged and initData rebuild the
 * output tree from those fields through buildOutputParamDefs, which calls the remote service and
 * walks its JSON reply. saveDataToFlow copies the fields onto the VisionAction, and loadMessage
 * copies them back when the form opens.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 视觉服务配置插件
 *
 */
public class VisionServiceFlowConfigPlugin extends AbstractFlowConfigPlugin<VisionAction> implements ClickListener {
    private static final Log log = LogFactory.getLog(VisionServiceFlowConfigPlugin.class);
    /**
     * Model field keys shared by the event handlers, the save path and loadMessage; TEMPLATE_NAME
     * and TEMPLATE hold the same key.
     */
    private static final String TEMPLATE_NAME = "template";
    private static final String TEMPLATE_ID = "templateid";
    private static final String TEMPLATE_TYPE = "templatetype";
    private static final String TEMPLATE_NUMBER = "templatenumber";
    private static final String BUSINESS_OBJECT = "businessobject";
    private static final String BUSINESS_OBJECT_NUMBER = "businessobjectnumber";
    private static final String MAP_ID = "mapid";
    private static final String TEMPLATE = "template";
    private static final String IS_BACKFILL = "isbackfill";
    private static final String SHOW_STATUS = "showstatus";

    /**
     * JSON keys read by the list-based getObjectParamDef; BILL_FORM_ID and TEMPLATE_DATA_NUMBER
     * supply the child object names, and the other keys select the field lists.
     */
    private static final String BACK_FILL_BILL_DATA = "backFillBillData";
    private static final String BILL_FORM_ID = "billFormId";
    private static final String BILL_HEAD = "billHead";
    private static final String ENTRY = "entry";
    private static final String TEMPLATE_DATA = "templateData";
    private static final String COMMON_FIELD = "commonField";
    private static final String TABLE_FIELD = "tableField";
    private static final String TEMPLATE_DATA_NUMBER = "templateNumber";

    /**
     * Form opened to pick the business object; the template picker's form id is written inline in
     * click.
     */
    private static final String BUSINESS_OBJECT_FORM_ID = "gai_vision_businessobj";
    /**
     * One shared Jackson mapper that parses the getBizObjList reply and reshapes nested JSON
     * values into plain maps and lists.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void registerListener(EventObject e) {
        // Both controls need click listeners so that click can open their picker forms.
        super.registerListener(e);
        addClickListeners(new String[]{TEMPLATE});
        addClickListeners(new String[]{BUSINESS_OBJECT});
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // For both the input and the output parameter entry, the name and type columns are listed
        // under the entry key, and the map is returned through the base class's lock-column hook.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // Answers false for every entityKey passed in.
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base class handles the event first; only the first element of the change set is
        // read, so at least one change is expected.
        super.propertyChanged(e);
        Flow flow = this.getFlow();
        String propertyName = e.getProperty().getName();
        ChangeData cd = e.getChangeSet()[0];
        if (StringUtils.equals(IS_BACKFILL, propertyName)) {
            Boolean isBackFill = (Boolean) cd.getNewValue();
            backFillSetting(isBackFill);
            // Turning back-fill off blanks the business object. Turning it on rebuilds the tree
            // only if a business object is already set, which backFillSetting may have just filled
            // in.
            if (!isBackFill) {
                this.getModel().setValue(BUSINESS_OBJECT, "");
            } else {
                if (!this.getModel().getValue(BUSINESS_OBJECT).toString().isEmpty()) {
                    List<ParamDefinition> paramDefinitions = buildOutputParamDefs(this.getAction(flow));
                    setTreeData(flow, paramDefinitions);
                }
            }
        } else if (StringUtils.equals(BUSINESS_OBJECT, propertyName)) {
            // Clearing the business object also blanks its number and sets the mapping id to 0, so
            // buildOutputParamDefs sends empty values. The tree is rebuilt in both cases, which
            // adds or drops the bizOutput branch.
            if (this.getModel().getValue(BUSINESS_OBJECT).toString().isEmpty()) {
                this.getModel().setValue(BUSINESS_OBJECT_NUMBER, "");
                this.getModel().setValue(MAP_ID, 0);
            }
            List<ParamDefinition> paramDefinitions = buildOutputParamDefs(this.getAction(flow));
            setTreeData(flow, paramDefinitions);
        } else if (StringUtils.equals(TEMPLATE, propertyName)) {
            // A new template makes the earlier back-fill choice stale, so the flag is reset and
            // the business object cleared before the tree is rebuilt for that template.
            this.getModel().setValue(IS_BACKFILL, false);
            this.getModel().setValue(BUSINESS_OBJECT, "");
            List<ParamDefinition> paramDefinitions = buildOutputParamDefs(this.getAction(flow));
            setTreeData(flow, paramDefinitions);
        }
    }

    /**
     * Loads the definitions into the view's output parameter tree; an empty list from
     * buildOutputParamDefs is passed on unchanged.
     */
    private void setTreeData(Flow flow, List<ParamDefinition> params) {
        ParamTreeLoader.create(ParamTreeConfig.createOutputConfig(), getView(), getModel())
                .loadTreeData(flow, params);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        // The template picker opens as a modal of 1380 by 780; its return data reaches
        // closedCallBack under the action id selectTemplate.
        if (itemKey.equals(TEMPLATE)) {
            IFormView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1380");
            styleCss.setHeight("780");
            showParameter.setFormId("cvp_clssify_configf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectTemplate"));
            view.showForm(showParameter);
        } else if (itemKey.equals(BUSINESS_OBJECT)) {
            IFormView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            // The business-object picker gets the current template id and type as the custom param
            // "data", so the template fields are read here.
            Map<String, String> data = new HashMap<>(2);
            data.put("templateId", this.getModel().getValue(TEMPLATE_ID).toString());
            data.put("templateType", this.getModel().getValue(TEMPLATE_TYPE).toString());
            showParameter.setCustomParam("data", data);
            showParameter.setFormId(BUSINESS_OBJECT_FORM_ID);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectbusinessobject"));
            view.showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Flow flow = this.getFlow();
        String actionId = evt.getActionId();
        // Each action id matches a CloseCallBack created in click; a null return data means the
        // picker closed without a choice.
        if (actionId.equals("selectTemplate")) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                Map<String, Object> returnDataMap = (Map) returnData;
                // The picker returns id as a string, which is parsed to long. keyCode becomes the
                // template type, and planName and planNumber become the template name and number.
                long primaryKeyValue = Long.parseLong((String) returnDataMap.get("id"));
                String keyCode = (String) returnDataMap.get("keyCode");
                String templateName = (String) returnDataMap.get("planName");
                String templateNumber = (String) returnDataMap.get("planNumber");
                // Picking the template already shown (compared by name) returns at once, so its
                // back-fill flag and business object are kept.
                if (Objects.equals(templateName, this.getModel().getValue(TEMPLATE))) {
                    return;
                }
                this.getModel().setValue(TEMPLATE_ID, primaryKeyValue);
                this.getModel().setValue(TEMPLATE_TYPE, keyCode);
                this.getModel().setValue(TEMPLATE, templateName);
                this.getModel().setValue(TEMPLATE_NUMBER, templateNumber);
                // The old business object belongs to the previous template, so it is cleared.
                // backFillSetting then runs again with the current flag to look up business
                // objects for the new template.
                this.getModel().setValue(BUSINESS_OBJECT, "");
                boolean isBackFill = this.getModel().getDataEntity().getBoolean(IS_BACKFILL);
                backFillSetting(isBackFill);
                this.getView().updateView();
            }
        } else if (actionId.equals("selectbusinessobject")) {
            Map<String, Object> returnData = (Map) evt.getReturnData();
            if (returnData != null) {
                // Name and number go onto the action at once as well as into the model. The app id
                // comes from the metadata of the entity whose number the picker returned, and it
                // is stored on both.
                VisionAction action = this.getAction(flow);
                action.setBusinessObjectName(returnData.get("name").toString());
                action.setBusinessObjectNumber(returnData.get("number").toString());
                this.getModel().setValue(BUSINESS_OBJECT_NUMBER, returnData.get("number"));
                this.getModel().setValue(MAP_ID, returnData.get("mapid"));
                MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType((String) returnData.get("number"));
                String bizAppId = bizEntityType.getAppId();
                action.setAppId(bizAppId);
                this.getModel().setValue("appid", bizAppId);
                // The name is set last, after the number, mapping id and app id are in place.
                this.getModel().setValue(BUSINESS_OBJECT, returnData.get("name"));
                this.getView().updateView();
            }
        }
    }

    /**
     * Shows or hides the business-object field and its selector button. When back-fill is enabled,
     * it asks the cvp service which business objects the current template maps to.
     */
    private void backFillSetting(boolean isBackFill) {
        this.getView().setVisible(isBackFill, new String[]{BUSINESS_OBJECT, "selectbusinessobject"});
        if (!isBackFill) {
            this.getModel().setValue(BUSINESS_OBJECT, "");
            return;
        }
        String templateId = this.getModel().getValue(TEMPLATE_ID).toString();
        String templateType = this.getModel().getValue(TEMPLATE_TYPE).toString();

        // The remote call receives the template id, the template type and a null third argument,
        // and returns a JSON string.
        String resultStr = (String) DispatchServiceHelper.invokeBizService(
                "ai", "cvp", "AgentFlowService", "getBizObjList",
                new Object[]{templateId, templateType, null});

        log.info("getBizObjList result: {}", resultStr);
        Map<String, Object> result = null;
        try {
            // A reply that cannot be parsed is rethrown unchecked and stops the handler.
            result = objectMapper.readValue(resultStr, Map.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        // A null or empty result or a nonzero errorCode leaves the fields untouched, so the user
        // picks by hand. errorCode is cast to Integer, so it must arrive as a JSON integer.
        if (result == null || result.isEmpty() || (Integer) result.get("errorCode") != 0) {
            return;
        }
        // The list sits under data.list; two convertValue passes turn the nested JSON into a map
        // and then into a list of maps.
        List<Map<String, Object>> businessObjects = objectMapper.convertValue(
                objectMapper.convertValue(result.get("data"), Map.class).get("list"), List.class);

        // Fields are filled in only when exactly one business object comes back. With none they
        // stay blank, and with two or more the user chooses through the picker.
        if (businessObjects == null || businessObjects.size() != 1) {
            return;
        }
        // The single entry's number resolves the app id through entity metadata and fills the
        // business object number. Its id becomes the mapping id and its name the business object
        // name.
        String number = (String)businessObjects.get(0).get("number");
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(number);
        String bizAppId = bizEntityType.getAppId();
        this.getModel().setValue("appid", bizAppId);

        this.getModel().setValue(BUSINESS_OBJECT_NUMBER, number);

        this.getModel().setValue(MAP_ID, businessObjects.get(0).get("id"));
        this.getModel().setValue(BUSINESS_OBJECT, businessObjects.get(0).get("name").toString());
    }

    @Override
    protected Optional<String> check() {
        // A template is always required, and a business object only while back-fill is on. Only
        // after both checks pass does the base class run its own checks.
        boolean isBackFill = this.getModel().getDataEntity().getBoolean(IS_BACKFILL);
        String template = this.getModel().getValue(TEMPLATE).toString();
        if (template == null || template.isEmpty()) {
            return Optional.of(ResManager.loadKDString("请选择模板。",
                    "VisionServiceFlowConfigPlugin_1", "ai-gai-plugin"));
        }
        if (isBackFill) {
            String businessObject = this.getModel().getValue(BUSINESS_OBJECT).toString();
            if (businessObject == null || businessObject.isEmpty()) {
                return Optional.of(ResManager.loadKDString("请选择关联的业务对象。",
                        "VisionServiceFlowConfigPlugin_0", "ai-gai-plugin"));
            }
        }

        return super.check();
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        VisionAction visionAction = this.getAction(flow);
        // The casts need templateid and mapid stored as Long values; an unset templateid cannot be
        // unboxed to long.
        long templateId = (long) this.getModel().getValue(TEMPLATE_ID);
        String templateType = (String) this.getModel().getValue(TEMPLATE_TYPE);
        String templateName = (String) this.getModel().getValue(TEMPLATE);
        String templateNumber = (String) this.getModel().getValue(TEMPLATE_NUMBER);
        visionAction.setTemplateId(templateId);
        visionAction.setTemplateName(templateName);
        visionAction.setTemplateType(templateType);
        visionAction.setTemplateNumber(templateNumber);

        boolean isBackFill = this.getModel().getDataEntity().getBoolean(IS_BACKFILL);
        visionAction.setBackFill(isBackFill);
        boolean isShowStatus = this.getModel().getDataEntity().getBoolean(SHOW_STATUS);
        visionAction.setShowStatus(isShowStatus);
        // Business object name, number, mapping id and app id are written only while back-fill is
        // on. With back-fill off the action keeps whatever values it held before.
        if (isBackFill) {
            String businessObject = this.getModel().getValue(BUSINESS_OBJECT).toString();
            visionAction.setBusinessObjectName(businessObject);

            String businessObjectNumber = this.getModel().getValue(BUSINESS_OBJECT_NUMBER).toString();
            visionAction.setBusinessObjectNumber(businessObjectNumber);

            long mapId = (long) this.getModel().getValue(MAP_ID);
            visionAction.setMapId(mapId);
            visionAction.setAppId((String) this.getModel().getValue("appid"));
        }
    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = this.getFlow();
        VisionAction visionAction = this.getAction(flow);

        //新增 图片
        DynamicObjectCollection inputDoc = getModel()
                .getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        if (CollectionUtils.isEmpty(inputDoc)) {
            this.getModel().createNewEntryRow(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
            this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), "attachments");
            this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), ParamType.STRING.getDesc());
            this.getModel().setValue(PARAM_TREE_INPUT_CONFIG.getDescKey(), ResManager.loadKDString("附件ID",
                    "VisionServiceFlowConfigPlugin_0", "ai-gai-plugin"));
        }

        // The model is filled from the saved action first, because buildOutputParamDefs reads the
        // template and business-object fields from the model. The output tree is built only when
        // the action has no output parameters yet.
        loadMessage(visionAction);
        List<ParamDefinition> outputParams = visionAction.getParamByGroup(visionAction.getOutputParamGroup());
        if (CollectionUtils.isEmpty(outputParams)) {
            outputParams = buildOutputParamDefs(visionAction);
            setTreeData(flow, outputParams);
        }
    }

    private void loadMessage(VisionAction visionAction) {

        // A template id of 0 marks a node with no saved template, and the template fields keep
        // their defaults.
        long templateId = visionAction.getTemplateId();
        if (templateId != 0) {
            String templateType = visionAction.getTemplateType();
            String templateName = visionAction.getTemplateName();
            String templateNumber = visionAction.getTemplateNumber();
            this.getModel().setValue(TEMPLATE_ID, templateId);
            this.getModel().setValue(TEMPLATE_TYPE, templateType);
            this.getModel().setValue(TEMPLATE, templateName);
            this.getModel().setValue(TEMPLATE_NUMBER, templateNumber);
        }
        boolean showStatus = visionAction.isShowStatus();
        this.getModel().setValue(SHOW_STATUS, showStatus);
        boolean backFill = visionAction.isBackFill();
        this.getModel().setValue(IS_BACKFILL, backFill);
        // Visibility follows the saved back-fill flag. Business-object fields are restored only
        // when back-fill is on and a name was saved.
        this.getView().setVisible(backFill, new String[]{BUSINESS_OBJECT, "selectbusinessobject"});
        String businessObjectName = visionAction.getBusinessObjectName();
        if (backFill && StringUtils.isNotEmpty(businessObjectName)) {
            long mapId = visionAction.getMapId();
            this.getModel().setValue(BUSINESS_OBJECT_NUMBER, visionAction.getBusinessObjectNumber());
            this.getModel().setValue("appid", visionAction.getAppId());
            this.getModel().setValue(MAP_ID, mapId);
            this.getModel().setValue(BUSINESS_OBJECT, businessObjectName);
        }
    }

    /**
     * Builds one "output" object holding the status, message, savePermission and isBackFill fields
     * plus a data object. data holds templateOutput and, when back-fill applies, bizOutput, both
     * filled from the service reply.
     */
    private List<ParamDefinition> buildOutputParamDefs(VisionAction visionAction) {
        ObjectParamDefinition output = ParamDefinitionBuilder.object("output").asOutput().makePublic().build();
        // The template id, template type, business object number and mapping id are all sent as
        // strings, including when back-fill is off.
        String structure = (String) DispatchServiceHelper.invokeBizService(
                "ai", "cvp", "AgentFlowService", "getTemplateAndMappingFields",
                new Object[]{this.getModel().getValue(TEMPLATE_ID).toString(), this.getModel().getValue(TEMPLATE_TYPE).toString(),
                        this.getModel().getValue(BUSINESS_OBJECT_NUMBER).toString(), this.getModel().getValue(MAP_ID).toString()});
        log.info("process getTemplateAndMappingFields: {}", structure);
        ObjectParamDefinition data = ParamDefinitionBuilder.object("data").makePublic().asOutput().build();
        Map<String, Object> structureMap = JSONObject.parseObject(structure);
        // Any code other than "0" yields an empty list, so setTreeData loads no output
        // definitions.
        if (String.valueOf(structureMap.get("code")).equals("0")) {
            Map<String, Object> param = (Map<String, Object>) structureMap.get("data");
            Map<String, Object> businessObject = (Map<String, Object>) param.get("bizOutput");
            Map<String, Object> templateData = (Map<String, Object>) param.get("templateOutput");
            ObjectParamDefinition bizOutPutParam = ParamDefinitionBuilder.object("bizOutput")
                    .makePublic()
                    .asOutput()
                    .build();
            ObjectParamDefinition templateOutPutParam = ParamDefinitionBuilder.object("templateOutput")
                    .makePublic()
                    .asOutput()
                    .build();
            // templateOutput is added to data even when the reply has no template fields; it is
            // then an empty object.
            if (templateData.size() > 0) {
                ObjectParamDefinition templateParam = getTemplateParamDef(templateData);
                templateOutPutParam.addProperty(templateParam);
            }
            data.addProperty(templateOutPutParam);
            // These four fields are fixed and do not depend on the reply: status, savePermission
            // and isBackFill are booleans, and message is a string.
            BasicParamDefinition status = ParamDefinitionBuilder.bool("status")
                    .makePublic()
                    .asOutput()
                    .build();
            output.addProperty(status);
            BasicParamDefinition message = ParamDefinitionBuilder.string("message")
                    .makePublic()
                    .asOutput()
                    .build();
            output.addProperty(message);
            BasicParamDefinition savePermission = ParamDefinitionBuilder.bool("savePermission")
                    .asOutput()
                    .makePublic()
                    .build();
            output.addProperty(savePermission);
            boolean isBackFill = this.getModel().getDataEntity().getBoolean(IS_BACKFILL);
            BasicParamDefinition backFillStatus = ParamDefinitionBuilder.bool("isBackFill")
                    .asOutput()
                    .makePublic()
                    .build();
            output.addProperty(backFillStatus);

            // bizOutput appears only when back-fill is on and a business object is chosen. An
            // empty bizOutput map from the service still adds an empty bizOutput node.
            if (isBackFill && !this.getModel().getValue(BUSINESS_OBJECT).toString().isEmpty()) {
                if (businessObject.size() > 0) {
                    ObjectParamDefinition businessObjectDef = getBizParamDef(businessObject);
                    bizOutPutParam.addProperty(businessObjectDef);
                }
                data.addProperty(bizOutPutParam);
            }
            output.addProperty(data);
            return Collections.singletonList(output);
        }
        return Collections.emptyList();
    }

    /**
     * Maps one field description to a basic output named by its key. For example,
     * {"key":"qty","type":"integer"} gives an integer output qty. Accepted types are integer,
     * String (capital S), boolean, date and float; any other type throws.
     */
    private BasicParamDefinition getBasicParamDef(Map<String, Object> data) {
        String type = (String) data.get("type");
        switch (type) {
            case "integer":
                return ParamDefinitionBuilder.integer(data.get("key").toString())
                        .makePublic()
                        .asOutput()
                        .build();
            case "String":
                return ParamDefinitionBuilder.string(data.get("key").toString())
                        .makePublic()
                        .asOutput()
                        .build();
            case "boolean":
                return ParamDefinitionBuilder.bool(data.get("key").toString())
                        .makePublic()
                        .asOutput()
                        .build();
            case "date":
                return ParamDefinitionBuilder.date(data.get("key").toString())
                        .makePublic()
                        .asOutput()
                        .build();
            case "float":
                return ParamDefinitionBuilder.ffloat(data.get("key").toString())
                        .makePublic()
                        .asOutput()
                        .build();
            default:
                throw new RuntimeException("nonsupport data class");
        }
    }

    /**
     * Builds an array named by key whose item object has one basic property per entry in cols.
     */
    private ArrayParamDefinition getArrayParamDef(Map<String, Object> data) {
        String name = data.get("key").toString();
        ObjectParamDefinition item = ParamDefinitionBuilder.object("item")
                .makePublic()
                .asOutput()
                .build();
        List<Map<String, Object>> cols = objectMapper.convertValue(data.get("cols"), List.class);
        cols.forEach(col -> {
            item.addProperty(getBasicParamDef(col));
        });
        return ParamDefinitionBuilder.array(name, item)
                .makePublic()
                .asOutput()
                .build();
    }

    /**
     * Each map in the list becomes a child object. Its name comes from billFormId when the parent
     * is named businessObject, and from templateNumber otherwise. The commonField and billHead
     * lists become basic properties, entry and tableField lists become arrays, and other keys are
     * ignored. A null or empty list gives an empty object.
     */
    private ObjectParamDefinition getObjectParamDef(String name, List<Map<String, Object>> data) {
        ObjectParamDefinition objectParamDefinition = ParamDefinitionBuilder.object(name)
                .makePublic()
                .asOutput()
                .build();

        if (data == null || data.isEmpty()) {
            return objectParamDefinition;
        }

        data.forEach(objectMap -> {
            String paramName;
            if (name.equals("businessObject")) {
                paramName = objectMap.get(BILL_FORM_ID).toString();
            } else {
                paramName = objectMap.get(TEMPLATE_DATA_NUMBER).toString();
            }

            ObjectParamDefinition paramDefinition = ParamDefinitionBuilder.object(paramName)
                    .makePublic()
                    .asOutput()
                    .build();
            objectMap.forEach((key, value) -> {
                if (key.equals(COMMON_FIELD) || key.equals(BILL_HEAD)) {
                    List<Map<String, Object>> params = objectMapper.convertValue(value, List.class);
                    params.forEach(filed -> paramDefinition.addProperty(getBasicParamDef(filed)));
                } else if (key.equals(ENTRY) || key.equals(TABLE_FIELD)) {
                    List<Map<String, Object>> params = objectMapper.convertValue(value, List.class);
                    params.forEach(filed -> paramDefinition.addProperty(getArrayParamDef(filed)));
                }
            });
            objectParamDefinition.addProperty(paramDefinition);
        });
        return objectParamDefinition;
    }

    /**
     * The property name is passed in and the description is taken from keyName. The string type is
     * matched here as lowercase "string", unlike the key-based overload.
     */
    private BasicParamDefinition getBasicParamDef(String name, Map<String, Object> data) {
        String type = (String) data.get("type");
        switch (type) {
            // 整数
            case "integer":
                return ParamDefinitionBuilder.integer(name)
                        .makePublic()
                        .description((String) data.get("keyName"))
                        .asOutput()
                        .build();
            // 字符串
            case "string":
                return ParamDefinitionBuilder.string(name)
                        .makePublic()
                        .description((String) data.get("keyName"))
                        .asOutput()
                        .build();
            // 布尔
            case "boolean":
                return ParamDefinitionBuilder.bool(name)
                        .makePublic()
                        .description((String) data.get("keyName"))
                        .asOutput()
                        .build();
            // 日期
            case "date":
                return ParamDefinitionBuilder.date(name)
                        .makePublic()
                        .description((String) data.get("keyName"))
                        .asOutput()
                        .build();
            //浮点型
            case "float":
                return ParamDefinitionBuilder.ffloat(name)
                        .makePublic()
                        .description((String) data.get("keyName"))
                        .asOutput()
                        .build();
            default:
                throw new RuntimeException("nonsupport data class");
        }
    }

    /**
     * Only the first element of the value list describes the row structure, so value must hold at
     * least one element.
     */
    private ArrayParamDefinition getArrayParamDef(String name, Map<String, Object> data) {
        List<Object> paramArray = objectMapper.convertValue(data.get("value"), List.class);
        Map<String, Object> value = objectMapper.convertValue(paramArray.get(0), Map.class);
        ObjectParamDefinition item = getObjectParamDef("item", value);
        return ParamDefinitionBuilder.array(name, item)
                .makePublic()
                .asOutput()
                .build();
    }

    /**
     * Walks a field map recursively. For example,
     * {"total":{"dataType":"common","type":"float","keyName":"Total"}} gives a float property
     * total described as Total. dataType entry gives an array, and any other dataType is treated
     * as a nested object built from its value map.
     */
    private ObjectParamDefinition getObjectParamDef(String name, Map<String, Object> data) {
        ObjectParamDefinition objectParamDefinition = ParamDefinitionBuilder.object(name)
                .makePublic()
                .asOutput()
                .build();
        data.entrySet().forEach(entry -> {
            Map<String, Object> param = objectMapper.convertValue(entry.getValue(), Map.class);
            // Every entry must carry dataType; a missing value cannot be compared and fails.
            if (param.get("dataType").equals("common")) {
                objectParamDefinition.addProperty(getBasicParamDef(entry.getKey(), param));
            } else if (param.get("dataType").equals("entry")) {
                objectParamDefinition.addProperty(getArrayParamDef(entry.getKey(), param));
            } else {
                Map<String, Object> templateData = objectMapper.convertValue(param.get("value"), Map.class);
                objectParamDefinition.addProperty(getObjectParamDef(entry.getKey(), templateData));
            }
        });
        return objectParamDefinition;
    }

    /**
     * Only the first entry of templateOutput is used. It gives an object named by its key that
     * holds a data object built from the entry's data map. For example, {"T01":{"data":{…}}} gives
     * T01 → data → fields. An empty map returns null.
     */
    private ObjectParamDefinition getTemplateParamDef(Map<String, Object> templateOutput) {
        ObjectParamDefinition templateKey = null;
        boolean isFirst = true;
        for (Map.Entry<String, Object> entry : templateOutput.entrySet()) {
            if (isFirst) {
                templateKey = ParamDefinitionBuilder.object(entry.getKey())
                        .makePublic()
                        .asOutput()
                        .build();
                Map<String, Object> templateValue = (Map<String, Object>) entry.getValue();
                ObjectParamDefinition dataParam = getObjectParamDef("data", (Map<String, Object>) templateValue.get("data"));
                templateKey.addProperty(dataParam);
                isFirst = false;
            }
        }
        return templateKey;
    }

    /**
     * Same as getTemplateParamDef, using only the first entry. The business object also gets
     * string properties bizFormId and bizAppId next to its data object.
     */
    private ObjectParamDefinition getBizParamDef(Map<String, Object> bizTempData) {
        ObjectParamDefinition bizDataKey = null;
        boolean isFirst = true;
        for (Map.Entry<String, Object> entry : bizTempData.entrySet()) {
            if (isFirst) {
                bizDataKey = ParamDefinitionBuilder.object(entry.getKey())
                        .makePublic()
                        .asOutput()
                        .build();
                Map<String, Object> bizDataValue = (Map<String, Object>) entry.getValue();
                ObjectParamDefinition dataParam = getObjectParamDef("data", (Map<String, Object>) bizDataValue.get("data"));
                bizDataKey.addProperty(dataParam);
                BasicParamDefinition bizFormId = ParamDefinitionBuilder.string("bizFormId")
                        .makePublic()
                        .asOutput()
                        .build();
                BasicParamDefinition bizAppId = ParamDefinitionBuilder.string("bizAppId")
                        .makePublic()
                        .asOutput()
                        .build();
                bizDataKey.addProperty(bizFormId);
                bizDataKey.addProperty(bizAppId);
                isFirst = false;
            }
        }
        return bizDataKey;
    }
}
