/*
 * Checks the call log that chats, agent runs, flows and tool calls write to gai_log and
 * gai_api_detail, and the monitor, tab, log-view and feedback forms that read it. The model server
 * is started before every test. The tool API and content-check servers are started once per JVM,
 * with a system property as the flag. Most tests go through chat, which opens the assistant panel,
 * starts a new chat and sends each question after the previous one has been answered. Assertions
 * then read stored rows or the text a form has shown. Settings a test changes are restored in
 * finally.
 */
package kd.ai.gai.plugin.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.standin.server.ContentCheckServer;
import kd.bos.standin.server.ToolApiServer;
import kd.bos.threads.ThreadPools;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.util.TraceUtil;

/** The trust layer and the call log written by chats and tool calls, read by the monitors, tabs, log viewer and feedback. */
class MonitorTest extends HostTest {

    @BeforeEach
    void servers() {
        // This method runs before every test. The monitor.servers property keeps the other two
        // servers from starting again.
        startModelServer();
        if (!"started".equals(System.getProperty("monitor.servers"))) {
            // Port 0 asks for a free port. The port that ToolApiServer.start returns is written
            // back to toolapi.port, so tool configs can build their URL from it.
            Settings.set("toolapi.port", "0");
            Settings.set("contentcheck.port", "0");
            Settings.set("toolapi.port", String.valueOf(ToolApiServer.start()));
            ContentCheckServer.start();
            System.setProperty("monitor.servers", "started");
        }
    }

    /** Opens the assistant panel and sends the questions of one chat, each answered before the next. */
    private static FormView chat(String... inputs) {
        FormView panel = open("gai_gpt_conversation");
        type("custom gpt_gai newChat {}");
        for (String input : inputs) {
            // The input is placed into the JSON text unescaped, so it must not contain quotes or
            // backslashes.
            type("custom gpt_gai chat {\"input\":\"" + input + "\"}");
            // Waiting for the pools to go idle keeps each turn finished before the next begins.
            // The result of the wait is not checked.
            ThreadPools.awaitIdle(10000);
        }
        return panel;
    }


    private static boolean shows(FormView view, String text) {
        // Matches by substring against every line the form has shown, so part of a line is enough.
        return view.shown().stream().anyMatch(s -> s.contains(text));
    }

    @Test
    void chatTurnsAreLoggedAndSummarisedPerModel() {
        // Two turns run under the default model settings. Then model.names is switched to gpt-4o
        // for one more turn and restored afterwards.
        chat("How are sales?", "And last month?");
        String names = Settings.get("model.names");
        Settings.set("model.names", "gpt-4o");
        try {
            type("custom gpt_gai chat {\"input\":\"Still there?\"}");
            ThreadPools.awaitIdle(10000);
        } finally {
            Settings.set("model.names", names);
        }
        FormView monitor = open("gai_log_llm_ana");
        type("item querytoolbarap barquery");
        DynamicObjectCollection rows = monitor.getModel().getEntryEntity("entryentity");
        // All three turns are summed into one row for deepseek-r1.
        assertEquals(1, rows.size());
        assertEquals("deepseek-r1", rows.get(0).getString("llm_service_number"));
        assertEquals("DeepSeek-R1 on the model stand-in", rows.get(0).getString("llm_service_name"));
        // The call count includes the turn that failed.
        assertEquals(3, rows.get(0).getInt("llm_total_call_count"));
        assertTrue(rows.get(0).getInt("llm_total_token_count") > 0);
        // The fail count is checked in the text the monitor has shown.
        assertTrue(shows(monitor, "llmfail_count: text 1"));
        // Opens that model's call list, where exactly one of the three calls carries the failed
        // status value.
        type("link llm_service_number 0");
        DynamicObjectCollection calls = current().getModel().getEntryEntity("entryentity");
        assertEquals(3, calls.size());
        assertEquals(1, calls.stream().filter(c -> "失败".equals(c.getString("status"))).count());
        // At least one call records a first-token latency.
        assertTrue(calls.stream().anyMatch(c -> c.getBigDecimal("firsttokenlatency") != null));
    }

    @Test
    void aModelLinkOnTheSecondPageOpensThatModel() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("gai_log");
        log.set("createtime", new java.util.Date());
        // The 21 generation steps each name a distinct model, so the summary has 21 rows, and
        // index 20 is the last of them.
        for (int i = 1; i <= 21; i++) {
            DynamicObject step = log.getDynamicObjectCollection("entryentity").addNew();
            step.set("steptype", "generation");
            step.set("modelname", "model-" + i);
            step.set("latency", java.math.BigDecimal.TEN);
            step.set("totaltoken", 1);
            step.set("errorcode", "0");
            step.set("step_createtime", new java.util.Date());
        }
        Store.get().save(log);
        FormView monitor = open("gai_log_llm_ana");
        type("item querytoolbarap barquery", "gridpage entryentity 2", "link llm_service_number 20");
        // The form opened from the second page must receive the service number of row 20, not the
        // number of another row.
        assertEquals(monitor.getModel().getEntryEntity("entryentity").get(20).getString("llm_service_number"),
                current().getFormShowParameter().getCustomParam("serviceNumber"));
    }

    @Test
    void aTurnShowsInTheTabsTheLogViewerAndItsRunsTrace() {
        chat("How are sales?");
        DynamicObject log = Store.get().loadAll("gai_log").get(0);
        assertEquals("How are sales?", log.getString("traceinput"));
        // One turn logs three steps; the trace below shows the trust layer first and the
        // generation third.
        assertEquals(3, log.getDynamicObjectCollection("entryentity").size());
        FormView tab = open("gai_trace_tab");
        assertTrue(shows(tab, "How are sales?"));
        // A non-empty monitor trace id is what the tab's link uses to build the external log
        // query.
        assertFalse(log.getString("monitortraceid").isEmpty());
        type("link monitortraceid 0");
        assertTrue(shows(tab, "logQuery-new?traceId=" + log.getString("monitortraceid")));
        open("gai_session_tab");
        // The session link in the session tab opens the log viewer for that session, which reports
        // one trace.
        type("link sessionid 0");
        FormView view = current();
        assertEquals("gai_log_view", view.getFormId());
        assertTrue(shows(view, "session_tracenum: text 1"));
        // Step 2 is the generation step, and selecting its tree node shows its step type.
        long generation = log.getDynamicObjectCollection("entryentity").get(2).getLong("stepid");
        type("tree treeviewap " + generation);
        assertTrue(shows(view, "step_steptype: text 生成(generation)"));
        // Only lines shown after the refresh are checked, so the refresh itself must show the
        // trace count again.
        int shown = view.shown().size();
        type("item toolbarap barrefresh");
        assertTrue(view.shown().subList(shown, view.shown().size()).contains("session_tracenum: text 1"));
        long traceId = log.getLong("traceid");
        // The agent trace id is built from the chat session id and the log's trace id.
        JSONObject trace = MonitorServiceHelper.queryTraceLogs(TraceUtil.getAgentTraceIdByRunId(log.getString("chatsessionid"), traceId));
        assertEquals("trust_layer", trace.getJSONArray("steps").getJSONObject(0).getString("steptype"));
        assertEquals("deepseek-r1", trace.getJSONArray("steps").getJSONObject(2).getString("modelname"));
    }

    @Test
    void anApiCallsSessionLinkOpensItsSession() {
        chat("How are sales?");
        DynamicObject log = Store.get().loadAll("gai_log").get(0);
        DynamicObject api = row("gai_api_info", "number", "GET_stock", "name", "Stock", "path", "/stock", "status", "C");
        // The API info row and one call detail tied to the chat's session id are stored directly,
        // without calling the API.
        row("gai_api_detail", "billno", "API1", "apiinfo", api, "errcode", "0", "cost", 5L,
                "chatsessionid", log.getString("chatsessionid"), "createtime", new java.util.Date());
        open("gai_log_api_ana_detail");
        // The session link on the call detail opens the log viewer for that chat's session.
        type("link sessionid 0");
        assertEquals("gai_log_view", current().getFormId());
        assertTrue(shows(current(), "session_tracenum: text 1"));
    }

    @Test
    void sessionTabRefreshKeepsToItsFilter() {
        chat("How are sales?");
        chat("And costs?");
        // Two chats give two sessions; the first session id becomes the filter.
        String first = Store.get().loadAll("gai_log").get(0).getString("chatsessionid");
        FormView tab = open("gai_session_tab");
        type("set schatsessionid " + first, "item sessiontoolbarap sessionrefresh");
        String rows = tab.shown().get(tab.shown().size() - 1);
        // The refreshed grid still shows one row out of one, holding the filtered session.
        assertTrue(rows.contains("rows 1 of 1") && rows.contains(first), rows);
    }

    @Test
    void agentTurnIsLoggedUnderItsAgentAndItsRunsTraceIsShown() {
        // A sensitive word is stored before the agent turns are run.
        row("gai_sensitive_words", "number", "SW1", "words_tag", "salary");
        // Creates the agent from its list: the name is entered in a dialog, the model is set to
        // gpt-4o and the agent is saved. The agent form stays current.
        type("list gai_agent", "op new", "set name \"Invoice helper\"", "click btnok", "set llm gpt-4o", "op save");
        FormView form = current();
        DynamicObject agent = Store.get().loadAll("gai_agent").get(0);
        // skillId carries the agent's primary key, so the turn is logged under that agent.
        type("custom gpt_gai chat {\"input\":\"How many open invoices?\",\"skillId\":\"" + agent.getPkValue() + "\"}");
        ThreadPools.awaitIdle(10000);
        // No wait follows this turn. The log read next is the first one, from the earlier turn.
        type("custom gpt_gai chat {\"input\":\"What is my salary?\",\"skillId\":\"" + agent.getPkValue() + "\"}");
        DynamicObject log = Store.get().loadAll("gai_log").get(0);
        assertEquals(agent.getLong("id"), log.getLong("agent"));
        // Asks the agent form for the trace of that run, which the form shows as JSON containing
        // the generation step.
        type("custom gpt_gai queryTraceLogs {\"runId\":\"" + log.getLong("traceid") + "\"}");
        assertTrue(shows(form, "\"steptype\":\"generation\""));
        type("custom gpt_gai openTraceData {}");
        // The session view opened from the agent counts both turns as two traces.
        assertTrue(shows(current(), "session_tracenum: text 2"));
        FormView tab = open("gai_trace_tab");
        int before = tab.shown().size();
        // Filters by part of the agent name. Only lines shown after the refresh are searched, and
        // both turns appear with the agent name.
        type("set sagentname Invoice", "item tracetoolbarap tracerefresh");
        String found = String.join("\n", tab.shown().subList(before, tab.shown().size()));
        assertTrue(found.contains("How many open invoices?"));
        assertTrue(found.contains("What is my salary?"));
        assertTrue(found.contains("Invoice helper"));
    }

    @Test
    void agentRunWithAToolLogsItsModelAndToolCallsUnderItsRunId() {
        // A restful tool pointed at the tool API server, with one GET operation, forecast, that
        // takes a city string.
        DynamicObject tool = row("gai_tool", "number", "weather", "tool_type", "restful_api", "config_tag",
                "{\"url\":\"http://127.0.0.1:" + Settings.get("toolapi.port") + "\",\"apiList\":[{\"operationId\":\"forecast\","
                        + "\"method\":\"get\",\"location\":\"/forecast\",\"inputParams\":{\"city\":{\"type\":\"string\"}}}]}");
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("gai_agent");
        agent.set("number", "A1");
        agent.set("name", "Weather agent");
        agent.set("llm", "gpt-4o");
        agent.getDynamicObjectCollection("gai_agent_tool").addNew().set("tool", tool);
        Store.get().save(agent);
        // The turn runs through HandlerFactory with an API context rather than through the panel.
        // The session id comes from that context.
        kd.ai.gai.core.engine.Context context = kd.ai.gai.core.engine.Context.create4API();
        kd.ai.gai.core.engine.message.ChatMessage message = new kd.ai.gai.core.engine.message.ChatMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setSkillType(kd.ai.gai.core.domain.vo.Skill.Type.AGENT);
        message.setSkillId(agent.getLong("id"));
        message.setUserInput("forecast city=Paris");
        kd.ai.gai.core.engine.HandlerFactory.runHandler(context, message);
        ThreadPools.awaitIdle(10000);
        DynamicObject log = Store.get().loadAll("gai_log").get(0);
        assertEquals("forecast city=Paris", log.getString("traceinput"));
        JSONObject trace = MonitorServiceHelper.queryTraceLogs(TraceUtil.getAgentTraceIdByRunId(context.getChatSessionId(), log.getLong("traceid")));
        String types = trace.getJSONArray("steps").stream().map(o -> ((JSONObject) o).getString("steptype"))
                .collect(java.util.stream.Collectors.joining(","));
        // The run logs the trust layer, a prompt, a generation and the tool call, then a second
        // prompt and generation.
        assertEquals("trust_layer,prompt,generation,tool,prompt,generation", types);
        // The regex strips scheme and host from the stored path before it is compared.
        assertEquals("/forecast", Store.get().loadAll("gai_api_info").get(0).getString("path").replaceAll("^http://[^/]+", ""));
        assertFalse(log.getString("traceoutput").isEmpty());
    }

    @Test
    void aSidePanelChatNamesTheAppAndCloudOfItsPage() {
        // The panel is opened over the bos_user page, so the chat is tied to that page.
        type("open bos_user", "open gai_assistant_panel", "custom gpt_gai newChat {}", "custom gpt_gai chat {\"input\":\"How are sales?\"}");
        ThreadPools.awaitIdle(10000);
        type("open gai_session_tab", "link sessionid 0");
        // The session view shows the app and cloud values of that page.
        assertTrue(shows(current(), "session_appname: text 4101"));
        assertTrue(shows(current(), "session_cloudname: text 4001"));
    }

    @Test
    void feedbackKeepsItsTurnAndOpensIt() {
        chat("How are sales?");
        // Saves feedback on the latest turn of the current chat.
        type("custom gpt_gai saveMsgFeedback {\"answer\":\"ok\",\"content\":\"wrong figures\"}");
        DynamicObject log = Store.get().loadAll("gai_log").get(0);
        DynamicObject feedback = Store.get().loadAll("gai_user_feedback").get(0);
        // The feedback carries the trace id of the turn it was given on.
        assertEquals(log.getLong("traceid"), feedback.getLong("traceid"));
        assertEquals(1, Store.get().loadAll("gai_chat_msg_feedback").size());
        // The tracelog operation on the selected feedback opens that turn's trace.
        type("list gai_user_feedback", "select " + feedback.getPkValue(), "op tracelog");
        assertTrue(shows(current(), "trace_traceid: text " + log.getLong("traceid")));
        FormView bill = openBill("gai_user_feedback", feedback.getPkValue());
        // Loads the chat history of the session by id, from id 0 in pages of 20, into the feedback
        // bill, which then shows the question.
        type("custom aigpthistory getChatItemList {\"id\":\"" + log.getString("chatsessionid") + "\",\"lastId\":0,\"pageSize\":20}");
        assertTrue(shows(bill, "How are sales?"));
    }

    @Test
    void toolApiCallsAreLoggedAndSummarisedPerApi() {
        open("gai_tool_edit", "toolType", "restful_api");
        // The tool gets two APIs on the tool API server: Order at /status/500, tested twice, and
        // Stock at /stock, tested once.
        type("set tool_name Orders", "set tool_description Orders", "set too_url http://127.0.0.1:" + Settings.get("toolapi.port"),
                "op addapi", "set api_name Order", "set api_description Order", "set api_url /status/500",
                "set api_method GET", "set api_in_var_name q 0", "set api_in_var_type string 0", "set api_in_var_desc q 0",
                "set api_in_var_param_way query 0", "set api_out_var_name r 0", "set api_out_var_type string 0",
                "set api_out_var_desc r 0", "click btnok", "op addapi", "set api_name Stock", "set api_description Stock",
                "set api_url /stock", "set api_method GET", "set api_in_var_name q 0", "set api_in_var_type string 0",
                "set api_in_var_desc q 0", "set api_in_var_param_way query 0", "set api_out_var_name r 0",
                "set api_out_var_type string 0", "set api_out_var_desc r 0", "click btnok", "focus apientryentity 0", "op testapi", "op test", "op test",
                "close", "focus apientryentity 1", "op testapi", "op test", "close");
        FormView monitor = open("gai_log_api_ana");
        type("item querytoolbarap barquery");
        DynamicObjectCollection rows = monitor.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The failing API's number is made of its method and path, GET_status_500.
        DynamicObject failing = rows.stream().filter(r -> "GET_status_500".equals(r.getString("api_number"))).findFirst().get();
        assertEquals(2, failing.getInt("api_total_call_count"));
        // The fail count is compared as a string.
        assertEquals("2", failing.getString("api_fail_call_count"));
        assertEquals("500", Store.get().loadAll("gai_api_detail").get(0).getString("errcode"));
        for (DynamicObject api : rows) {
            // Each summary row's link opens the call list for its API. The list must hold as many
            // calls as the summary counted, all belonging to that API.
            type("link api_number " + rows.indexOf(api));
            kd.bos.list.BillList list = ((kd.bos.mvc.list.ListView) current()).getBillList();
            assertEquals(api.getInt("api_total_call_count"), list.queryAll().size());
            assertTrue(list.queryAll().stream().allMatch(c -> api.getString("api_number").equals(c.getDynamicObject("apiinfo").getString("number"))));
            // A creation-time filter on a range before these calls leaves the list empty.
            type("filter createtime \"2020-01-01 00:00:00\" \"2020-02-01 00:00:00\"", "close");
            assertTrue(list.queryAll().isEmpty());
        }
    }

    @Test
    void sensitiveWordEndsTheTurnWithItsAnswerAndIsLogged() {
        open("gai_sensitive_words");
        // The escaped newline gives two words in one value, salary and bonus. outputanswer is the
        // reply given when a word matches.
        type("set number SW1", "set name Pay", "set words_tag \"salary\\nbonus\"", "set outputanswer \"No pay talk.\"", "op save");
        // The upper-case SALARY still matches the lower-case word.
        FormView panel = chat("What is my SALARY?");
        assertTrue(shows(panel, "\"content\":\"No pay talk.\""));
        // Message 1 is the reply, stored as the configured answer.
        assertEquals("No pay talk.", Store.get().loadAll("gai_chat_message").get(1).getString("content"));
        DynamicObjectCollection steps = Store.get().loadAll("gai_log").get(0).getDynamicObjectCollection("entryentity");
        // Only the trust-layer step is logged, with errorcode refused, so no model step follows
        // the match.
        assertEquals(1, steps.size());
        assertEquals("trust_layer", steps.get(0).getString("steptype"));
        assertEquals("refused", steps.get(0).getString("errorcode"));
    }

    @Test
    void enabledContentCheckServiceFlagsTheInput() {
        Settings.set("contentcheck.words", "secret");
        try {
            open("gai_thirdcheck_service");
            type("set number CC1", "set name Check", "set url http://127.0.0.1:" + Settings.get("contentcheck.port") + "/check",
                    "op save", "op enable");
            // The first input contains the flagged word; the second does not.
            FormView panel = chat("tell me a secret", "tell me a joke");
            assertTrue(shows(panel, "\"content\":\"" + kd.ai.gai.core.service.TrustLayerService.REFUSAL + "\""));
            // Each turn stores two messages, so there are four. Message 3, the second reply, ends
            // with the second input.
            assertEquals(4, Store.get().loadAll("gai_chat_message").size());
            assertTrue(Store.get().loadAll("gai_chat_message").get(3).getString("content").endsWith("tell me a joke"));
            // Step 1 of the second turn's log is its prompt. It holds the new input but neither
            // the flagged input nor the refusal text.
            String prompt = Store.get().loadAll("gai_log").get(1).getDynamicObjectCollection("entryentity").get(1).getString("stepinput");
            assertTrue(prompt.contains("tell me a joke") && !prompt.contains("secret") && !prompt.contains(kd.ai.gai.core.service.TrustLayerService.REFUSAL), prompt);
        } finally {
            Settings.set("contentcheck.words", null);
        }
    }

    @Test
    void contentCheckServiceWithAMalformedAddressLetsTheTurnGoOn() {
        open("gai_thirdcheck_service");
        // The URL has no scheme. The turn still goes on to the model, and step 0 records errorcode
        // 1.
        type("set number CC1", "set name Check", "set url 127.0.0.1:" + Settings.get("contentcheck.port") + "/check", "op save", "op enable");
        FormView panel = chat("How are sales?");
        assertTrue(Store.get().loadAll("gai_chat_message").get(1).getString("content").endsWith("How are sales?"), panel.shown().toString());
        assertEquals("1", Store.get().loadAll("gai_log").get(0).getDynamicObjectCollection("entryentity").get(0).getString("errorcode"));
    }

    @Test
    void flowRunLogsItsNodesUnderItsProcess() throws Exception {
        String json;
        // The flow is read from the test resources, passed through the Flow class and stored as
        // base64.
        try (java.io.InputStream in = MonitorTest.class.getResourceAsStream("/process/ask_flow.json")) {
            json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        DynamicObject process = row("gai_process", "number", "ASK", "name", "Order desk",
                "flow", kd.ai.gai.core.engine.json.JsonUtil.toBase64String(kd.ai.gai.core.engine.json.JsonUtil.fromJson(json,
                        kd.ai.gai.core.engine.flow.Flow.class)));
        // chat() with no inputs only opens the panel and starts a new chat.
        chat();
        type("custom gpt_gai chat {\"input\":\"order\",\"skillType\":\"PROCESS\",\"skillId\":\"" + process.getPkValue() + "\"}");
        ThreadPools.awaitIdle(10000);
        DynamicObject log = Store.get().loadAll("gai_log").get(0);
        assertEquals("Order desk", log.getString("processname"));
        DynamicObjectCollection steps = log.getDynamicObjectCollection("entryentity");
        // Step 1 starts the process and step 2 asks the user.
        assertEquals("gpt_process_start", steps.get(1).getString("steptype"));
        assertEquals("ask_user", steps.get(2).getString("steptype"));
        // The log view is opened by session id with origin session. Selecting the process-start
        // step shows the process name.
        FormView view = open("gai_log_view", "origin", "session", "id", log.getLong("sessionid"));
        type("tree treeviewap " + steps.get(1).getLong("stepid"));
        assertTrue(shows(view, "step_gpt_process: text Order desk"), view.shown().toString());
    }

}
