/*
 * Drives a dialog that creates or edits a tool definition and hands the entered values back to the
 * form that opened it. afterCreateNewData fills the localized section titles. When a "toolObject"
 * custom parameter is passed, it copies that tool into the model through initToolData; otherwise
 * it picks a default type from the MCP switch. The type radio group decides which of the app
 * picker, URL field and header container are visible, both on load and in propertyChanged. OK runs
 * checkRequiredParam and, only if nothing fails, stores "ok" in confirm, returns the values with
 * setReturnData and closes; Cancel stores "cancel" and closes without returning data.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.ai.gai.core.agent.tool.ToolConstant.ToolType;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 工具信息弹框插件
 */
public class GaiToolInfoPlugin extends AbstractFormPlugin {
    private static final String FORM_ID = "gai_tool_info";
    private static final String TOOL_INFO_CALLBACK_KEY = "gai_tool_info_callback";
    private static final String TOOL_EDIT_FORM_ID = "gai_tool_edit";
    /**
     * Key of the header grid whose rows hold header_key and header_value pairs; buildHeader writes
     * these rows and setReturnData reads them.
     */
    private static final String entryentity = "entryentity";
    private static final String btnok = "btnok";
    private static final String btncancel = "btncancel";

    /**
     * Both buttons are registered here so that their clicks reach click(); without this, OK and
     * Cancel would do nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getControl(GaiToolInfoPlugin.btnok);
        btnok.addClickListener(this);
        Button btncancel = this.getControl(GaiToolInfoPlugin.btncancel);
        btncancel.addClickListener(this);
    }

    /**
     * Reads only the first entry of the change set. It acts only on radiogroupfield with a
     * non-null new value: restful_api shows the URL and headers, cosmic_action shows only the app
     * picker, and the MCP type shows only the URL. Any other value leaves visibility as it was.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData data = e.getChangeSet()[0];
        if (propertyName.equals("radiogroupfield") && null != data.getNewValue() && data.getNewValue().toString().equals("restful_api")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"app"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url", "headercontainer"});
        } else if (propertyName.equals("radiogroupfield") && null != data.getNewValue() && data.getNewValue().toString().equals("cosmic_action")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"headercontainer","tool_url"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"app"});
        }else if (propertyName.equals("radiogroupfield") && null != data.getNewValue() && data.getNewValue().toString().equals(ToolType.MCP_TOOL.getType())){
            this.getView().setVisible(Boolean.FALSE, new String[]{"app","headercontainer"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url"});
        }
    }

    /**
     * Runs once the new model exists, so setValue calls here prefill the dialog before it is
     * shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The app picker starts hidden, because only the cosmic_action type uses it.
        this.getView().setVisible(Boolean.FALSE, new String[]{"app"});
        // 获取工具信息
        JSONObject tool = (JSONObject) this.getView().getFormShowParameter().getCustomParam("toolObject");
        this.getModel().setValue("tool_title_info", ResManager.loadKDString("工具类型", "GaiToolInfoPlugin_4", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("base_info",ResManager.loadKDString("基础信息", "GaiToolInfoPlugin_5", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("header_list", ResManager.loadKDString("Header参数列表", "GaiToolInfoPlugin_6", "ai-gai-plugin", new Object[0]));
        // An existing tool passed by the caller fills every field and decides visibility through
        // initToolData; the branch below only handles a brand-new tool.
        if (null != tool) {
            initToolData(tool);
        } else {
            // A new tool starts with the header container hidden.
            this.getView().setVisible(false, new String[]{"headercontainer"});
            // 如果MCP工具开关打开，则默认选中类型为MCP工具，如果关闭，只保留Resttful
            if(mcpToolEnable()){
                this.getModel().setValue("radiogroupfield", ToolType.MCP_TOOL.getType());
                // updateView refreshes the radio control so that it shows the value just put into
                // the model.
                this.getView().updateView("radiogroupfield");
            }else {
                this.getModel().setValue("radiogroupfield", ToolType.RESTFUL_API.getType());
                this.getView().updateView("radiogroupfield");
                this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url", "headercontainer"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"radio_mcp"});
            }
        }
    }

    /**
     * Reads the MCP tool switch from the parameter configuration. It is on only when the value
     * equals the YES key, ignoring case; a missing value compares unequal and counts as off.
     */
    private boolean mcpToolEnable(){
        String mcpToolEnable = GaiParamConfigService.getConfigValue(ParamConfigEnum.MCP_TOOL_ENABLE.getId());
        if(StringUtils.equalsIgnoreCase(mcpToolEnable,EnableEnum.YES.getKeyStr())){
            return true;
        }else {
            return false;
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        // Keys are lowercased before comparing, so the check does not depend on the case of the
        // button keys.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.lowerCase(key).equals("btnok")) {
            // checkRequiredParam returns true when a check failed and has already shown its
            // message, so the dialog stays open and nothing is returned to the parent.
            if (checkRequiredParam()) {
                return;
            }
            // confirm must be set before setReturnData, which copies it into the returned JSON.
            this.getModel().setValue("confirm", "ok");
            this.setReturnData();
            this.getView().close();
        } else if (StringUtils.lowerCase(key).equals("btncancel")) {
            this.getModel().setValue("confirm", "cancel");
            this.getView().close();
        }
    }

    /**
     * 校验服务端IP是否在内网
     * 地址属于内网IP段时返回true，否则返回false
     */
    private boolean checkServerIpIsInvalidate(){
        // Returns true only for a non-blank URL that OpenAPIUtils.containsInternalIP flags. A
        // blank URL returns false here because checkRequiredParam has already reported an empty
        // URL before it calls this.
        String serverStr = (String)this.getModel().getValue("tool_url");
        if(StringUtils.isBlank(serverStr)){
            return Boolean.FALSE;
        }
        Boolean isValidate = Boolean.FALSE;
        // 判断是否是内网IP段
        if(OpenAPIUtils.containsInternalIP(serverStr)){
            isValidate = Boolean.TRUE;
        }
        return isValidate;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: name, description, type, then,
     * for MCP and RESTful types only, a non-empty URL and a URL outside internal ranges. For
     * example, a cosmic_action tool with no URL passes, since neither URL check applies to it. It
     * returns true when a check fails.
     */
    private boolean checkRequiredParam() {
        String toolType = (String) this.getModel().getValue("radiogroupfield");
        // 名称
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
        // size()==0 catches a localized value with no languages at all, and getLocaleValue being
        // empty catches a value with nothing in the current language.
        if (name.size() == 0 || StringUtils.isEmpty(name.getLocaleValue())) {
            // 名称不能为空
            String message = ResManager.loadKDString("名称不能为空", "GaiToolInfoPlugin_0", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return true;
        } else {
            // 描述
            OrmLocaleValue description = (OrmLocaleValue)this.getModel().getValue("description");
            if (description.size() == 0 || StringUtils.isEmpty(description.getLocaleValue())) {
                String message = ResManager.loadKDString("描述不能为空", "GaiToolInfoPlugin_1", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return true;
            } else if (StringUtils.isEmpty((String) this.getModel().getValue("radiogroupfield"))) {
                String message = ResManager.loadKDString("类型不能为空", "GaiToolInfoPlugin_2", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return true;
            } // MCP工具的URL字段也校验为空
            else if ((StringUtils.equalsIgnoreCase(toolType, ToolType.MCP_TOOL.getType())
                        || StringUtils.equalsIgnoreCase(toolType, ToolType.RESTFUL_API.getType()))
                    && StringUtils.isEmpty((String) this.getModel().getValue("tool_url"))) {
                String message = ResManager.loadKDString("URL不能为空", "GaiToolInfoPlugin_3", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return true;
            } else if ((StringUtils.equalsIgnoreCase(toolType, ToolType.RESTFUL_API.getType())
                        || StringUtils.equalsIgnoreCase(toolType, ToolType.MCP_TOOL.getType()))
                    && checkServerIpIsInvalidate()) {
                // Uses a tip notification shown for 3000 ms instead of the error notification used
                // by the other checks.
                this.getView().showTipNotification("不支持访问内网IP段",3000);
                return true;
            }else {
                return false;
            }
        }
    }


    /**
     * 初始化工具信息
     */
    private void initToolData(JSONObject toolObject) {
        // Copies an existing tool's JSON into the model. The name and description are taken only
        // from the zh_CN entry of their localized objects.
        Long toolId = toolObject.getLong("id");
        this.getModel().setValue("tool_id", toolId);
        String picture = toolObject.getString("picture");
        String name = toolObject.getJSONObject("name").getString("zh_CN");
        String description = toolObject.getJSONObject("description").getString("zh_CN");
        String toolType = toolObject.getString("tool_type");
        // Hides the MCP option when the switch is off, unless the tool already is MCP, so a saved
        // MCP tool still shows its own type.
        if(!mcpToolEnable() && !StringUtils.equalsIgnoreCase(toolType, ToolType.MCP_TOOL.getType())){
            this.getView().setVisible(Boolean.FALSE, new String[]{"radio_mcp"});
        }
        // A saved tool, with a non-null and non-zero id, cannot change its type. A tool without an
        // id has confirm preset to "cancel".
        if (null != toolId && 0L != toolId) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"radiogroupfield"});
        }else {
            this.getModel().setValue("confirm", "cancel");
        }
        if (null != toolObject.get("app")) {
            JSONObject app = toolObject.getJSONObject("app");
            // The app arrives as JSON with an id and is reloaded as a bizapp object, because the
            // app field holds a DynamicObject reference.
            DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(app.getString("id"), "bos_devportal_bizapp");
            // 开发云应用
            this.getModel().setValue("app", appObject);
        }
        this.getModel().setValue("description", description);
        this.getModel().setValue("name", name);
        this.getModel().setValue("picture", picture);
        // 工具类型
        this.getModel().setValue("radiogroupfield", "restful_api");
        JSONObject groupJo=toolObject.getJSONObject("group");
        if(groupJo!=null){
            this.getModel().setValue("group", groupJo.getLong("id"));
        }
        String configTag;
        // The stored type is lowercased before each comparison, and exactly one of the four
        // branches runs; any other type only gets the restful_api preset.
        if (ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
            // form_model is "long" only for RESTful tools; every other branch sets "short".
            this.getModel().setValue("form_model","long");
            configTag = toolObject.getString("config_tag");
            // A RESTful tool may have no config_tag, in which case its URL and headers stay empty.
            if (StringUtils.isNotEmpty(configTag)) {
                JSONObject configJson = JSONObject.parseObject(configTag);
                // 获取headerList
                buildHeader(configJson);
                String url = configJson.getString("url");
                this.getModel().setValue("tool_url", url);
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"app"});
        } else if (ToolType.THIRD_OPENAPI.getType().equals(StringUtils.lowerCase(toolType))) { // 第三方api
            this.getModel().setValue("form_model","short");
            configTag = toolObject.getString("config_tag");
            // For third-party OpenAPI tools, config_tag carries the headers and a swaggerSchema
            // string.
            JSONObject swagger = JSONObject.parseObject(configTag);
            // 构建前端参数
            buildHeader(swagger);
            if(StringUtils.isNotEmpty(swagger.getString("swaggerSchema"))){
                JSONObject swaggerConfig = JSONObject.parseObject(swagger.getString("swaggerSchema"));
                JSONArray serverArrays = swaggerConfig.getJSONArray("servers");
                String url = "/";
                // The URL is the first entry of the schema's servers array, so with two servers
                // only the first is shown; it falls back to "/" when the array is missing or
                // empty.
                if(serverArrays != null && !serverArrays.isEmpty()) {
                    url = serverArrays.getJSONObject(0).getString("url");
                }
                this.getModel().setValue("tool_url", url);
            }
        } else if (ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))) { // MCP工具
            this.getModel().setValue("form_model","short");
            // The MCP branch hides flexpanelap1 along with the app picker and headers, leaving
            // only the URL.
            this.getView().setVisible(false, new String[]{"flexpanelap1"});
            this.getModel().setValue("radiogroupfield", ToolType.MCP_TOOL.getType());
            this.getView().setVisible(Boolean.FALSE, new String[]{"app","headercontainer"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url"});
            configTag = toolObject.getString("config_tag");
            if (StringUtils.isNotEmpty(configTag)) {
                JSONObject configJson = JSONObject.parseObject(configTag);
                String url = configJson.getString("url");
                this.getModel().setValue("tool_url", url);
            }
        } else if (ToolType.COSMIC_ACTION.getType().equals(StringUtils.lowerCase(toolType))) { // 开发云扩展
            this.getModel().setValue("form_model","short");
            // Cosmic extensions use no URL or headers, only the development cloud app.
            this.getView().setVisible(false, new String[]{"headercontainer","tool_url"});
            this.getModel().setValue("radiogroupfield", "cosmic_action");
            this.getView().setVisible(Boolean.TRUE, new String[]{"app"});
        }
    }

    /**
     * Does nothing when headerList is missing or empty. Otherwise it creates one grid row per
     * header and fills key and value by index; for example, two headers fill rows 0 and 1.
     */
    private void buildHeader(JSONObject swagger) {
        // 构建Header信息
        JSONArray headerList = swagger.getJSONArray("headerList");
        if (null == headerList || headerList.size() == 0) {
        } else {
            this.getModel().batchCreateNewEntryRow(GaiToolInfoPlugin.entryentity, headerList.size());
            for (int i = 0; i < headerList.size(); ++i) {
                JSONObject header = headerList.getJSONObject(i);
                this.getModel().setValue("header_key", header.getString("key"), i);
                this.getModel().setValue("header_value", header.getString("value"), i);
            }
        }
    }

    /**
     * 返回值给上一层
     */
    private void setReturnData() {
        // Collects the current model values into the JSON returned to the parent; name and
        // description use the value for the current language.
        JSONObject renturnData = new JSONObject();
        String description = ((OrmLocaleValue)this.getModel().getValue("description")).getLocaleValue();
        String name = ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue();
        String picture = (String) this.getModel().getValue("picture");
        String type = (String) this.getModel().getValue("radiogroupfield");
        String url = (String) this.getModel().getValue("tool_url");
        renturnData.put("description", description);
        renturnData.put("name", name);
        renturnData.put("picture", picture);
        renturnData.put("radiogroupfield", type);
        // tool_url is added only when it is non-empty, so a cosmic_action tool returns no URL key.
        if(StringUtils.isNotEmpty(url)){
            renturnData.put("tool_url", url);
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // headerList is added only when the grid has rows.
        if (entryentity.size() > 0) {
            JSONArray headerlist=new JSONArray();
            for (int j = 0; j < entryentity.size(); ++j) {
                DynamicObject entity = (DynamicObject) entryentity.get(j);
                JSONObject headerParam = new JSONObject();
                headerParam.put("key", entity.getString("header_key"));
                headerParam.put("value", entity.getString("header_value"));
                headerlist.add(headerParam);
            }
            renturnData.put("headerList", headerlist);
        }
        // When an app is chosen, it is reloaded by id to add its business cloud's name and the
        // app's own name beside the id.
        if (null != this.getModel().getValue("app")) {
            String appid = ((DynamicObject) this.getModel().getValue("app")).getString("id");
            DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(appid, "bos_devportal_bizapp");
            renturnData.put("tool_cloud", appObject.getDynamicObject("bizcloud").getString("name"));
            renturnData.put("tool_app", appObject.getString("name"));
            renturnData.put("app", appid);
        }
        // confirm is "ok" on this path, because click sets it just before calling this method.
        renturnData.put("confirm", this.getModel().getValue("confirm"));
        // The group field holds a DynamicObject, and both its id and its name are returned.
        if (null != this.getModel().getValue("group")) {
            renturnData.put("group", ((DynamicObject) this.getModel().getValue("group")).getLong("id"));
            renturnData.put("groupName", ((DynamicObject) this.getModel().getValue("group")).getString("name"));
        }
        this.getView().returnDataToParent(renturnData);
    }
}
