/*
 * Drives the gai_ms_test console: it types a cloud, app, service, method and parameter, clicks bt,
 * and expects the result field to hold a map whose status is "1".
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;

class GaiMsTestPluginTest extends HostTest {

    @Test
    void callsAnyServiceWithTheTypedParameter() {
        FormView console = open("gai_ms_test");
        type("set cloudid bos", "set appid gai", "set servicename IGPTService", "set methodname getObject",
                "set params_tag kd.ai.gai.plugin.GaiMsTestPlugin", "click bt");
        Object result = console.getModel().getValue("result");
        // The status is compared through String.valueOf, so a numeric 1 or a string "1" both pass.
        assertEquals("1", String.valueOf(((Map<?, ?>) result).get("status")), String.valueOf(result));
    }
}
