/*
 * Checks the custom tool picker, opened with an empty list of selected tools and is_process false.
 * Picking an API through the custom control's select_tool event returns it on close, with its type
 * and input parameters. Clicking a group button sends the control only the tools of that group.
 * The add-new-tool path runs from basic info into the editor, whose save stores the tool.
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

class GaiToolSelectCustomPluginTest extends HostTest {

    @Test
    void pickedApiComesBackWithItsParameters() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "users");
        tool.set("name", "Users");
        tool.set("tool_type", "restful_api");
        tool.set("enable", "1");
        tool.set("config_tag", "{\"url\":\"https://api.example.com\",\"apiList\":[{\"operationId\":\"GET_user\",\"name\":\"Get user\","
                + "\"description\":\"One user\",\"method\":\"GET\",\"location\":\"/user\",\"enable\":\"1\",\"testStatus\":\"0\","
                + "\"inputParams\":{\"id\":{\"type\":\"string\",\"desc\":\"user id\",\"paramWay\":\"query\"}}}]}");
        Store.get().save(tool);
        FormView picker = open("gai_tool_select_custom", "selected_tool_config", new JSONArray(), "is_process", false);
        // The event carries the tool's primary key, the operationId inside its apiList and the id
        // of the pressed button.
        type("custom customcontrolap select_tool {\"toolId\":" + tool.getPkValue() + ",\"operationId\":\"GET_user\",\"btnId\":\"b1\"}",
                "close");
        // Without a return line the fallback is an empty array, so getJSONObject(0) fails and a
        // missing return shows up as an error.
        String returned = picker.shown().stream().filter(s -> s.startsWith("return ")).findFirst().orElse("return []");
        JSONObject picked = JSON.parseArray(returned.substring("return ".length())).getJSONObject(0);
        assertEquals("GET_user", picked.getString("operationId"));
        assertEquals("restful_api", picked.getString("type"));
        // user id is the desc of input id, so finding it in the picked JSON shows the parameters
        // came back with the API.
        assertTrue(picked.toJSONString().contains("user id"), picked.toJSONString());
    }

    @Test
    void aGroupButtonShowsTheToolsOfItsGroup() {
        // Only the tool numbered grouped is linked to G1, while loose gets a null group, so the
        // click should show the first tool and never the second.
        DynamicObject group = row("gai_tool_group", "number", "G1", "enable", "1");
        for (String number : new String[]{"grouped", "loose"}) {
            row("gai_tool", "number", number, "name", number, "tool_type", "restful_api", "enable", "1",
                    "group", "grouped".equals(number) ? group : null);
        }
        FormView picker = open("gai_tool_select_custom", "selected_tool_config", new JSONArray(), "is_process", false);
        // Clearing first keeps the data pushed when the picker opened from matching the check.
        picker.shown().clear();
        type("click G1");
        String shown = picker.shown().stream().filter(l -> l.startsWith("customcontrolap: data")).findFirst().orElse("");
        assertTrue(shown.contains("\"toolNumber\":\"grouped\"") && !shown.contains("loose"), picker.shown().toString());
    }

    @Test
    void basicInfoOfANewToolOpensTheEditorThatSavesIt() {
        open("gai_tool_select_custom", "selected_tool_config", new JSONArray(), "is_process", false);
        // Confirming the basic info dialog is expected to leave the editor in front, already
        // holding the name, description and URL typed here.
        type("op addnewtool", "set name Weather", "set description Weather", "set radiogroupfield restful_api",
                "set tool_url https://api.example.com", "click btnok");
        FormView edit = current();
        assertEquals("gai_tool_edit", edit.getFormShowParameter().getFormId());
        type("op addapi", "set api_name Now", "set api_description Now", "set api_url /now", "set api_method GET",
                "set api_in_var_name city 0", "set api_in_var_type string 0", "set api_in_var_desc city 0",
                "set api_in_var_param_way query 0", "set api_out_var_name t 0", "set api_out_var_type string 0", "set api_out_var_desc t 0", "click btnok", "op save");
        assertTrue(edit.shown().contains("success: 保存成功。"), edit.shown().toString());
        assertEquals("Weather", Store.get().loadAll("gai_tool").get(0).getString("name"));
    }
}
