/*
 * Exercises the process list's import, export, upgrade, rollback and delete actions against a
 * shared export-file helper. The helper is also used by the debug test. The main test runs its
 * steps in sequence, each building on the stored state the previous step left. Import outcomes are
 * read from the list's messages, and flows are checked by decoding the stored Base64 flow.
 */
package kd.ai.gai.plugin.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class ProcessListTest extends HostTest {

    /** An export file holding the legacy test flow under the given number. */
    static Path exportFile(String number) throws Exception {
        String flow;
        // The bundled JSON flow is parsed into a Flow and re-encoded to Base64, because the export
        // format stores the flow in that encoded form.
        try (InputStream in = ProcessListTest.class.getResourceAsStream("/process/order_flow.json")) {
            flow = JsonUtil.toBase64String(JsonUtil.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), Flow.class));
        }
        // One element in the array makes one process, carrying the given number, a fixed name and
        // the encoded flow.
        JSONArray export = JSON.parseArray("[{}]");
        export.getJSONObject(0).fluentPut("number", number).fluentPut("name", "Order status").fluentPut("flow", flow);
        // Each call writes a new temporary file, so two calls give two distinct uploads.
        Path file = Files.createTempFile("process", ".json");
        Files.writeString(file, export.toJSONString());
        return file;
    }

    @Test
    void importExportUpgradeRollBackAndDelete() throws Exception {
        Path file = exportFile("order_status");
        type("list gai_process", "item toolbarap importprocess", "upload file_upload " + file, "click btnok");
        FormView list = current();
        assertTrue(list.shown().contains("success: 成功导入1条，忽略0条"));
        // an increment import, the dialog's default, skips the number that is taken
        type("item toolbarap importprocess", "upload file_upload " + file, "click btnok");
        assertTrue(list.shown().contains("tip: 成功导入0条，忽略1条"));
        DynamicObject row = Store.get().loadAll("gai_process").get(0);
        String legacy = row.getString("flow");
        // After import, the id inside the stored flow equals the process row's own id.
        assertEquals(row.getLong("id"), JsonUtil.fromBase64String(legacy).getId());

        type("select order_status", "item toolbarap exportprocess");
        // The export answers by opening a temp-file URL; the first 9 characters, "open url ", are
        // dropped to get the cache key.
        String url = list.shown().stream().filter(s -> s.startsWith("open url ")).findFirst().orElseThrow().substring(9);
        String exported = IOUtils.toString(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), StandardCharsets.UTF_8);
        // Exporting returns the stored flow unchanged.
        assertEquals(legacy, JSON.parseArray(exported).getJSONObject(0).getString("flow"));

        // Upgrading switches the flow to VARIABLE parameters. It repoints action 2's question at
        // the system user input. It keeps the pre-upgrade flow in a backup row.
        type("item tbmain update");
        Flow upgraded = JsonUtil.fromBase64String(Store.get().loadAll("gai_process").get(0).getString("flow"));
        assertEquals("VARIABLE", upgraded.getParamMode());
        Action llm = upgraded.findActionById(2);
        ParamDefinition question = llm.getParamByName(llm.getInputParamGroup(), "question").orElseThrow();
        assertEquals("0.system.user_input", question.getReferencePath().getFullPath());
        assertEquals(legacy, Store.get().loadAll("gai_process_backup").get(0).getString("flow_tag"));
        // A second upgrade is refused with a tip because the flow is already in the new form.
        type("item tbmain update");
        assertTrue(list.shown().contains("tip: 已是新版任务流， 无需升级"));

        // Rolling back restores the legacy flow, and the backup rows are kept afterwards.
        type("item tbmain rollback");
        assertEquals(legacy, Store.get().loadAll("gai_process").get(0).getString("flow"));
        assertNotEquals(0, Store.get().loadAll("gai_process_backup").size());

        // Deleting leaves only preset processes and removes every backup row with them.
        type("op delete");
        assertTrue(Store.get().loadAll("gai_process").stream().allMatch(p -> p.getBoolean("ispreset")));
        assertEquals(List.of(), Store.get().loadAll("gai_process_backup"));
    }

    @Test
    void oneImportOfSeveralFilesCountsThemAll() throws Exception {
        // Two files uploaded in one import are counted together, giving 2 imported and 0 skipped.
        type("list gai_process", "item toolbarap importprocess", "upload file_upload " + exportFile("a"),
                "upload file_upload " + exportFile("b"), "click btnok");
        assertTrue(current().shown().contains("success: 成功导入2条，忽略0条"));
    }
}
