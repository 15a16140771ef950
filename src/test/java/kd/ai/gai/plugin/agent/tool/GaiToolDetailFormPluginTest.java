package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class GaiToolDetailFormPluginTest extends HostTest {

    @Test
    void presetCustomActionShowsItsParamsAndSavesTheConfigValuesApart() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "preset-1");
        tool.set("name", "Invoice lookup");
        tool.set("description", "Finds an invoice");
        tool.set("source", "preset");
        tool.set("tool_type", "cosmic_action");
        tool.set("config_tag", "{\"serviceName\":\"x.Lookup\",\"action\":\"find\","
                + "\"inputParams\":[{\"paramName\":\"billno\",\"paramType\":\"string\",\"paramDesc\":\"bill number\"}],"
                + "\"outputParams\":[{\"paramName\":\"amount\",\"paramType\":\"number\",\"paramDesc\":\"amount\"}],"
                + "\"configParams\":[{\"configName\":\"region\",\"configValue\":\"east\",\"configDesc\":\"region\"}]}");
        Store.get().save(tool);
        FormView detail = open("gai_tool_detail", "id", tool.getPkValue());
        assertTrue(detail.shown().contains("labeltoolname: text Invoice lookup"));
        assertEquals("billno", detail.getModel().getEntryEntity("input_entryentity").get(0).getString("inputparamname"));
        type("set configparamvalue west 0", "item toolbarap barsave");
        assertTrue(detail.shown().contains("success: 保存成功。"));
        DynamicObject auth = Store.get().loadAll("gai_tool_auth").get(0);
        JSONObject stored = JSON.parseObject(auth.getString("auth_tag"));
        assertEquals("west", stored.getJSONArray("configParams").getJSONObject(0).getString("configValue"));
    }
}
