/*
 * Drives the tool editor for each tool type against two local servers started once for the class:
 * an HTTP API server and an MCP server. RESTful tests add an API through the add-api dialog, test
 * it against the HTTP server, then enable and save it. MCP tests sync the server's tool list, test
 * a row and view its params. Internal MCP tests pick open APIs of a cloud, and custom action tests
 * save and run a service. Every saved result is read back through savedConfig, which takes the
 * first stored gai_tool.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.standin.server.McpServerStandIn;
import kd.bos.standin.server.ToolApiServer;

class GaiToolEditPluginTest extends HostTest {

    private static int mcpPort;
    private static int apiPort;

    /**
     * Port 0 lets each server pick a free port. start returns it, and every local URL below is
     * built from these two values.
     */
    @BeforeAll
    static void servers() {
        Settings.set("mcp.port", "0");
        Settings.set("toolapi.port", "0");
        mcpPort = McpServerStandIn.start();
        apiPort = ToolApiServer.start();
    }

    /**
     * Parses config_tag of the first gai_tool in the Store, so it only gives a result after a
     * save.
     */
    private static JSONObject savedConfig() {
        DynamicObject tool = Store.get().loadAll("gai_tool").get(0);
        return JSON.parseObject(tool.getString("config_tag"));
    }

    @Test
    void restfulToolApiIsTestedAgainstTheHttpApiThenEnabledAndSaved() {
        FormView edit = open("gai_tool_edit", "toolType", "restful_api");
        // Sets the base URL, then opens the add-api dialog and describes a POST with one body
        // input, name, and one output, id. After confirming, it focuses the new row and opens its
        // test form with a body of name Ann.
        type("set tool_name Users", "set tool_description \"User API\"", "set too_url http://127.0.0.1:" + apiPort,
                "op addapi", "set api_name \"Create user\"", "set api_description \"Creates a user\"",
                "set api_url /v1/users", "set api_method POST", "set content_type application/json",
                "set api_in_var_name name 0", "set api_in_var_type string 0", "set api_in_var_desc \"user name\" 0",
                "set api_in_var_param_way body 0", "set api_out_var_name id 0", "set api_out_var_type string 0",
                "set api_out_var_desc \"user id\" 0", "click btnok", "focus apientryentity 0", "op testapi",
                "set request_body \"{\\\"name\\\":\\\"Ann\\\"}\"", "op test");
        FormView test = current();
        // The HTTP server answers with what it received, so the path and the body value can both
        // be matched in the shown result.
        assertTrue(test.shown().stream().anyMatch(s -> s.contains("\"path\":\"/v1/users\"") && s.contains("\"name\":\"Ann\"")));
        type("close", "set enable true 0", "op save");
        assertTrue(edit.shown().contains("success: 保存成功。"));
        JSONObject api = savedConfig().getJSONArray("apiList").getJSONObject(0);
        // The operationId is built from method and path: POST and /v1/users give POST_v1_users.
        assertEquals("POST_v1_users", api.getString("operationId"));
        // testStatus 0 follows the passed test here, while the MCP error case below ends with 1.
        // enable 1 follows the flag set on row 0 before the save.
        assertEquals("0", api.getString("testStatus"));
        assertEquals("1", api.getString("enable"));
        assertEquals("http://127.0.0.1:" + apiPort, savedConfig().getString("url"));
    }

    @Test
    void editingAPostApiKeepsItsContentType() {
        open("gai_tool_edit", "toolType", "restful_api");
        type("set tool_name Forms", "set tool_description Forms", "set too_url http://127.0.0.1:" + apiPort,
                "op addapi", "set api_name Submit", "set api_description Submit", "set api_url /v1/forms",
                "set api_method POST", "set content_type application/x-www-form-urlencoded",
                "set api_in_var_name name 0", "set api_in_var_type string 0", "set api_in_var_desc name 0",
                "set api_out_var_name id 0", "set api_out_var_type string 0", "set api_out_var_desc id 0",
                "click btnok", "focus apientryentity 0", "click editapi");
        // Reopening the row must show the content type chosen at creation, the form-urlencoded
        // one, and not a different value.
        assertEquals("gai_tool_add_api", current().getFormId());
        assertEquals("application/x-www-form-urlencoded", current().getModel().getValue("content_type"));
    }

    @Test
    void failingHttpAnswerMarksTheApiFailedAndKeepsItDisabled() {
        FormView edit = open("gai_tool_edit", "toolType", "restful_api");
        // The path /status/500 is expected to draw a failing answer, so the test fails and
        // enabling row 0 afterwards is refused with an error.
        type("set tool_name Broken", "set tool_description Broken", "set too_url http://127.0.0.1:" + apiPort,
                "op addapi", "set api_name Status", "set api_description Status", "set api_url /status/500",
                "set api_method GET", "set api_in_var_name q 0", "set api_in_var_type string 0", "set api_in_var_desc q 0",
                "set api_in_var_param_way query 0", "set api_out_var_name r 0", "set api_out_var_type string 0",
                "set api_out_var_desc r 0", "click btnok", "focus apientryentity 0", "op testapi", "op test", "close",
                "set enable true 0");
        assertTrue(edit.shown().contains("error: 启用失败，api测试不通过。"));
    }

    @Test
    void mcpToolListIsSyncedTestedAndViewed() {
        FormView edit = open("gai_tool_edit", "toolType", "mcp_tool");
        // noauth leaves the MCP call without credentials. The sync then fills one entry row per
        // tool the server lists, and the success message counts them.
        type("set tool_name Weather", "set tool_description \"Weather tools\"",
                "set mcp_url http://127.0.0.1:" + mcpPort + "/sse", "set auth_selector noauth", "op synctool");
        assertTrue(edit.shown().contains("success: 成功同步4个接口"));
        assertEquals("weather", edit.getModel().getValue("mcptool_name", 2));
        // Row 2 is the weather tool. Its test sends a city and an array of days, and the answer is
        // expected to name Shenzhen and day 2.
        type("focus mcptoolentryentity 2", "op testmcp",
                "set request_body \"{\\\"city\\\":\\\"Shenzhen\\\",\\\"days\\\":[1,2]}\"", "op test");
        assertTrue(current().shown().stream().anyMatch(s -> s.contains("Shenzhen, day 2: forecast for Shenzhen")));
        type("close", "set mcptool_enable true 2", "op save", "focus mcptoolentryentity 2", "op viewmcp");
        // The viewer shows days, the second input, as array<float>, while the stored schema keeps
        // the JSON type number for its items.
        assertEquals("array<float>", current().getModel().getValue("api_in_var_type", 1));
        JSONObject weather = savedConfig().getJSONArray("apiList").getJSONObject(2);
        assertEquals("0", weather.getString("testStatus"));
        assertEquals("number", weather.getJSONObject("inputParams").getJSONObject("days").getJSONObject("items").getString("type"));
    }

    @Test
    void mcpCallThatAnswersAnErrorFailsTheTest() {
        open("gai_tool_edit", "toolType", "mcp_tool");
        // Row 3 is the tool whose call answers an error. After the test form closes, the editor
        // row carries status 1, the failed value.
        type("set tool_name T", "set tool_description T", "set mcp_url http://127.0.0.1:" + mcpPort + "/sse",
                "op synctool", "focus mcptoolentryentity 3", "op testmcp", "op test", "close");
        FormView edit = current();
        assertEquals("1", String.valueOf(edit.getModel().getValue("mcptool_test_status", 3)));
    }

    /**
     * Adds one GET API at /v1/users with a query input q, then focuses it and runs its test with
     * the default body. The test form is left in front for the caller to check.
     */
    private static void addGetApi() {
        type("op addapi", "set api_name Users", "set api_description Users", "set api_url /v1/users", "set api_method GET",
                "set api_in_var_name q 0", "set api_in_var_type string 0", "set api_in_var_desc q 0",
                "set api_in_var_param_way query 0", "set api_out_var_name r 0", "set api_out_var_type string 0",
                "set api_out_var_desc r 0", "click btnok", "focus apientryentity 0", "op testapi", "op test");
    }

    @Test
    void accessTokenToolCallCarriesTheTokenOfTheHostTokenService() {
        open("gai_tool_edit", "toolType", "restful_api");
        // The token URL points at the same local server's /host/token path; the call is expected
        // to carry the token issued there.
        type("set tool_name Users", "set tool_description Users", "set too_url http://127.0.0.1:" + apiPort,
                "set auth_selector cosmic_access_token", "set cosmic_client_id app1", "set cosmic_client_secret s1",
                "set cosmic_username alice", "set cosmic_accountid acct", "set cosmic_token_url http://127.0.0.1:" + apiPort + "/host/token");
        addGetApi();
        // The authorization header should hold Bearer, then tk-, a run of hex digits and the
        // client id app1 at the end.
        assertTrue(current().shown().stream().anyMatch(s -> s.matches("(?s).*\"authorization\":\"Bearer tk-[0-9a-f]+-app1\".*")));
        type("close", "set enable true 0", "op save");
        assertEquals("alice", savedConfig().getJSONObject("cosmicAccessTokenConfig").getString("username"));
    }

    @Test
    void oauthToolWhoseTokenIsRefusedFailsItsTest() {
        open("gai_tool_edit", "toolType", "restful_api");
        // Here the token path /oauth/token is expected to refuse the client, so the test result
        // reports HTTP 401 from the token service.
        type("set tool_name Users", "set tool_description Users", "set too_url http://127.0.0.1:" + apiPort,
                "set auth_selector oauth", "set client_id app1", "set token_url http://127.0.0.1:" + apiPort + "/oauth/token");
        addGetApi();
        assertTrue(current().shown().stream().anyMatch(s -> s.contains("token service answered HTTP 401")));
    }

    @Test
    void internalMcpToolPicksOpenApisOfItsCloudAndShowsTheirParameters() {
        FormView edit = open("gai_tool_edit", "toolType", "internal_mcp");
        // The open API picker for cloud 4001 lists two rows. Selecting 4201 and 4202 adds one
        // editor row each, filled with the first parameter name and an operationId built from
        // method and path.
        type("set tool_name Platform", "set tool_description Platform", "set tool_cloud 4001", "op addopenapi");
        assertTrue(current().shown().stream().anyMatch(s -> s.contains("rows 2 of 2")));
        type("select 4201 4202");
        assertEquals("orgNumber", edit.getModel().getValue("mcp_api_var_0", 0));
        assertEquals("POST_v2_bos_org_save", edit.getModel().getValue("mcptool_operationid", 1));
        type("op save");
        // Row 1 saves openApiId 4202, the second pick, so the rows keep the order of the
        // selection.
        assertEquals(4202L, savedConfig().getJSONArray("apiList").getJSONObject(1).getLongValue("openApiId"));
    }

    @Test
    void customActionToolOfASeededAppIsSavedAndTested() {
        FormView edit = open("gai_tool_edit", "toolType", "cosmic_action");
        // The asserts below check that serviceapp 4101 is stored as appId bos and that the tool's
        // cloud becomes 4001. The save runs before the action test is opened from the toolbar.
        type("set tool_name Amount", "set tool_description Amount", "set serviceapp 4101",
                "set servicename kd.bos.standin.server.EchoGptAction", "set actionname find", "newrow inputtree",
                "set input_var_name billno 0", "set input_var_type string 0", "set input_var_desc bill 0", "op save",
                "item toolbarap baractiontest", "set input_entryentity_bigval_tag BX-001 0", "item toolbarap bartest");
        assertTrue(current().shown().stream().anyMatch(s -> s.contains("\"billno\":\"BX-001\"")));
        assertEquals("bos", savedConfig().getString("appId"));
        assertEquals(4001L, Store.get().loadAll("gai_tool").get(0).getDynamicObject("cloud").getPkValue());
    }

    @Test
    void customActionToolRefusedForItsMissingAppSavesOnceTheAppIsSet() {
        FormView edit = open("gai_tool_edit", "toolType", "cosmic_action");
        // Without serviceapp the save is refused with an error. Setting it and saving again on the
        // same form then succeeds.
        type("set tool_name Amount", "set tool_description Amount", "set servicename kd.bos.standin.server.EchoGptAction", "op save");
        assertTrue(edit.shown().contains("error: 应用不能为空"), edit.shown().toString());
        type("set serviceapp 4101", "op save");
        assertTrue(edit.shown().contains("success: 保存成功。"), edit.shown().toString());
        assertEquals("bos", savedConfig().getString("appId"));
    }
}
