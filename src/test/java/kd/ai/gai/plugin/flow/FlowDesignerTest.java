/*
 * Exercises the process designer bill and its flow canvas control, ai_gai_gpt_flow, by sending the
 * canvas's custom events as commands. It reads back the flow, which the bill keeps as a Base64
 * JSON string in its flow field. Saving takes two steps: the toolbar save asks the canvas for its
 * graph through a logged saveFlow request, and the canvas's saveFlow reply decides whether the
 * process is stored. Showing a node opens a config page for its type. Validation comes back as
 * per-node status entries. Templates can be saved from a process or merged into the canvas.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

/** The flow designer (gai_process) driven through its canvas, ai_gai_gpt_flow. */
class FlowDesignerTest extends HostTest {

    /**
     * A newNode payload that adds LLM node 2 between start 0 and end 1, with transfer 3 into it
     * and transfer 4 out of it.
     */
    private static final String NEW_LLM = "{\"type\":4,\"id\":2,\"nodes\":[{\"id\":2,\"name\":\"LLM\",\"type\":\"4\","
            + "\"position\":{\"x\":1,\"y\":2},\"transferInList\":[3],\"transferOutList\":[4]}],"
            + "\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":4,\"fromNodeId\":2,\"toNodeId\":1}]}";
    /**
     * A saveFlow payload with only start 0 and end 1 and no actions or transfers. Its maxNodeId 4
     * reaches the highest id NEW_LLM uses.
     */
    private static final String EMPTY_CANVAS = "{\"actions\":[],\"transfers\":[],\"start\":{\"id\":0,\"type\":\"1\","
            + "\"name\":\"in\"},\"end\":{\"id\":1,\"type\":\"2\",\"name\":\"out\"},\"maxNodeId\":4}";

    /**
     * Decodes the flow of the last non-preset row the Store returns. orElseThrow fails the test if
     * only preset rows exist, as happens when no save went through.
     */
    private static Flow storedFlow(String entity) {
        List<DynamicObject> rows = Store.get().loadAll(entity);
        return JsonUtil.fromBase64String(rows.stream().filter(r -> !r.getBoolean("ispreset")).reduce((a, b) -> b).orElseThrow().getString("flow"));
    }

    @Test
    void designsValidatesDeletesAndSavesAFlow() {
        FormView designer = open("gai_process");
        type("set number P001", "set name Demo", "custom ai_gai_gpt_flow newNode " + NEW_LLM);
        // Adding a node opens its config page, here the one for LLM nodes.
        assertEquals("gai_flow_config_llm", current().getFormId());

        // The new LLM node has nothing filled in, so the save reports node 2 with status error
        // along with the overall validation error.
        type("custom ai_gai_gpt_flow editFlow {}", "item tbmain bar_save");
        List<String> log = designer.shown();
        assertTrue(log.stream().anyMatch(l -> l.contains("\"nodeId\":2,\"status\":\"error\"")), log.toString());
        assertTrue(log.contains("error: 存在节点的校验未通过。"), log.toString());
        // The later checks read this same list, so clearing it keeps the first save's messages
        // from satisfying them.
        log.clear();

        // Node 2 and its transfers are deleted, then a reply carrying errorCode 1 is sent. It is
        // refused as unconnected nodes, and nothing beyond the preset processes gets stored.
        type("custom ai_gai_gpt_flow delNode {\"nodeIds\":[2],\"transferIds\":[3,4]}", "item tbmain bar_save",
                "custom ai_gai_gpt_flow saveFlow {\"errorCodes\":[1]}");
        assertTrue(log.stream().anyMatch(l -> l.contains("\"key\":\"saveFlow\"")), log.toString());
        assertTrue(log.contains("error: 存在未连接的节点。"), log.toString());
        assertTrue(Store.get().loadAll("gai_process").stream().allMatch(p -> p.getBoolean("ispreset")));

        // A reply with a clean canvas stores the process, and the bill no longer counts as changed
        // afterwards.
        type("custom ai_gai_gpt_flow saveFlow " + EMPTY_CANVAS);
        assertTrue(log.contains("success: 保存成功。"), log.toString());
        Flow flow = storedFlow("gai_process");
        assertEquals(1, flow.getActions().size());
        assertTrue(flow.getActions().get(0) instanceof RecommendAction);
        assertTrue(designer.getModel().getDataChanged() == false);
    }

    @Test
    void aTransferRedrawnToOtherNodesLeavesTheListsOfItsOldNodes() {
        FormView designer = open("gai_process");
        type("custom ai_gai_gpt_flow newNode " + NEW_LLM,
                "custom ai_gai_gpt_flow newNode {\"type\":3,\"id\":4,\"transfers\":[{\"id\":4,\"fromNodeId\":0,\"toNodeId\":1}]}");
        Flow flow = JsonUtil.fromBase64String((String) designer.getModel().getValue("flow"));
        assertEquals(List.of(), flow.findNodeById(2).getTransferOutList());
        assertEquals(List.of(3, 4), flow.findNodeById(0).getTransferOutList());
    }

    @Test
    void recommendedQuestionsKeepTheQaReposPicked() {
        DynamicObject repo = row("gai_repo_info", "number", "QA1", "type", "qa");
        open("gai_process");
        // The QA repository is picked through the F7 field before saving. The stored recommend
        // action must keep its key in repoIdList.
        type("set number P001", "set name Demo", "set recommend_question_enable true", "f7 qa_repo", "select QA1",
                "item tbmain bar_save", "custom ai_gai_gpt_flow saveFlow " + EMPTY_CANVAS);
        RecommendAction recommend = (RecommendAction) storedFlow("gai_process").getActions().get(0);
        assertEquals(List.of(repo.getPkValue()), recommend.getRepoIdList());
    }

    @Test
    void deletingANodeMarksTheNodesThatReferToIt() {
        FormView designer = open("gai_process");
        // End node 1 gets an output that refers to node 2's gpt_output. Deleting node 2 must then
        // flag node 1 with an error naming the reference 2#gpt_output.
        type("custom ai_gai_gpt_flow newNode " + NEW_LLM, "custom ai_gai_gpt_flow editNode {\"id\":1,\"type\":2}", "newrow output",
                "set output_name answer 0", "set output_type String 0", "set output_reference LLM.gpt_output 0",
                "set output_reference_path 2.gpt_output 0", "custom ai_gai_gpt_flow delNode {\"nodeIds\":[2],\"transferIds\":[3,4]}");
        assertTrue(designer.shown().stream().anyMatch(l -> l.contains("\"nodeId\":1,\"status\":\"error\"")
                && l.contains("(2#gpt_output)对应的节点已被删除")), designer.shown().toString());
    }

    @Test
    void aNodeFixedThroughTheSourcePickerSavesAtOnce() {
        FormView designer = open("gai_process");
        // Template 1 and model gpt-4o are set, but input "text" has no source, so the first save
        // fails validation.
        type("set number P001", "set name Demo", "custom ai_gai_gpt_flow newNode " + NEW_LLM, "set currenttemplate 1",
                "set combofield_llm gpt-4o", "item toolbar_input input_newentry", "set input_name text 0", "set input_type String 0",
                "custom ai_gai_gpt_flow editFlow {}", "item tbmain bar_save");
        List<String> log = designer.shown();
        assertTrue(log.contains("error: 存在节点的校验未通过。"), log.toString());
        log.clear();

        // Picking the start node's user_input in the tree picker as the input's source lets the
        // next save pass node 2 and go on to the saveFlow request.
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":4}", "row input 0", "click input_reference",
                "row entryentity 0", "tree select_param_treeview root_system.user_input", "click btnok",
                "custom ai_gai_gpt_flow editFlow {}", "item tbmain bar_save");
        assertTrue(log.stream().anyMatch(l -> l.contains("\"nodeId\":2,\"status\":\"pass\"")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.contains("\"key\":\"saveFlow\"")), log.toString());
    }

    @Test
    void savesAsTemplateAndAppliesATemplateOnTheCanvas() {
        open("gai_process");
        // Saving as a template stores one template row and opens it in the template form.
        type("set number P001", "set name Demo", "item tbmain bar_save", "custom ai_gai_gpt_flow saveFlow " + EMPTY_CANVAS,
                "item tbmain bar_save_as_template");
        assertEquals(1, Store.get().loadAll("gai_process_template").size());
        assertEquals("gai_process_template", current().getFormId());
        Object savedAs = Store.get().loadAll("gai_process_template").get(0).getPkValue();

        // Both forms are closed, then the template list applies the saved template, which must
        // create a new process with a number from the code rule.
        type("close", "close", "list gai_process_template", "select " + savedAs, "item toolbarap usetemplate");
        assertEquals(3, Store.get().loadAll("gai_process").size(), "a new process made from the template, beside the preset one");
        assertEquals("PR000001", Store.get().loadAll("gai_process").get(1).getString("number"), "numbered by the code rule");
        assertEquals("gai_process", current().getFormId());

        // A second template is built by hand: LLM node 2 named Summarise, stored Base64-encoded
        // and enabled.
        Flow templateFlow = new Flow();
        templateFlow.initNewFlow();
        Node llm = new Node();
        llm.setId(2);
        llm.setName("Summarise");
        llm.setType("4");
        templateFlow.appendNewNodesInFlowDesignMode(List.of(llm));
        DynamicObject template = row("gai_process_template", "number", "T1", "enable", "1", "flow", JsonUtil.toBase64String(templateFlow));

        FormView designer = open("gai_process");
        // The init event must answer with the template list, and that list must include T1.
        type("custom ai_gai_gpt_flow init {}");
        List<String> log = designer.shown();
        assertTrue(log.stream().anyMatch(l -> l.contains("getFlowTemplateList") && l.contains("T1")), log.toString());
        type("custom ai_gai_gpt_flow loadFlowTemplate {\"id\":" + template.getPkValue() + "}");
        assertTrue(log.stream().anyMatch(l -> l.contains("\"key\":\"loadFlowTemplate\"") && l.contains("Summarise")), log.toString());
        // Loading merges the template into the canvas's flow, which is read back from the flow
        // field.
        Flow merged = JsonUtil.fromBase64String(designer.getModel().getValue("flow").toString());
        Action added = merged.getActions().get(0);
        assertTrue(added instanceof LLMAction);
        assertEquals("deepseek-r1", ((LLMAction) added).getLlm(), "the template's model becomes a model configured here");
        assertTrue(added.getId() > 2, "template ids move past the canvas's ids");
    }

    @Test
    void aTemplateWithStartParametersLoadsOnceTheMergeIsConfirmed() {
        // The template's start node has input city, and the new canvas's start node has input
        // topic. After the merge is confirmed with "answer yes", the loadFlowTemplate reply is
        // expected.
        String startInput = "custom ai_gai_gpt_flow editNode {\"id\":0,\"type\":1}";
        open("gai_process");
        type("set number P001", "set name Demo", startInput, "item toolbar_input input_newentry", "set input_name city 0",
                "set input_type String 0", "custom ai_gai_gpt_flow editFlow {}", "item tbmain bar_save",
                "custom ai_gai_gpt_flow saveFlow " + EMPTY_CANVAS, "item tbmain bar_save_as_template", "close", "close");
        Object template = Store.get().loadAll("gai_process_template").get(0).getPkValue();

        FormView designer = open("gai_process");
        type(startInput, "item toolbar_input input_newentry", "set input_name topic 0", "set input_type String 0",
                "custom ai_gai_gpt_flow editFlow {}", "custom ai_gai_gpt_flow loadFlowTemplate {\"id\":" + template + "}", "answer yes");
        assertTrue(designer.shown().stream().anyMatch(l -> l.contains("\"key\":\"loadFlowTemplate\"")), designer.shown().toString());
    }

    @Test
    void aReopenedProcessIsUnchangedSoItEnablesAndSavesAsTemplate() {
        open("gai_process");
        type("set number P001", "set name Demo", "item tbmain bar_save", "custom ai_gai_gpt_flow saveFlow " + EMPTY_CANVAS, "close");
        // Reopens the process under the key the Store gives number P001. An empty editFlow on this
        // unchanged flow must not block enable or saving as a template.
        FormView designer = openBill("gai_process", Store.get().keyOf("gai_process", "P001"));
        type("custom ai_gai_gpt_flow editFlow {}", "op enable", "item tbmain bar_save_as_template");
        assertTrue(designer.shown().contains("op enable: success"), designer.shown().toString());
        assertEquals(1, Store.get().loadAll("gai_process_template").size());
    }

    @Test
    void aCopiedLegacyProcessHasItsOwnOperationsUntilClosedUnsaved() {
        // A legacy PROPERTY-mode flow whose Java plugin node 2 points at operation OP1.
        DynamicObject operation = row("gai_operation", "number", "OP1");
        Flow flow = new Flow();
        flow.initNewFlow();
        flow.setParamMode("PROPERTY");
        JavaPluginAction node = new JavaPluginAction();
        node.setId(2);
        node.setType("5");
        node.setActionId((Long) operation.getPkValue());
        flow.getActions().add(node);
        DynamicObject process = row("gai_process", "number", "P001", "flow", JsonUtil.toBase64String(flow));

        FormView designer = openBill("gai_process", process.getPkValue());
        // Copying clones the referenced operation, so the copy's node points at a new operation
        // id. Closing the unsaved copy removes that clone again, leaving one.
        type("op copy");
        assertEquals(2, Store.get().loadAll("gai_operation").size());
        long cloneId = ((JavaPluginAction) JsonUtil.fromBase64String(designer.getModel().getValue("flow").toString()).getActions().get(0)).getActionId();
        assertTrue(cloneId != (Long) operation.getPkValue());
        type("close");
        assertEquals(1, Store.get().loadAll("gai_operation").size());
    }

    @Test
    void showingAnotherNodeReleasesThePageOfTheLastOne() {
        FormView designer = open("gai_process");
        // The LLM page is kept before the start node is shown. Afterwards it must be closed, and
        // the designer must no longer find it by page id.
        type("custom ai_gai_gpt_flow newNode " + NEW_LLM);
        FormView llm = current();
        type("custom ai_gai_gpt_flow editNode {\"id\":0,\"type\":1}");
        assertEquals("gai_flow_config_start", current().getFormId());
        assertTrue(llm.isClosed() && designer.getView(llm.getPageId()) == null);
    }
}
