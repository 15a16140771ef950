/*
 * Checks that settings stored on assistants, processes, prompts and app parameters change what the
 * chat pushes. Each case builds its data through forms driven by type() or through rows saved
 * straight into Store, then opens a chat form and reads the gpt_gai messages of one action with
 * pushed(). storeProcess loads a flow from a JSON resource, lets the caller change it, and saves
 * it base64-encoded on a process found or created by number. The expected model answers take the
 * form "model answers: input (following: prompt)", so each assertion shows which model and prompt
 * reached the chat.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

/** Assistant and process settings that take effect in the chat. */
class AssistantSettingsTest extends HostTest {

    @BeforeAll
    static void servers() {
        startRepoServers();
    }

    private static List<JSONObject> pushed(FormView view, String action) {
        ThreadPools.awaitIdle(10000);
        // Waits for background threads before reading; 14 is the length of the "gpt_gai: data "
        // prefix.
        return view.shown().stream().filter(s -> s.startsWith("gpt_gai: data ")).map(s -> JSON.parseObject(s.substring(14)))
                .filter(m -> action.equals(m.getString("action"))).collect(Collectors.toList());
    }


    /** The picture flow (its message node says the caption and the input) stored as a process, changed as given. */
    private static long storeProcess(String number, Consumer<Flow> change) throws Exception {
        String json;
        try (InputStream in = AssistantSettingsTest.class.getResourceAsStream("/process/picture_flow.json")) {
            json = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        // The JSON is parsed into a Flow so the caller can change it before it is saved.
        Flow flow = JsonUtil.fromJson(json, Flow.class);
        change.accept(flow);
        // An existing process with the same number is reused, so a second call updates that row
        // instead of adding another.
        DynamicObject process = Store.get().loadAll("gai_process").stream().filter(p -> number.equals(p.getString("number")))
                .findFirst().orElseGet(() -> BusinessDataServiceHelper.newDynamicObject("gai_process"));
        process.set("number", number);
        // JsonUtil.toBase64String encodes the flow before it is stored in the flow field.
        process.set("flow", JsonUtil.toBase64String(flow));
        Store.get().save(process);
        // The cast assumes the store assigned a Long primary key on save.
        return (Long) process.getPkValue();
    }

    @Test
    void aBillOpenedFromTheChatWithCrossPageDataRunsItsFlowOnceAndSetsUpThePanel() throws Exception {
        // The picture flow is saved unchanged.
        long process = storeProcess("picture", flow -> { });
        Object assistant = row("gai_gpt_assistant_config", "number", "A1", "name", "Sales", "type", "C", "enable", "1").getPkValue();
        open("gai_gpt_conversation");
        // crossPageData is a JSON string inside the event JSON: it asks for the process to start
        // with caption as a start parameter and the picture URL as the user input.
        type("custom gpt_gai newChat {}", "custom gpt_gai showBillForm {\"appId\":\"bos\",\"billFormId\":\"bos_user\",\"billPkId\":\"1001\","
                + "\"crossPageData\":\"{\\\"startProcessId\\\":\\\"" + process + "\\\",\\\"startParams\\\":{\\\"caption\\\":\\\"Q3 chart\\\"},"
                + "\\\"userInput\\\":\\\"http://pics/q3.png\\\"}\"}", "open gai_h5_assistant_chat assistant=" + assistant);
        // The flow's message node sends the caption and the input, one line each, as a single
        // streamChat.
        List<JSONObject> said = pushed(current(), "streamChat");
        assertEquals(1, said.size());
        assertEquals("Q3 chart\nhttp://pics/q3.png", said.get(0).getJSONObject("data").getString("content"));
        // Reopening the H5 chat for the same assistant pushes no streamChat, because the first
        // open consumed the start data.
        type("close", "open gai_h5_assistant_chat assistant=" + assistant);
        assertTrue(pushed(current(), "streamChat").isEmpty(), "the flow runs once");

        // Two closes leave the H5 chat and the bill; this time crossPageData asks only to switch
        // side and preselect the process.
        type("close", "close", "custom gpt_gai showBillForm {\"appId\":\"bos\",\"billFormId\":\"bos_user\",\"billPkId\":\"1001\","
                + "\"crossPageData\":\"{\\\"switchSide\\\":true,\\\"selectedProcessId\\\":\\\"" + process + "\\\"}\"}",
                "open gai_h5_assistant_chat assistant=" + assistant);
        // Both values come back in the initial message of the next chat that opens.
        JSONObject init = pushed(current(), "initial").get(0).getJSONObject("data");
        assertTrue(init.getBooleanValue("switchSide"));
        assertEquals(String.valueOf(process), init.getString("selectedProcessId"));
    }

    @Test
    void anEnabledRecommendNodeFollowsTheAnswerWithTheNearestQaQuestionsOrTheModelsLines(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
            throws Exception {
        java.nio.file.Path file = dir.resolve("leave.txt");
        // Two question-and-answer pairs separated by a blank line make up the QA file.
        java.nio.file.Files.writeString(file, "How many days of annual leave do I get?\nFifteen.\n\nWho approves my leave?\nYour manager.");
        // Creates a qa repository, uploads the file and runs the bar_handle item; the next line
        // waits up to 30 000 ms for that background work.
        type("open gai_repo_info", "set number QA", "set name Leave", "set type qa", "set index_method text-embedding-ada-002", "set metric_type L2",
                "op newfile", "upload attachmentpanelap " + file, "click btnok", "item tbmain bar_handle", "close");
        ThreadPools.awaitIdle(30000);
        // A minimal flow: start node 0 leads over transfer 2 straight to end node 1, with no
        // actions.
        String flow = "custom ai_gai_gpt_flow saveFlow {\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[2]},\"end\":{\"id\":1,"
                + "\"type\":\"2\",\"transferInList\":[2]},\"transfers\":[{\"id\":2,\"fromNodeId\":0,\"toNodeId\":1}],\"actions\":[],\"maxNodeId\":2}";
        // The process turns on recommended questions drawn from the QA repository, at most two,
        // with the repository picked through the qa_repo F7.
        type("open gai_process", "set number leave", "set name Leave", "set recommend_question_enable true", "set question_generate_way qa",
                "set recommend_question_num 2", "f7 qa_repo", "select " + Store.get().loadAll("gai_repo_info").get(0).getString("number"), flow, "close");
        FormView panel = open("gai_gpt_conversation");
        type("custom gpt_gai newChat {}", "custom gpt_gai chat {\"input\":\"How many days of annual leave?\",\"processNumber\":\"leave\"}");
        // Only the nearer stored question is suggested, even though two were allowed.
        assertEquals(JSON.parseArray("[{\"question\":\"How many days of annual leave do I get?\"}]"),
                pushed(panel, "recommendQuestion").get(0).getJSONObject("data").getJSONArray("suggestedAsks"), "the other question is too far");

        // Reopening by number switches to model-generated questions with gpt-4o and a prompt, then
        // saves the same flow again.
        type("open gai_process pk=leave", "set question_generate_way llm", "set large_model gpt-4o",
                "set recommend_question_prompt_tag \"Ask about leave.\"", flow, "close");
        type("custom gpt_gai chat {\"input\":\"Who approves my leave?\",\"processNumber\":\"leave\"}");
        List<JSONObject> asks = pushed(panel, "recommendQuestion");
        // The second recommendQuestion message splits the generated text by line, so its two lines
        // become two questions.
        assertEquals(List.of("gpt-4o answers: Who approves my leave? (following: Ask about leave.", "Write 2 questions the user may ask next, one a line.)"),
                asks.get(1).getJSONObject("data").getJSONArray("suggestedAsks").stream()
                        .map(a -> ((JSONObject) a).getString("question")).collect(Collectors.toList()));
    }

    @Test
    void theSkillListCarriesTheSuggestedQuestionsOfEachFlowAndAgent() {
        open("gai_process");
        // The process gets one suggested question in row 0 of entryentity_suggestedask and an
        // empty flow before it is enabled.
        type("set number P1", "set name Orders", "newrow entryentity_suggestedask", "set question \"Where is my order?\" 0",
                "custom ai_gai_gpt_flow saveFlow {\"actions\":[],\"transfers\":[],\"start\":{\"id\":0,\"type\":\"1\"},"
                        + "\"end\":{\"id\":1,\"type\":\"2\"},\"maxNodeId\":1}", "op enable", "close");
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("gai_agent");
        agent.set("number", "AG1");
        agent.set("name", "Trips");
        agent.set("enable", "1");
        // An agent's starting questions sit in its gai_agent_start entries.
        agent.getDynamicObjectCollection("gai_agent_start").addNew().set("question", "Plan a trip to Rome");
        Store.get().save(agent);
        Object process = Store.get().loadAll("gai_process").stream().filter(p -> "P1".equals(p.getString("number"))).findFirst().get().getPkValue();
        FormView config = open("gai_gpt_assistant_config");
        // The process and the agent are both saved as skills of the assistant, then
        // getTempSkillList asks for the list.
        type("set name Sales", "set number ASS-1", "set asstype C", "op save", "custom gpt_skill doSaveSkillList {\"skillList\":\"["
                + "{\\\"id\\\":\\\"" + process + "\\\",\\\"type\\\":\\\"PROCESS\\\"},"
                + "{\\\"id\\\":\\\"" + agent.getPkValue() + "\\\",\\\"type\\\":\\\"AGENT\\\"}]\"}",
                "custom gpt_gai getTempSkillList {}");
        com.alibaba.fastjson.JSONArray skills = pushed(config, "processList").get(0).getJSONArray("data");
        // The skills come back in the order saved, each with its own suggestedAsks.
        assertEquals("Where is my order?", skills.getJSONObject(0).getJSONArray("suggestedAsks").getJSONObject(0).getString("question"));
        assertEquals("Plan a trip to Rome", skills.getJSONObject(1).getJSONArray("suggestedAsks").getJSONObject(0).getString("question"));
    }

    @Test
    void aChatWithNoSkillRunsThroughTheAssistantsPrompt() {
        open("gai_prompt");
        type("set number P001", "set name Polite", "set language_model gpt-4o", "set prompt_tag \"Always answer politely.\"",
                "item tbmain bar_save", "close");
        // The assistant's prompt field refers to the stored prompt row, found by number.
        Object assistant = row("gai_gpt_assistant_config", "number", "A1", "name", "Sales", "type", "C", "enable", "1",
                "prompt", Store.get().loadAll("gai_prompt").stream().filter(p -> "P001".equals(p.getString("number"))).findFirst().get()).getPkValue();
        FormView panel = open("gai_assistant_panel", "assistant", String.valueOf(assistant));
        type("custom gpt_gai newChat {}", "custom gpt_gai chat {\"input\":\"Where is my order?\"}");
        String answer = pushed(panel, "streamChat").stream().map(m -> m.getJSONObject("data").getString("content")).collect(Collectors.joining());
        // With no skill chosen, the answer comes from the prompt's model and follows its
        // instruction.
        assertEquals("gpt-4o answers: Where is my order? (following: Always answer politely.)", answer);
    }

    @Test
    void withSigningSwitchedOffThePanelCountsAnUnsignedUserAsAgreed() {
        row("gai_gpt_assistant_config", "number", "A1", "name", "Sales", "type", "C", "enable", "1");
        // pk=A1 opens the stored assistant by its number.
        type("open gai_gpt_assistant_config pk=A1", "custom gpt_gai initial {}");
        List<JSONObject> inits = pushed(current(), "initial");
        // The user has not signed, so initial reports userAgree false.
        assertFalse(inits.get(inits.size() - 1).getJSONObject("data").getBooleanValue("userAgree"));
        // Switching signing off needs the confirm step before save; afterwards the same unsigned
        // user is reported as agreed.
        type("close", "open gai_app_params", "set notsign true", "op doconform", "op save", "close",
                "open gai_gpt_assistant_config pk=A1", "custom gpt_gai initial {}");
        inits = pushed(current(), "initial");
        assertTrue(inits.get(inits.size() - 1).getJSONObject("data").getBooleanValue("userAgree"));
    }

    @Test
    void theTemplatePickerListsOnlyEnabledTemplates() {
        // One enabled and one disabled template are stored.
        row("gai_prompt_template", "number", "T1", "name", "Polite", "enable", "1");
        row("gai_prompt_template", "number", "T2", "name", "Retired", "enable", "0");
        type("open gai_prompt", "op fromtemplate");
        // The picker shows 1 of 1 rows, the enabled T1.
        assertTrue(current().shown().stream().anyMatch(s -> s.startsWith("billlistap: rows 1 of 1") && s.contains("T1 Polite")),
                current().shown().toString());
    }
}
