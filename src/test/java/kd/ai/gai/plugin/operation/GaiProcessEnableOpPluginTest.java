/*
 * Checks that the list toolbar's enable and disable actions set and then clear a process's publish
 * flag in Store.
 */
package kd.ai.gai.plugin.operation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class GaiProcessEnableOpPluginTest extends HostTest {

    @Test
    void publishFollowsEnable() {
        // The process starts disabled, so the first action must switch the flag on.
        DynamicObject process = row("gai_process", "number", "P001", "enable", "0");

        // From the process list: the designer refuses both while its flow is not saved.
        type("list gai_process", "select " + process.getPkValue(), "item toolbarap enable");
        // The row is reloaded from Store, so the flag checked is the persisted value and not the
        // list's copy.
        assertTrue(Store.get().load("gai_process", process.getPkValue()).getBoolean("publish"));
        type("item toolbarap disable");
        assertFalse(Store.get().load("gai_process", process.getPkValue()).getBoolean("publish"));
    }
}
