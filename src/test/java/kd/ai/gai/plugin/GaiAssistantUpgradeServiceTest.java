/*
 * Checks that the assistant upgrade service adds a zh_CN localized row to t_gai_assistant_config_l
 * for an existing assistant config, and that it does so only once. The first run must succeed and
 * name the assistant's primary key in its log. The second run must report an empty updateIds list
 * and add no row. Both runs pass null for all four arguments.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.HostTest;

class GaiAssistantUpgradeServiceTest extends HostTest {

    @Test
    void addsZhCnRowsOnceAndThenHasNothingToDo() {
        DynamicObject assistant = row("gai_gpt_assistant_config", "name", "Sales", "introduce", "Answers sales questions");

        UpgradeResult first = new GaiAssistantUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);
        assertTrue(first.isSuccess());
        assertTrue(first.getLog().contains(String.valueOf(assistant.getPkValue())), first.getLog());
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("aidb"),
                "select FLOCALEID, FNAME, FOPENINGSPEECH from t_gai_assistant_config_l where FID = ?",
                new Object[]{assistant.getPkValue()})) {
            Row row = ds.next();
            assertEquals("zh_CN", row.getString(0));
            assertEquals("Sales", row.getString(1));
            // The localized row copies the name, and its opening speech is a single space.
            assertEquals(" ", row.getString(2));
        }

        UpgradeResult second = new GaiAssistantUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);
        // The count below is over the whole table, so the first run must have added exactly one
        // row and the second none.
        assertTrue(second.getLog().endsWith("updateIds:[]"), second.getLog());
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("aidb"), "select count(*) from t_gai_assistant_config_l")) {
            assertEquals(1L, ds.next().getLong(0));
        }
    }
}
