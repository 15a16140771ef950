/*
 * Drives the tool list form through typed commands and reads the Store back to see what each list
 * action saved. The tests cover four cases. Enabling a tool needs at least one enabled API in its
 * stored config, and disabling turns the stored flag back off. Deleting from a card removes the
 * row only after a yes to the confirm. A new tool starts from the type guide, and card mode
 * filters rows by the tool type radios.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class GaiToolBillListPluginTest extends HostTest {

    /**
     * Saves a disabled restful_api tool whose config holds one API, using the number as the name
     * too. apiEnable sets that API's own enable flag, so "1" gives a tool that can be enabled and
     * "0" one that cannot.
     */
    private static DynamicObject tool(String number, String apiEnable) {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", number);
        tool.set("name", number);
        tool.set("tool_type", "restful_api");
        tool.set("source", "customize");
        tool.set("enable", "0");
        tool.set("config_tag", "{\"url\":\"https://api.example.com\",\"apiList\":[{\"operationId\":\"GET_x\",\"enable\":\"" + apiEnable + "\"}]}");
        Store.get().save(tool);
        return tool;
    }

    @Test
    void enableNeedsAnEnabledApiAndDisableTurnsTheToolOff() {
        DynamicObject ready = tool("T1", "1");
        tool("T2", "0");
        // T2's only API is off, so the enable op is expected to report an error naming T2 instead
        // of changing its flag.
        type("list gai_tool", "select T2", "op enable");
        FormView list = current();
        assertTrue(list.shown().contains("error: T2启用失败，工具下无启用接口。"));
        type("select T1", "op enable");
        assertEquals("1", Store.get().load("gai_tool", ready.getPkValue()).getString("enable"));
        type("select T1", "op disableop");
        assertEquals("0", Store.get().load("gai_tool", ready.getPkValue()).getString("enable"));
        assertTrue(list.shown().contains("success: 禁用成功。"));
    }

    @Test
    void deletingFromTheCardRemovesTheToolAfterTheConfirm() {
        DynamicObject gone = tool("T3", "1");
        type("list gai_tool", "select T3", "click lbl_dd_delete", "answer yes");
        assertTrue(current().shown().contains("success: 删除成功。"));
        assertNull(Store.get().load("gai_tool", gone.getPkValue()));
    }

    @Test
    void newToolStartsFromTheTypeGuide() {
        type("list gai_tool", "op addtool", "click btn_restful");
        assertEquals("gai_tool_edit", current().getFormShowParameter().getFormId());
        assertEquals("RESTful API", current().getModel().getValue("tool_type"));
    }

    @Test
    void cardModeFiltersByTheToolTypeRadios() {
        tool("T4", "1");
        DynamicObject mcp = tool("T5", "1");
        mcp.set("tool_type", "mcp_tool");
        Store.get().save(mcp);
        type("list gai_tool", "view cardview");
        FormView cards = current();
        assertEquals("gai_list_tool", cards.getFormId());
        // Clearing the shown lines first means the later match can only come from the radio click,
        // not from the initial card load.
        cards.shown().clear();
        type("click radio_btn_restful_api");
        // Of T4 (restful_api) and T5 (switched to mcp_tool before the view opened), only T4 should
        // remain, giving one row of one.
        assertTrue(cards.shown().stream().anyMatch(s -> s.startsWith("billlistap: rows 1 of 1") && s.contains("T4")), cards.shown().toString());
    }
}
