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
        type("custom customcontrolap select_tool {\"toolId\":" + tool.getPkValue() + ",\"operationId\":\"GET_user\",\"btnId\":\"b1\"}",
                "close");
        String returned = picker.shown().stream().filter(s -> s.startsWith("return ")).findFirst().orElse("return []");
        JSONObject picked = JSON.parseArray(returned.substring("return ".length())).getJSONObject(0);
        assertEquals("GET_user", picked.getString("operationId"));
        assertEquals("restful_api", picked.getString("type"));
        assertTrue(picked.toJSONString().contains("user id"), picked.toJSONString());
    }

    @Test
    void aGroupButtonShowsTheToolsOfItsGroup() {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("gai_tool_group");
        group.set("number", "G1");
        group.set("enable", "1");
        Store.get().save(group);
        for (String number : new String[]{"grouped", "loose"}) {
            DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
            tool.set("number", number);
            tool.set("name", number);
            tool.set("tool_type", "restful_api");
            tool.set("enable", "1");
            tool.set("group", "grouped".equals(number) ? group : null);
            Store.get().save(tool);
        }
        FormView picker = open("gai_tool_select_custom", "selected_tool_config", new JSONArray(), "is_process", false);
        picker.shown().clear();
        type("click G1");
        String shown = picker.shown().stream().filter(l -> l.startsWith("customcontrolap: data")).findFirst().orElse("");
        assertTrue(shown.contains("\"toolNumber\":\"grouped\"") && !shown.contains("loose"), picker.shown().toString());
    }

    @Test
    void basicInfoOfANewToolIsHandedToTheOpener() {
        FormView picker = open("gai_tool_select_custom", "selected_tool_config", new JSONArray(), "is_process", false);
        type("op addnewtool", "set name Weather", "set description Weather", "set radiogroupfield restful_api",
                "set tool_url https://api.example.com", "click btnok");
        assertTrue(picker.shown().stream().anyMatch(s -> s.startsWith("return {") && s.contains("\"name\":\"Weather\"")));
        assertTrue(picker.shown().contains("closed gai_tool_select_custom"), picker.shown().toString());
    }
}
