/*
 * End-to-end tests of FlowRunner and the flow's runtime. Processes are read from JSON resources
 * under /process, changed as a test needs, and saved as gai_process rows holding the flow in
 * Base64. They are then run by key through FlowRunner.runProcess, through the chat handler, or
 * through the debugger and conversation forms driven by typed commands. Local servers answer
 * model, tool, OCR and repo calls, and ThreadPools.awaitIdle waits for the background work each
 * step starts. Runs that pause for an ask-user node, a breakpoint or a forwarded form action go on
 * through FlowRunner.answer or a client message keyed by the chat session id.
 */
package kd.ai.gai.flow.flow.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.standin.server.ToolApiServer;
import kd.bos.threads.ThreadPools;

class FlowRunnerTest extends HostTest {

    private static long storeProcess() throws Exception {
        return storeProcess("ask_flow", flow -> { });
    }

    /**
     * The change runs on the parsed flow before it is encoded, so a test can point actions at rows
     * it created just before. The process number is the resource name, which runs started from the
     * chat look up.
     */
    private static long storeProcess(String name, Consumer<kd.ai.gai.core.engine.flow.Flow> change) throws Exception {
        String json;
        try (InputStream in = FlowRunnerTest.class.getResourceAsStream("/process/" + name + ".json")) {
            json = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        kd.ai.gai.core.engine.flow.Flow flow = JsonUtil.fromJson(json, kd.ai.gai.core.engine.flow.Flow.class);
        change.accept(flow);
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("gai_process");
        process.set("number", name);
        // The flow is kept as Base64 JSON in the "flow" field.
        process.set("flow", JsonUtil.toBase64String(flow));
        Store.get().save(process);
        // The saved row's primary key is what runProcess takes to load and run this process.
        return (Long) process.getPkValue();
    }

    /**
     * The node-types flow with its tool (a RESTful API on the tool stand-in at the given path) and
     * its knowledge base (of the knowledge app) stored, changed as given before it is stored.
     */
    private static long storeNodeTypesProcess(String toolPath, Consumer<kd.ai.gai.core.engine.flow.Flow> change) throws Exception {
        startModelServer();
        Settings.set("toolapi.port", "0");
        // The setting of port 0 lets the server bind a free port; start returns the port bound,
        // which goes into the tool's URL.
        int port = ToolApiServer.start();
        DynamicObject tool = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        tool.set("number", "weather");
        tool.set("tool_type", "restful_api");
        // The tool gets a base URL, a fixed X-Team header and one GET operation, "forecast", at
        // toolPath with a string city input. The test that passes "/status/500" expects the tool
        // node to fail.
        tool.set("config_tag", "{\"url\":\"http://127.0.0.1:" + port + "\",\"headerList\":[{\"key\":\"X-Team\",\"value\":\"blue\"}],\"apiList\":[{\"operationId\":\"forecast\","
                + "\"method\":\"get\",\"location\":\"" + toolPath + "\",\"inputParams\":{\"city\":{\"type\":\"string\"}}}]}");
        Store.get().save(tool);
        DynamicObject knowledge = BusinessDataServiceHelper.newDynamicObject("aikm_knl_manager");
        knowledge.set("number", "travel");
        // Three passages separated by blank lines; the retrieval node is expected to return the
        // Paris one but not the one about trains.
        knowledge.set("content", "Paris is sunny in June.\n\nBerlin is rainy in June.\n\nTrains run late.");
        Store.get().save(knowledge);
        // Actions 8 and 9 of the node-types flow are pointed at the tool and knowledge rows just
        // saved, before the test's own change runs.
        return storeProcess("node_types_flow", flow -> {
            ((ToolAction) flow.findActionById(8)).setToolId((Long) tool.getPkValue());
            ((RepoAction) flow.findActionById(9)).setUniversalIdList(List.of(String.valueOf(knowledge.getPkValue())));
            change.accept(flow);
        });
    }

    private static Map<String, Object> run(long pk) throws Exception {
        // Every run gets the same question and two inputs: a JSON array of words for the loop, and
        // the city. The run is awaited for at most 20 seconds.
        return FlowRunner.runProcess(Context.create4API(), pk, "Paris weather in June",
                Map.of("words", "[\"a\",\"b\",\"stop\",\"c\"]", "city", "Paris")).get(20, TimeUnit.SECONDS);
    }

    private static String failure(long pk) {
        // A failing run completes its future exceptionally. get wraps the failure in
        // ExecutionException, and the cause's message names the failing node.
        return assertThrows(ExecutionException.class, () -> run(pk)).getCause().getMessage();
    }

    @Test
    void aFlowOfLoopBatchCodeToolRetrievalAndAnswerNodesHandsBackItsEndValues() throws Exception {
        Map<String, Object> end = run(storeNodeTypesProcess("/forecast", flow -> { }));
        // The loop tags each word in angle brackets and stops after "stop", so "c" never appears.
        // The batch then wraps each tag in square brackets.
        assertEquals(List.of("<a>", "<b>", "<stop>"), end.get("tags"));
        assertEquals(List.of("[<a>]", "[<b>]", "[<stop>]"), end.get("wrapped"));
        assertEquals("/forecast", end.get("path"));
        // The tool server echoes the request path and headers, with header names in lower case, so
        // the configured X-Team header reads as "x-team".
        assertEquals("blue", ((Map<?, ?>) end.get("headers")).get("x-team"));
        String answer = end.get("answer").toString();
        assertTrue(answer.contains("Paris weather in June") && answer.contains("Paris is sunny in June."), answer);
        // The trains passage is absent, so retrieval hands on matching passages rather than the
        // whole text.
        assertFalse(answer.contains("Trains run late"), answer);
    }

    @Test
    void aNodeTheStartDoesNotReachGetsNoProgramAndTheOthersComeInWalkOrder() throws Exception {
        kd.ai.gai.core.engine.flow.Flow model;
        try (InputStream in = FlowRunnerTest.class.getResourceAsStream("/process/ask_flow.json")) {
            model = JsonUtil.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), kd.ai.gai.core.engine.flow.Flow.class);
        }
        // The actions are reversed and an unlinked code node 9 is added, to show that program
        // order follows the walk from Start rather than the order of the list.
        java.util.Collections.reverse(model.getActions());
        CodeAction stray = new CodeAction();
        stray.setId(9);
        stray.setName("stray");
        model.getActions().add(stray);
        Flow flow = Flow.build(model);
        assertEquals(null, flow.program(9));
        // Programs come in walk order 0, 2, 3, 4, 5 with End 1 last, and the unreachable node 9
        // gets none.
        assertEquals(List.of(0, 2, 3, 4, 5, 1), flow.getMicroPrograms().stream().map(MicroProgram::getNodeId).toList());
    }

    @Test
    void runnerRulesBatchLimitsAndCodeOrToolFailuresStopTheRunNamingTheNode() throws Exception {
        // a batch node takes no more items than its batch limit
        Map<String, Object> end = run(storeNodeTypesProcess("/forecast", flow -> ((ParallelAction) flow.findActionById(6)).setBatchLimit(2)));
        assertEquals(List.of("[<a>]", "[<b>]"), end.get("wrapped"));
        // a loop over no array runs until its break-loop node ends it
        end = run(storeNodeTypesProcess("/forecast", flow -> {
            // With its array group cleared, the loop has nothing to iterate. Code node 4 returns
            // "<stop>" at once, so the break-loop node ends the loop after one round.
            flow.findActionById(2).clearGroupParams("LOOP_ARR_GROUP");
            ((CodeAction) flow.findActionById(4)).setCode("return {\"tag\": \"<stop>\"}");
        }));
        assertEquals(List.of("<stop>"), end.get("tags"));

        // A code node stops the run on a syntax error or on a result that is not a JSON object,
        // and each message starts with the node id.
        assertTrue(failure(storeNodeTypesProcess("/forecast", flow -> ((CodeAction) flow.findActionById(4)).setCode("return {")))
                .startsWith("node 4: code compile error"));
        assertTrue(failure(storeNodeTypesProcess("/forecast", flow -> ((CodeAction) flow.findActionById(4)).setCode("return 1")))
                .startsWith("node 4: code result 1 is not a JSON object"));
        // A 500 reply from the tool server fails node 8, and the message names the tool's number.
        assertTrue(failure(storeNodeTypesProcess("/status/500", flow -> { })).startsWith("node 8: tool weather failed"));
    }

    @Test
    void aToolNodeSendsNoArgumentForAnInputWithoutValue() throws Exception {
        Map<String, Object> end = run(storeNodeTypesProcess("/forecast", flow -> {
            // The city input becomes a constant with no value, and End exposes the tool's "body"
            // output. The echoed query is then empty: no city argument is sent at all.
            flow.findActionById(8).getParamByName("INPUT_GROUP", "city").orElseThrow().setSource(ParamSource.CONSTANT);
            flow.getEnd().addParam("OUTPUT_GROUP", JSON.parseObject("{\"name\":\"body\",\"type\":\"OBJECT\",\"source\":\"REFERENCE\","
                    + "\"referencePath\":{\"nodeId\":\"8\",\"outputParamName\":\"body\"}}", ParamDefinition.class));
        }));
        assertEquals(Map.of(), ((Map<?, ?>) end.get("body")).get("query"));
    }

    @Test
    void aToolNodeOnAnInternalMcpToolCallsItsOpenApiThroughTheHostGateway() throws Exception {
        Map<String, Object> end = run(storeNodeTypesProcess("/forecast", flow -> {
            // The gateway address is set to the same local server, so the echo shows the path that
            // operation 4201 resolves to and the bearer token the gateway adds.
            Settings.set("openapi.url", "http://127.0.0.1:" + Settings.get("toolapi.port"));
            ((ToolAction) flow.findActionById(8)).setToolType("internal_mcp");
            ((ToolAction) flow.findActionById(8)).setOperationId("4201");
        }));
        assertEquals("/v2/bos/user/list", end.get("path"));
        assertTrue(((Map<?, ?>) end.get("headers")).get("authorization").toString().startsWith("Bearer tk-"), end.toString());
    }

    @Test
    void anOperateNodeFedAFieldOfEachFoundRowOperatesOnEveryRow() throws Exception {
        // Two orgs with status A are saved; the audit flow finds them, and its operate node runs
        // on each row found.
        for (String number : List.of("O1", "O2")) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("number", number);
            org.set("status", "A");
            Store.get().save(org);
        }
        List<?> audited = (List<?>) run(storeProcess("audit_flow", flow -> { })).get("audited");
        List<DynamicObject> orgs = Store.get().loadAll("bos_org");
        // Ids are compared as sorted text, so row order plays no part.
        assertEquals(orgs.stream().map(o -> String.valueOf(o.getPkValue())).sorted().toList(), audited.stream().map(String::valueOf).sorted().toList());
        // After the run, every org has status C.
        assertTrue(orgs.stream().allMatch(o -> "C".equals(o.getString("status"))));
    }

    /**
     * Sends one message as a process skill through the chat handler, waits for background work,
     * then lists this session's stored messages as "type:content".
     */
    private static List<String> chat(Context context, long skillId, String input) {
        ChatMessage message = new ChatMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setSkillType(Skill.Type.PROCESS);
        message.setSkillId(skillId);
        message.setUserInput(input);
        HandlerFactory.runHandler(context, message);
        // Without this wait, the assistant's messages might not be stored yet.
        ThreadPools.awaitIdle(10000);
        return Store.get().loadAll("gai_chat_message").stream()
                .filter(r -> context.getChatSessionId().equals(r.getString("chatsessionid")))
                .map(r -> r.getString("messagetype") + ":" + r.getString("content")).collect(Collectors.toList());
    }

    @Test
    void askUserWaitsForTheNextMessageAndConditionsPickTheBranch() throws Exception {
        long pk = storeProcess();
        Context big = Context.create4API();
        // The ask-user node stores its question and leaves the run waiting on this session.
        assertEquals(List.of("USER:order", "ASSISTANT:How many items?"), chat(big, pk, "order"));
        assertTrue(FlowRunner.isWaitingForUser(big.getChatSessionId()));
        // The next message in the same session answers the question instead of starting a new run.
        // The answer 25 takes the large-order branch, and once the run ends the session no longer
        // waits.
        assertEquals(List.of("USER:order", "ASSISTANT:How many items?", "USER:25", "ASSISTANT:25", "ASSISTANT:a large order"),
                chat(big, pk, "25"));
        assertFalse(FlowRunner.isWaitingForUser(big.getChatSessionId()));

        Context small = Context.create4API();
        chat(small, pk, "order");
        List<String> messages = chat(small, pk, "3");
        // A second session runs apart from the first; the answer 3 takes the small-order branch.
        assertEquals("ASSISTANT:a small order", messages.get(messages.size() - 1));
    }

    @Test
    void anAskUserNodeInsideALoopAsksOnceAnItemAndTheLoopCollectsTheAnswers() throws Exception {
        Context context = Context.create4API();
        // Started with no params, the loop asks once for each item, and each question's text is
        // the item itself.
        CompletableFuture<Map<String, Object>> result = FlowRunner.runProcess(context, storeProcess("loop_flow", flow -> { }), "order", null);
        ThreadPools.awaitIdle(10000);
        // answer returns true when a run of this session was waiting; each answer lets the loop go
        // on to its next item.
        assertTrue(FlowRunner.answer(context.getChatSessionId(), "3 kilos"));
        ThreadPools.awaitIdle(10000);
        assertTrue(FlowRunner.answer(context.getChatSessionId(), "1 kilo"));
        assertEquals(List.of("3 kilos", "1 kilo"), result.get(10, TimeUnit.SECONDS).get("answers"));
        // The stored messages alternate between each item's question and its answer.
        assertEquals(List.of("apples", "3 kilos", "pears", "1 kilo"),
                Store.get().loadAll("gai_chat_message").stream().map(r -> r.getString("content")).collect(Collectors.toList()));
    }

    private static List<String> debugVars(FormView debugger) {
        // refreshvar reloads the variable grid, whose rows are joined here as node|variable|value.
        debugger.invokeOperation("refreshvar");
        return debugger.getModel().getEntryEntity("varentryentity").stream()
                .map(r -> r.getString("nodename") + "|" + r.getString("varname") + "|" + r.getString("varvalue")).collect(Collectors.toList());
    }

    @Test
    void aBreakpointInsideALoopStopsItsRoundThereAndTheRunGoesOnFromThere() throws Exception {
        long pk = storeProcess("loop_flow", flow -> { });
        open("gai_home");
        FormView debugger = open("gai_process_engine_tool", "id", pk);
        // The commands set the user input, click node 3 in the flow tree and send the message.
        type("set userinput order", "tree treeviewap 3", "op sendmsg");
        ThreadPools.awaitIdle(10000);
        assertTrue(debugVars(debugger).contains("loop|items_item|apples"));
        // Halted at the breakpoint, the ask node has not yet stored its question.
        assertTrue(Store.get().loadAll("gai_chat_message").isEmpty(), "stopped before the question");
        // The session id is cut from Start's chat-session variable; 28 is the length of the prefix
        // "start|system.chat_sessionid|".
        String session = debugVars(debugger).stream().filter(v -> v.startsWith("start|system.chat_sessionid|")).findFirst().orElseThrow().substring(28);
        // Node 3 is clicked again, and nextbreakpoint lets the run go on to its next halt.
        type("tree treeviewap 3", "op nextbreakpoint");
        ThreadPools.awaitIdle(10000);
        assertTrue(FlowRunner.answer(session, "3 kilos"));
        ThreadPools.awaitIdle(10000);
        assertTrue(debugVars(debugger).contains("loop|items_item|pears"), "stopped again in the next round");
        // resumeexec runs on without halting, so the last answer lets the loop finish and End
        // shows both answers.
        type("op resumeexec");
        ThreadPools.awaitIdle(10000);
        assertTrue(FlowRunner.answer(session, "1 kilo"));
        ThreadPools.awaitIdle(10000);
        assertTrue(debugVars(debugger).contains("end|answers|[\"3 kilos\",\"1 kilo\"]"));
    }

    @Test
    void aLoopTheDebuggerConvertsToABatchIsSavedAndRunsAsABatchOverTheSameArray() throws Exception {
        long pk = storeProcess("loop_flow", flow -> { });
        open("gai_home");
        FormView debugger = open("gai_process_engine_tool", "id", pk);
        // On the metadata tab, the loop2parallel operation is saved; the diagram dump then shows
        // node 2 as Parallel.
        type("tab tabapmetadata tab_md_dumpfflow", "set optype loop2parallel", "op savefflow", "tab tabapmetadata tab_md_dumpdiagram");
        assertTrue(debugger.shown().stream().anyMatch(s -> s.contains("[2] loop (Parallel)")), debugger.shown().toString());
        assertAsksOncePerItem(pk);
    }

    @Test
    void aBatchTheDebuggerConvertsToALoopRunsAsALoopOverTheSameArray() throws Exception {
        long pk = storeProcess("loop_flow", flow -> { });
        open("gai_home");
        open("gai_process_engine_tool", "id", pk);
        // The flow is converted to a batch and saved, then reopened and converted back to a loop.
        type("tab tabapmetadata tab_md_dumpfflow", "set optype loop2parallel", "op savefflow");
        type("close");
        open("gai_process_engine_tool", "id", pk);
        type("tab tabapmetadata tab_md_dumpfflow", "set optype parallel2loop", "op savefflow");
        assertAsksOncePerItem(pk);
    }

    /** Runs the stored loop flow over its two items, answering each question it asks. */
    private static void assertAsksOncePerItem(long pk) throws Exception {
        Context context = Context.create4API();
        // Starts the stored process directly and answers each question in turn. Both conversions
        // must keep the one-question-per-item behaviour and the order of the answers.
        CompletableFuture<Map<String, Object>> result = FlowRunner.runProcess(context, pk, "order", null);
        ThreadPools.awaitIdle(10000);
        assertTrue(FlowRunner.answer(context.getChatSessionId(), "3 kilos"));
        ThreadPools.awaitIdle(10000);
        assertTrue(FlowRunner.answer(context.getChatSessionId(), "1 kilo"));
        assertEquals(List.of("3 kilos", "1 kilo"), result.get(10, TimeUnit.SECONDS).get("answers"));
    }

    /** A page's action the flow's custom operation node runs: it answers with what it was asked. */
    public static class GreetFormAction implements IGPTFormAction {
        @Override
        public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
            // Joins the action name and the "name" param with a space, so "greet" with name Ann
            // gives "greet Ann".
            return Map.of("said", action + " " + params.get("name"));
        }
    }

    @Test
    void aFormActionIsForwardedToTheClientAndTheRunGoesOnOnceTheClientRanIt() throws Exception {
        long pk = storeProcess("form_action_flow", flow -> { });
        FormView panel = open("gai_gpt_conversation");
        Context context = Context.create4API();
        // The conversation page is set as the root page, so the forward message is shown there.
        context.setRootPageId(panel.getPageId());
        CompletableFuture<Map<String, Object>> result = FlowRunner.runProcess(context, pk, "hello", null);
        ThreadPools.awaitIdle(10000);
        // The run is still waiting for the client to run the form action.
        assertFalse(result.isDone());
        // Messages shown to the page start with "gpt_gai: data ", which is 14 characters, followed
        // by JSON. The data of the first forward message is sent back with the session id as its
        // "id".
        JSONObject forward = panel.shown().stream().filter(s -> s.startsWith("gpt_gai: data ")).map(s -> JSON.parseObject(s.substring(14)))
                .filter(m -> "forward".equals(m.getString("action"))).findFirst().orElseThrow().getJSONObject("data");
        forward.put("id", context.getChatSessionId());
        // Sending it back as a custom client event completes the run, and the form action's map
        // becomes the End values.
        type("custom gpt_gai forward " + forward.toJSONString());
        assertEquals(Map.of("said", "greet Ann"), result.get(10, TimeUnit.SECONDS));
    }

    @Test
    void aFlowStartedFromTheChatTakesItsParamsAndItsMessageNodeSendsEachRowTyped() throws Exception {
        storeProcess("picture_flow", flow -> { });
        FormView panel = open("gai_gpt_conversation");
        // Opens a chat, then sends a chat event that names the process number and its params; the
        // URL input and the caption reach the flow this way.
        type("custom gpt_gai newChat {}",
                "custom gpt_gai chat {\"input\":\"http://pics/chart.png\",\"processNumber\":\"picture_flow\",\"paramMap\":{\"caption\":\"Your chart\"}}");
        ThreadPools.awaitIdle(10000);
        JSONObject pushed = panel.shown().stream().filter(s -> s.startsWith("gpt_gai: data ")).map(s -> JSON.parseObject(s.substring(14)))
                .filter(m -> "streamChat".equals(m.getString("action"))).findFirst().orElseThrow().getJSONObject("data");
        assertTrue(pushed.getBooleanValue("replaceLastMessage"));
        // The message node sends the caption as Text and the input URL as Picture, in that order,
        // replacing the last message.
        assertEquals(JSON.parseArray("[{\"type\":\"Text\",\"content\":\"Your chart\"},{\"type\":\"Picture\",\"content\":\"http://pics/chart.png\"}]"),
                pushed.getJSONArray("messages"));
    }

    @Test
    void aVisionNodeHandsTheEndTheTemplatesFieldsAndFillsTheOpenPageByItsMapping() throws Exception {
        Settings.set("ocr.port", "0");
        kd.bos.standin.server.OcrServer.start();
        // The run's input is the path of an uploaded text file with two labelled fields for the
        // OCR server to read.
        kd.bos.fileservice.FileServiceFactory.getImageFileService().upload(new kd.bos.fileservice.FileItem("inv.txt", "/inv/inv.txt",
                new java.io.ByteArrayInputStream("Invoice number: 1001\nAmount: 500.00\n".getBytes(StandardCharsets.UTF_8))));
        FormView page = open("bos_user");
        Context context = Context.create4API();
        // The open user page is the business page that the vision node fills.
        context.setBizPageId(page.getPageId());
        Map<String, Object> end = FlowRunner.runProcess(context, storeProcess("vision_flow", flow -> { }), "/inv/inv.txt", null).get(10, TimeUnit.SECONDS);
        assertEquals("1001", end.get("invoice"));
        assertEquals("1001", page.getModel().getValue("number"));
        assertEquals("500.00", String.valueOf(page.getModel().getValue("name")));
        // The mapping writes the invoice number into the field "number" and the amount into
        // "name"; End also reports the amount it filled.
        assertEquals("500.00", String.valueOf(end.get("filled")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRetrievalNodeOverADocumentRepoNamesTheFileOfEachHit(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // Retrieval is called directly through NodeServices, without running a flow.
        leaveRepo(dir);
        RepoAction node = new RepoAction();
        node.setRepoList(List.of(Store.get().loadAll("gai_repo_info").get(0).getLong("id")));
        node.setRetrievalConfig(new kd.ai.gai.core.engine.flow.RetrievalConfig());
        node.getRetrievalConfig().setMode("vector");
        // Vector mode with the query "annual leave"; the first hit names its file and gives a URL
        // that serves the file's text.
        Map<String, Object> hit = ((List<Map<String, Object>>) NodeServices.retrieve(node, Map.of("query", "annual leave"), null).get("outputList")).get(0);
        assertEquals("leave.txt", hit.get("fileName"));
        try (InputStream in = new java.net.URL(hit.get("fileUrl").toString()).openStream()) {
            assertEquals("Annual leave is 15 days.", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    void anOlderFlowKeepsTheUserInputAndSendsACustomPromptKeepingItsOutputs() throws Exception {
        startModelServer();
        DynamicObject prompt = BusinessDataServiceHelper.newDynamicObject("gai_prompt");
        prompt.set("number", "P1");
        prompt.set("language_model", "gpt-4o");
        prompt.set("prompt_tag", "Tell about {{city}}");
        // The prompt has one output, "reply", which is the name the result is read back under.
        DynamicObject out = prompt.getDynamicObjectCollection("out_var_configs").addNew();
        out.set("out_var", "reply");
        Store.get().save(prompt);
        long pk = storeProcess("custom_prompt_flow", flow -> ((LLMAction) flow.findActionById(2)).setLlmPromptId((Long) prompt.getPkValue()));
        String reply = FlowRunner.runProcess(Context.create4API(), pk, "in June", null).get(10, TimeUnit.SECONDS).get("reply").toString();
        // The model server echoes the user input together with the prompt text, so the reply shows
        // {{city}} filled with Paris from the flow.
        assertTrue(reply.contains("in June") && reply.contains("Tell about Paris"), reply);
    }

    /** A stored prompt P1 on gpt-4o with its text and its outputs (those named after true are parsed from JSON). */
    private static DynamicObject storedPrompt(String text, Object... outputs) {
        DynamicObject prompt = BusinessDataServiceHelper.newDynamicObject("gai_prompt");
        prompt.set("number", "P1");
        prompt.set("language_model", "gpt-4o");
        prompt.set("prompt_tag", text);
        // The outputs come in pairs of a name and a JSON flag; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < outputs.length; i += 2) {
            DynamicObject out = prompt.getDynamicObjectCollection("out_var_configs").addNew();
            out.set("out_var", outputs[i]);
            out.set("out_json_analysis", outputs[i + 1]);
        }
        Store.get().save(prompt);
        return prompt;
    }

    @Test
    void anLlmNodeRunsItsOwnTemplateOrItsStoredPromptOnThePromptsModelAsItsPromptTypeSays() throws Exception {
        startModelServer();
        DynamicObject prompt = storedPrompt("Tell about {{city}}", "reply", false);
        Map<Integer, String> replies = new java.util.HashMap<>();
        // Type 1 runs the node's own template on the node's model. Type 0 runs the stored prompt
        // on the prompt's model, as the two replies show.
        for (int promptType : new int[]{1, 0}) {
            long pk = storeProcess("custom_prompt_flow", flow -> {
                LLMAction node = (LLMAction) flow.findActionById(2);
                node.setLlmPromptId((Long) prompt.getPkValue());
                node.setPromptType(promptType);
                node.setLlm("deepseek-r1");
                node.getPromptTemplateContent().setSysPrompt("Template for {{city}}");
                node.getPromptTemplateContent().setOutputVarList(List.of(new kd.ai.gai.core.engine.flow.Var("reply", "String", null)));
            });
            replies.put(promptType, FlowRunner.runProcess(Context.create4API(), pk, "in June", null).get(10, TimeUnit.SECONDS).get("reply").toString());
        }
        assertEquals("deepseek-r1 answers: in June (following: Template for Paris)", replies.get(1));
        assertEquals("gpt-4o answers: in June (following: Tell about Paris)", replies.get(0));
    }

    private static kd.ai.gai.core.engine.flow.VarMapper mapper(String in, int outNodeId, String out) {
        // A mapper names an input var, plus the node and output var its value comes from.
        kd.ai.gai.core.engine.flow.VarMapper mapper = new kd.ai.gai.core.engine.flow.VarMapper();
        mapper.setInVarName(in);
        mapper.setOutNodeId(outNodeId);
        mapper.setOutVarName(out);
        return mapper;
    }

    /** The repo HR, made from one file leave.txt in the repo form, its chunks indexed. */
    private static void leaveRepo(java.nio.file.Path dir) throws Exception {
        // Builds the repo through form commands and waits up to 30 seconds for indexing.
        startRepoServers();
        java.nio.file.Path file = dir.resolve("leave.txt");
        java.nio.file.Files.writeString(file, "Annual leave is 15 days.");
        type("open gai_repo_info", "set number HR", "set name HR", "set index_method text-embedding-ada-002", "set metric_type L2",
                "op newfile", "upload attachmentpanelap " + file, "click btnok", "item tbmain bar_handle");
        ThreadPools.awaitIdle(30000);
    }

    @Test
    void anLlmNodeOnAStoredPromptSearchesTheRepoItsLegacyRepoMapperNames(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        leaveRepo(dir);
        DynamicObject prompt = storedPrompt("Tell about {{city}}", "reply", false);
        long pk = storeProcess("custom_prompt_flow", flow -> {
            LLMAction node = (LLMAction) flow.findActionById(2);
            node.setLlmPromptId((Long) prompt.getPkValue());
            // The legacy repo mapper takes the repo id from Start's "repo" param, which the run
            // fills with the id of the repo just built.
            node.setRepoMapper(mapper("", 0, "repo"));
        });
        String repo = String.valueOf(Store.get().loadAll("gai_repo_info").get(0).getLong("id"));
        String reply = FlowRunner.runProcess(Context.create4API(), pk, "annual leave", Map.of("repo", repo)).get(10, TimeUnit.SECONDS).get("reply").toString();
        assertTrue(reply.contains("Tell about Paris\n\nAnswer from these passages:\nAnnual leave is 15 days."), reply);
    }

    @Test
    void onlyThePromptsOutputsMarkedForJsonAreTakenFromTheAnswersFields() throws Exception {
        startModelServer();
        // "reply" is kept as raw text, while "city" is flagged and is read from the model's JSON
        // answer.
        DynamicObject prompt = storedPrompt("Tell about {{city}}", "reply", false, "city", true);
        long pk = storeProcess("custom_prompt_flow", flow -> {
            ((LLMAction) flow.findActionById(2)).setLlmPromptId((Long) prompt.getPkValue());
            flow.getEnd().getOutParamMap().add(mapper("city", 2, "city"));
        });
        Map<String, Object> end = FlowRunner.runProcess(Context.create4API(), pk, "{\"city\":\"Lyon\"}", null).get(10, TimeUnit.SECONDS);
        assertEquals("Lyon", end.get("city"));
        // The model server answers with the input JSON plus the model name.
        assertEquals("{\"city\":\"Lyon\",\"model\":\"gpt-4o\"}", end.get("reply"));
    }

    @Test
    void aStoredPromptInAChatFlowSeesTheEarlierTurnsInItsStyleAndItsAnswerMergesIntoTheLastCard() throws Exception {
        startModelServer();
        DynamicObject prompt = storedPrompt("Earlier: {{history}}", "reply", false);
        // The prompt remembers one earlier turn and uses a custom style with temperature 0.3.
        prompt.set("remembercount", 1);
        prompt.set("model_style", "CUSTOM");
        prompt.set("customstyle", "{\"temperature\":0.3}");
        Store.get().save(prompt);
        storeProcess("custom_prompt_flow", flow -> {
            LLMAction node = (LLMAction) flow.findActionById(2);
            node.setLlmPromptId((Long) prompt.getPkValue());
            // The prompt's history and user input are mapped from Start's system params.
            node.setInParamMap(new java.util.ArrayList<>(List.of(mapper("history", 0, "system.chat_history"), mapper("user_input", 0, "system.user_input"))));
            node.setStream(true);
            node.setMergeLastMessageCard(true);
        });
        FormView panel = open("gai_gpt_conversation");
        type("custom gpt_gai newChat {}", "custom gpt_gai chat {\"input\":\"First question\",\"processNumber\":\"custom_prompt_flow\"}");
        ThreadPools.awaitIdle(10000);
        type("custom gpt_gai chat {\"input\":\"Second question\",\"processNumber\":\"custom_prompt_flow\"}");
        ThreadPools.awaitIdle(10000);
        List<JSONObject> chunks = panel.shown().stream().filter(s -> s.startsWith("gpt_gai: data ")).map(s -> JSON.parseObject(s.substring(14)))
                .filter(m -> "streamChat".equals(m.getString("action"))).map(m -> m.getJSONObject("data")).collect(Collectors.toList());
        // Every streamed chunk is flagged to merge into the last message card.
        assertTrue(!chunks.isEmpty() && chunks.stream().allMatch(c -> c.getBooleanValue("mergeLastMessageCard")));
        String lastRun = chunks.get(chunks.size() - 1).getString("taskId");
        // Only the chunks of the second run, found by the last chunk's task id, are joined into
        // its answer.
        String second = chunks.stream().filter(c -> lastRun.equals(c.getString("taskId"))).map(c -> c.getString("content")).collect(Collectors.joining());
        assertTrue(second.startsWith("gpt-4o answers: Second question (following: Earlier: [") && second.contains("First question"), second);
        // The last logged prompt step holds the request that was sent to the model.
        String sent = Store.get().loadAll("gai_log").stream().flatMap(l -> l.getDynamicObjectCollection("entryentity").stream())
                .filter(step -> "prompt".equals(step.getString("steptype"))).reduce((a, b) -> b).orElseThrow().getString("stepinput");
        JSONObject request = JSON.parseObject(sent);
        assertEquals(0.3, request.getJSONObject("params").getDoubleValue("temperature"));
        assertEquals(List.of("system", "user", "assistant", "user"), request.getJSONArray("messages").stream()
                .map(m -> ((JSONObject) m).getString("role")).collect(Collectors.toList()), "the remembered turn goes before the question");
    }
}
