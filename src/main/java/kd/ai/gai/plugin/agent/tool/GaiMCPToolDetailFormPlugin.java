/*
 * Fills a read-only detail form for one MCP tool API from JSON passed in the form's custom
 * parameters. When a new data model is created, the API's name and description fill header fields,
 * the API's inputParams schema is flattened into the inputtree entry, and a fixed result schema
 * goes into the outputtree entry. Both tree builders walk a JSON-schema-like map of name to {type,
 * description, properties, items}. Each adds one entry row per property and recurses into nested
 * properties, passing the new row as the parent so that children are inserted under it.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaiMCPToolDetailFormPlugin extends AbstractFormPlugin {

    private static final Logger log = LoggerFactory.getLogger(GaiMCPToolDetailFormPlugin.class);

    private static final String INPUTTREE = "inputtree";
    private static final String OUTPUTTREE = "outputtree";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();

        // 工具ID
        long toolId = null != fsp.getCustomParam("toolId") ? (Long)fsp.getCustomParam("toolId") : 0L;
        //MCP工具配置
        JSONObject configJo = (JSONObject) fsp.getCustomParam("configJo");

        // API信息
        JSONObject apiInfo = (JSONObject) fsp.getCustomParam("apiInfoJo");
        // The API metadata comes from the apiInfoJo custom parameter, and its name and description
        // are copied as given into the header fields.
        this.getModel().setValue("api_name", apiInfo.getString("name"));
        this.getModel().setValue("api_description", apiInfo.getString("description"));

        // 构建入参树形结构表单
        JSONObject inputParams = apiInfo.getJSONObject("inputParams");
        // A parent row of -1 means no parent, so top-level parameters are appended as root rows of
        // the tree entry.
        buildInputParamTree(inputParams, INPUTTREE, -1);

        // 出参为固定结构
        String output = "{\"isError\":{\"type\":\"boolean\",\"description\":\"接口执行是否错误 true-是 false-否\"},\"content\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"required\":[\"text\"],\"properties\":{\"text\":{\"type\":\"string\",\"description\":\"接口执行结果\"}}}}}";
        // This shape describes every tool call's result: a boolean isError and a content array
        // whose object items carry a text string. The same tree walk turns it into an isError row
        // (boolean) and a content row (array<object>) with a child text row (string).
        JSONObject outputParams = JSONObject.parseObject(output);
        buildOutputParamTree(outputParams, OUTPUTTREE, -1);
    }

    /**
     * Types are rendered for display: an array takes its items' type wrapped as array<...>, and
     * number becomes float. For example, {type:array, items:{type:number}} is shown as
     * array<float>.
     */
    private void buildInputParamTree(JSONObject inputParams, String entryKey, int paranRow) {
        if(inputParams == null) return;
        Set<Map.Entry<String, Object>> entries = inputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            JSONObject paramObject = inputParam;
            // For an array, the row describes its item schema, so the description and any nested
            // properties are read from items rather than from the array node itself.
            if(type.equals("array")){
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if("number".equals(type)){
                    type = "float";
                }
                type = "array<"+ type+">";
            }
            // This catches plain number fields; array types already start with "array<" at this
            // point, so they are left untouched here.
            if("number".equals(type)){
                type = "float";
            }
            String name = entry.getKey();

            // With a parent row, insertEntryRow places the new row beneath it in the tree entry;
            // otherwise createNewEntryRow adds a root row. Either call returns the row index used
            // for the field values and as the parent of any children.
            int newEntryRow = 0;
            if(paranRow != -1){
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
            }
            else{
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }

            this.getModel().setValue("api_in_var_name", name, newEntryRow);
            this.getModel().setValue("api_in_var_type", type, newEntryRow);
            this.getModel().setValue("api_in_var_desc", paramObject.getString("description"), newEntryRow);
            // Recursion depth follows the schema's nesting. For an array of objects, the item
            // properties hang under the array's own row because paramObject is the items schema.
            if(paramObject.containsKey("properties")){
                JSONObject properties = paramObject.getJSONObject("properties");
                buildInputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

    /**
     * Performs the same walk and type mapping as buildInputParamTree but writes the api_out_var_*
     * fields, so both trees show types the same way.
     */
    private void buildOutputParamTree(JSONObject outputParams, String entryKey, int paranRow) {
        if(outputParams == null) return;
        Set<Map.Entry<String, Object>> entries = outputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            JSONObject paramObject = inputParam;
            if(type.equals("array")){
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if("number".equals(type)){
                    type = "float";
                }
                type = "array<"+ type+">";
            }
            if("number".equals(type)){
                type = "float";
            }
            String name = entry.getKey();

            int newEntryRow = 0;
            if(paranRow != -1){
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
            }
            else{
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }

            this.getModel().setValue("api_out_var_name", name, newEntryRow);
            this.getModel().setValue("api_out_var_type", type, newEntryRow);
            this.getModel().setValue("api_out_var_desc", paramObject.getString("description"), newEntryRow);
            if(paramObject.containsKey("properties")){
                JSONObject properties = paramObject.getJSONObject("properties");
                buildOutputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

}
