/*
 * Checks the basic info dialog. A private-range tool URL is refused with a tip, and the form stays
 * open. A public URL with one header row is returned to the opener as JSON with confirm ok, and
 * the form closes.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;

class GaiToolInfoPluginTest extends HostTest {

    @Test
    void basicInfoIsReturnedAndInternalAddressesAreRefused() {
        FormView info = open("gai_tool_info");
        type("set name 天气查询", "set description 查询城市天气", "set radiogroupfield restful_api",
                "set tool_url http://192.168.1.10", "click btnok");
        assertTrue(info.shown().contains("tip: 不支持访问内网IP段"));
        type("set tool_url https://203.0.113.5/api", "newrow entryentity", "set header_key Authorization 0",
                "set header_value \"Bearer x\" 0", "click btnok");
        // The returned value is the first shown line starting with return. If there is none, the
        // empty string makes the asserts fail with it as their message.
        String returned = info.shown().stream().filter(s -> s.startsWith("return ")).findFirst().orElse("");
        assertTrue(returned.contains("\"confirm\":\"ok\"") && returned.contains("\"tool_url\":\"https://203.0.113.5/api\""), returned);
        assertTrue(returned.contains("\"radiogroupfield\":\"restful_api\"") && returned.contains("Bearer x"), returned);
        assertEquals(true, info.isClosed());
    }
}
