/*
 * Runs an imported process in the debug tool twice. The first run stops at a breakpoint, shows the
 * variables captured so far, and is resumed to the end. The second run starts from the root node
 * and finishes without stopping. The number of stored chat messages shows how far each run got.
 */
package kd.ai.gai.plugin.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.service.ProcessService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

class ProcessDebugTest extends HostTest {

    @Test
    void debugRunStopsAtTheBreakpointShowsVariablesAndResumesToTheEnd() throws Exception {
        // The model server must be running because one node of the flow asks the model.
        startModelServer();
        ProcessService.importProcessWithResult(Files.readString(ProcessListTest.exportFile("order_status")), "cover", false, 100000L);
        long pk = Store.get().loadAll("gai_process").get(0).getLong("id");
        open("gai_home");
        FormView tool = open("gai_process_engine_tool", "id", pk);
        // The tool lists the flow's nodes by index, and node 3 is the one later used as the
        // breakpoint.
        assertTrue(tool.shown().stream().anyMatch(s -> s.contains("[3] tell user")));

        // Focusing node 3 before sending makes the run stop there, so "tell user" has not yet run
        // when the variables are read.
        type("set userinput \"status of SO-001\"", "tree treeviewap 3", "op sendmsg");
        ThreadPools.awaitIdle(10000);
        type("op refreshvar");
        assertTrue(tool.shown().contains("labelexecnode: text ask model"));
        List<String> vars = tool.getModel().getEntryEntity("varentryentity").stream()
                .map(r -> r.getString("nodename") + "|" + r.getString("varname") + "|" + r.getString("varvalue"))
                .collect(Collectors.toList());
        // The start node's orderNo is SO-000 even though the input mentions SO-001, and the
        // model's answer must contain both.
        assertTrue(vars.contains("start|orderNo|SO-000"));
        assertTrue(vars.stream().anyMatch(v -> v.startsWith("ask model|answer|") && v.contains("status of SO-001")
                && v.contains("order SO-000")));
        assertTrue(vars.stream().noneMatch(v -> v.startsWith("tell user|")));
        // No chat message exists yet because only the stopped node writes one.
        assertEquals(0, Store.get().loadAll("gai_chat_message").size());

        // Resuming runs the remaining node, which writes exactly one message carrying the model's
        // answer.
        type("op resumeexec");
        ThreadPools.awaitIdle(10000);
        type("op refreshvar");
        assertTrue(tool.shown().contains("labelexecnode: text end"));
        List<DynamicObject> messages = Store.get().loadAll("gai_chat_message");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("content").contains("status of SO-001"));

        // with the root node focused the run goes without a breakpoint
        type("tree treeviewap -1", "op sendmsg");
        // The debug label shows the process name as soon as the run starts, before any wait.
        assertTrue(tool.shown().contains("labeldebugnode: text Order status"));
        ThreadPools.awaitIdle(10000);
        // The run did not stop at a breakpoint, so its message is stored and the count reaches 2.
        assertEquals(2, Store.get().loadAll("gai_chat_message").size());
    }
}
