/*
 * Runs a custom action tool through its test form. The tool config names AmountAction as the
 * service, so the typed input and the configured region reach invokeAction. The test then checks
 * that the answer is shown and that the stored tool's test_status turns from 0 to 1.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class GaiToolCosmicActionTestFormPluginTest extends HostTest {

    /** A custom action of an app: answers the amount of the bill it is given. */
    public static class AmountAction implements IGPTAction {
        /**
         * Joins action, billno and region, so find, BX-001 and east give find:BX-001@east, which
         * proves each part arrived where expected.
         */
        @Override
        public Map<String, String> invokeAction(String action, Map<String, String> params) {
            Map<String, String> answer = new HashMap<>();
            answer.put("amount", action + ":" + params.get("billno") + "@" + params.get("region"));
            return answer;
        }
    }

    @Test
    void customActionRunsWithTheTypedInputsAndMarksTheToolTested() {
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "act-1");
        tool.set("name", "Amount");
        tool.set("tool_type", "cosmic_action");
        tool.set("test_status", "0");
        Store.get().save(tool);
        // serviceName is the class name, which lets the test form reach AmountAction. toolId ties
        // the run back to the saved tool whose status gets updated. configParams supplies region
        // apart from the typed inputs.
        String config = "{\"toolId\":" + tool.getPkValue() + ",\"serviceName\":\"" + AmountAction.class.getName()
                + "\",\"action\":\"find\",\"inputParams\":[{\"paramName\":\"billno\"}],\"outputParams\":[{\"paramName\":\"amount\"}],"
                + "\"configParams\":[{\"configName\":\"region\",\"configValue\":\"east\"}]}";
        FormView test = open("gai_tool_action_test", "config", config);
        type("set input_entryentity_bigval_tag BX-001 0", "item toolbarap bartest");
        assertTrue(test.shown().stream().anyMatch(s -> s.contains("\"amount\":\"find:BX-001@east\"")));
        assertEquals("1", Store.get().load("gai_tool", tool.getPkValue()).getString("test_status"));
    }
}
