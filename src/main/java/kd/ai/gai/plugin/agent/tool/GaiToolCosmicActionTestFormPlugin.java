/*
 * Runs a trial call of a custom-action tool from a dialog and records whether it passed. When the
 * form opens, the config JSON from the "config" custom parameter is kept in the page cache, and
 * its inputParams become rows of the input entry, one per paramName. The toolbar's test item reads
 * the config back, collects each row's name and value, calls CosmicActionService.call, shows the
 * result in a code editor and caches it. Closing the dialog returns the cached result to the
 * parent view. The tool's test_status is reset to "0" before the call and saved afterwards, set to
 * "1" only when the result reports success.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiToolCosmicActionTestFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(GaiToolCosmicActionTestFormPlugin.class);
    public static final String BTN_CANCEL = "btncancel";
    public static final String BTN_OK = "btnok";
    public static final String BTN_TEST = "bartest";
    private static final String KEY_INPUT_ENTITY = "input_entryentity";
    /**
     * This page-cache key holds the raw config string, so later requests from this page, such as
     * test clicks, can read it back after the open event.
     */
    private static final String COSMIC_ACTION_CONFIG_CACHE = "_cosmic_action_config_cache_";
    public static final String CONTROL_RESULT_CODE_EDIT = "codeeditap";
    /**
     * This page-cache key holds the compact JSON of the most recent test result. Each test
     * overwrites it, and beforeClosed hands it to the parent.
     */
    public static final String COSMIC_ACTION_TEST_CACHE = "cosmic_action_test_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[] {BTN_OK, BTN_CANCEL, BTN_TEST});
        // The test button sits in the toolbar, so it arrives through itemClick keyed by BTN_TEST
        // rather than through click.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_TEST:
                testCosmicAction();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String configTag = (String) formShowParameter.getCustomParam("config");
        this.getPageCache().put(COSMIC_ACTION_CONFIG_CACHE, configTag);

        JSONObject config = JSONObject.parseObject(configTag);
        JSONArray inputParams = config.getJSONArray("inputParams");
        showInputOutputParams(inputParams);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        String callbackData = this.getPageCache().get(COSMIC_ACTION_TEST_CACHE);
        JSONObject data = JSONObject.parseObject(callbackData);
        this.getView().returnDataToParent(data);
    }

    private void showInputOutputParams(JSONArray params) {
        // The entry is cleared first so that calling this again does not stack duplicate rows.
        this.getModel().deleteEntryData(KEY_INPUT_ENTITY);

        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(KEY_INPUT_ENTITY);
        DynamicObjectType dynamicObjectType =  this.getModel().getEntryEntity(KEY_INPUT_ENTITY).getDynamicObjectType();

        if(params == null || params.isEmpty()) return;
        for (int i = 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            String varName = param.getString("paramName");
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            // Entry field keys are prefixed with the entity key, so the name field is
            // input_entryentity_name. The value column, input_entryentity_bigval_tag, is left for
            // the user to fill.
            dynamicObject.set(String.format("%s_%s", KEY_INPUT_ENTITY, "name"), varName);
            billEntityCollection.add(dynamicObject);
        }

        // Rows added straight to the collection are written back into the model's entry cache, and
        // the grid is refreshed so that they appear on the page.
        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(KEY_INPUT_ENTITY);
    }

    private void testCosmicAction() {

        String configTag = this.getPageCache().get(COSMIC_ACTION_CONFIG_CACHE);
        JSONObject config = JSONObject.parseObject(configTag);
        Long toolId = config.getLong("toolId");

        DynamicObject toolDO = null;
        // When the config has no toolId, no tool record is loaded or saved, and the test only
        // displays its result.
        if(toolId != null){
            toolDO = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
            // The status is reset before the call so that a failed or throwing call leaves the
            // stored status as not passed.
            toolDO.set("test_status", "0");
        }

        try{
            JSONArray inputParams = buildRequestParameters();
            JSONArray configParams = config.getJSONArray("configParams");
            JSONArray outputParams = config.getJSONArray("outputParams");

            logger.info("cosmic action test config : {}", configTag);
            logger.info("cosmic action test input params : {},config params : {}", JSONObject.toJSONString(inputParams), JSONObject.toJSONString(configParams));

            BaseResult br = CosmicActionService.call(config, inputParams, outputParams, configParams, null, 0L, 0L);
            logger.info("cosmic action test result : {}", JSONObject.toJSONString(br));

            CodeEdit codeEdit = this.getControl(CONTROL_RESULT_CODE_EDIT);
            // The editor shows a pretty-printed copy that keeps null fields and empty lists
            // visible, while the copy cached below is compact.
            codeEdit.setText(JSONObject.toJSONString(br, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty));

            this.getPageCache().put(COSMIC_ACTION_TEST_CACHE, JSONObject.toJSONString(br));

            //更新工具测试状态
            if(br.getStatus() && toolDO != null){
                toolDO.set("test_status", "1");
            }

        }catch (Exception e){
            throw e;
        }finally {
            // The tool is saved in both outcomes: with "0" after an exception or an unsuccessful
            // result, and with "1" after a successful one.
            if(toolDO != null){
                SaveServiceHelper.save(new DynamicObject[]{toolDO});
            }
        }
    }


    /**
     * Builds one {paramName, paramValue} object per grid row, in the grid's row order, reading the
     * name and bigval_tag fields as strings.
     */
    private JSONArray buildRequestParameters() {
        EntryGrid grid = this.getControl(KEY_INPUT_ENTITY);
        DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
        JSONArray parameters = new JSONArray();

        for (DynamicObject object : dynamicObjects) {
            String paramName = object.getString(String.format("%s_name", KEY_INPUT_ENTITY));
            String paramValue = object.getString(String.format("%s_bigval_tag", KEY_INPUT_ENTITY));
            JSONObject parameter = new JSONObject();
            parameter.put("paramName", paramName);
            parameter.put("paramValue", paramValue);
            parameters.add(parameter);
        }
        return parameters;
    }
}
