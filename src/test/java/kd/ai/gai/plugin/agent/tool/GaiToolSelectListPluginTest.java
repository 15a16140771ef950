/*
 * Checks the older tool_select picker, whose entry grid lists each tool with its APIs as rows
 * below it. Adding a single API, or a whole tool, puts their config into the value returned on
 * close. The basic info dialog leads into the editor, whose save keeps the URL and the headers
 * typed in the dialog.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class GaiToolSelectListPluginTest extends HostTest {

    @Test
    void legacyPickerAddsARestfulApi() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "users");
        tool.set("name", "Users");
        tool.set("tool_type", "restful_api");
        tool.set("enable", "1");
        tool.set("config_tag", "{\"apiList\":[{\"operationId\":\"GET_user\",\"name\":\"Get user\",\"enable\":\"1\",\"testStatus\":\"0\","
                + "\"method\":\"GET\",\"location\":\"/user\",\"inputParams\":{\"id\":{\"type\":\"string\",\"paramWay\":\"query\"}}}]}");
        Store.get().save(tool);
        FormView picker = open("tool_select");
        // Row 0 holds the tool itself and row 1 its only API, so the API's operation_id appears at
        // index 1.
        assertEquals("GET_user", picker.getModel().getValue("operation_id", 1));
        type("focus entryentity 1", "click buttonaddapi", "close");
        String returned = picker.shown().stream().filter(s -> s.startsWith("return ")).findFirst().orElse("return []");
        JSONObject picked = JSON.parseArray(returned.substring("return ".length())).getJSONObject(0);
        assertEquals("GET_user", picked.getString("operationId"));
    }

    @Test
    void openApiToolAddedWholeStandsForItsEnabledApis() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "pets");
        tool.set("name", "Pets");
        tool.set("tool_type", "third_openapi");
        tool.set("enable", "1");
        // The swagger schema is a JSON string nested in the config, and its two operations match
        // the apiList entries. There, listPets is on with 1 and addPet is off with 0, given as
        // numbers rather than strings.
        tool.set("config_tag", "{\"swaggerSchema\":\"{\\\"paths\\\":{\\\"/pets\\\":{\\\"get\\\":{\\\"operationId\\\":\\\"listPets\\\",\\\"parameters\\\":[]},"
                + "\\\"post\\\":{\\\"operationId\\\":\\\"addPet\\\"}}}}\",\"apiList\":[{\"operationId\":\"listPets\",\"enable\":1},{\"operationId\":\"addPet\",\"enable\":0}]}");
        Store.get().save(tool);
        FormView picker = open("tool_select");
        // Adding the whole tool from row 0 should return one entry per enabled API, which here is
        // only listPets.
        type("focus entryentity 0", "click buttonaddtool", "close");
        String returned = picker.shown().stream().filter(s -> s.startsWith("return ")).findFirst().orElse("return []");
        JSONArray picked = JSON.parseArray(returned.substring("return ".length()));
        assertEquals(1, picked.size());
        assertEquals("listPets", picked.getJSONObject(0).getString("operationId"));
    }

    @Test
    void basicInfoDialogOpensTheEditorThatSavesTheNewTool() {
        open("tool_select");
        // The header row typed in the dialog, X-Trace with value t1, should reach the saved config
        // under headerList.
        type("op addnewtool", "set name Weather", "set description \"City weather\"", "set radiogroupfield restful_api",
                "set tool_url https://api.example.com", "newrow entryentity", "set header_key X-Trace 0", "set header_value t1 0",
                "click btnok");
        FormView edit = current();
        assertEquals("gai_tool_edit", edit.getFormShowParameter().getFormId());
        type("op addapi", "set api_name Now", "set api_description Now", "set api_url /now", "set api_method GET",
                "set api_in_var_name city 0", "set api_in_var_type string 0", "set api_in_var_desc city 0",
                "set api_in_var_param_way query 0", "set api_out_var_name t 0", "set api_out_var_type string 0", "set api_out_var_desc t 0", "click btnok", "op save");
        assertTrue(edit.shown().contains("success: 保存成功。"), edit.shown().toString());
        // The editor's save is read back as the first stored tool. Its config should keep the
        // dialog's url and the header value t1.
        DynamicObject saved = Store.get().loadAll("gai_tool").get(0);
        assertEquals("Weather", saved.getString("name"));
        JSONObject config = JSON.parseObject(saved.getString("config_tag"));
        assertEquals("https://api.example.com", config.getString("url"));
        assertEquals("t1", config.getJSONArray("headerList").getJSONObject(0).getString("value"));
    }
}
