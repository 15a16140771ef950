package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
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
        assertEquals("GET_user", picker.getModel().getValue("operation_id", 1));
        type("focus entryentity 1", "click buttonaddapi", "close");
        String returned = picker.shown().stream().filter(s -> s.startsWith("return ")).findFirst().orElse("return []");
        JSONObject picked = JSON.parseArray(returned.substring("return ".length())).getJSONObject(0);
        assertEquals("GET_user", picked.getString("operationId"));
    }
}
