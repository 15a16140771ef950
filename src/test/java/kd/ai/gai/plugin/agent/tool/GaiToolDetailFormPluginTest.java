/*
 * Opens the detail form for two saved tools and checks what it shows and where it saves. For a
 * preset custom action, the params in config_tag fill the entry grids, and an edited config value
 * lands in the auth_tag of a gai_tool_auth row rather than in the tool. For a restful tool with
 * access token auth, the token panel shows, and a changed secret is saved the same way next to the
 * unchanged user name.
 */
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
        // Three param lists: billno as input, amount as output and region as a config value
        // starting at east, which the save is expected to replace with west.
        tool.set("config_tag", "{\"serviceName\":\"x.Lookup\",\"action\":\"find\","
                + "\"inputParams\":[{\"paramName\":\"billno\",\"paramType\":\"string\",\"paramDesc\":\"bill number\"}],"
                + "\"outputParams\":[{\"paramName\":\"amount\",\"paramType\":\"number\",\"paramDesc\":\"amount\"}],"
                + "\"configParams\":[{\"configName\":\"region\",\"configValue\":\"east\",\"configDesc\":\"region\"}]}");
        Store.get().save(tool);
        FormView detail = open("gai_tool_detail", "id", tool.getPkValue());
        assertTrue(detail.shown().contains("labeltoolname: text Invoice lookup"));
        assertEquals("billno", detail.getModel().getEntryEntity("input_entryentity").get(0).getString("inputparamname"));
        // Row 0 of the config grid is region; the following asserts read the new value from the
        // first stored gai_tool_auth row.
        type("set configparamvalue west 0", "item toolbarap barsave");
        assertTrue(detail.shown().contains("success: 保存成功。"));
        DynamicObject auth = Store.get().loadAll("gai_tool_auth").get(0);
        JSONObject stored = JSON.parseObject(auth.getString("auth_tag"));
        assertEquals("west", stored.getJSONArray("configParams").getJSONObject(0).getString("configValue"));
    }

    @Test
    void accessTokenToolShowsItsPanelAndKeepsTheCredentials() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "rest-1");
        tool.set("name", "Users");
        tool.set("tool_type", "restful_api");
        // authtype selects which auth panel shows, and the nested cosmicAccessTokenConfig holds
        // the fields read back into the form.
        tool.set("config_tag", "{\"url\":\"https://api.example.com\",\"authtype\":\"cosmic_access_token\",\"cosmicAccessTokenConfig\":"
                + "{\"client_id\":\"app1\",\"client_secret\":\"s1\",\"username\":\"alice\",\"accountId\":\"acct\",\"token_url\":\"https://t.example.com/token\"},\"apiList\":[]}");
        Store.get().save(tool);
        FormView detail = open("gai_tool_detail", "id", tool.getPkValue());
        assertTrue(detail.shown().contains("show cosmic_at_ap"));
        assertEquals("alice", detail.getModel().getValue("cosmic_username"));
        // Only the secret changes; the asserts then show that the saved auth kept the username
        // loaded from the tool.
        type("set cosmic_client_secret s2", "item toolbarap barsave");
        JSONObject stored = JSON.parseObject(Store.get().loadAll("gai_tool_auth").get(0).getString("auth_tag"));
        assertEquals("s2", stored.getJSONObject("cosmicAccessTokenConfig").getString("client_secret"));
        assertEquals("alice", stored.getJSONObject("cosmicAccessTokenConfig").getString("username"));
    }
}
