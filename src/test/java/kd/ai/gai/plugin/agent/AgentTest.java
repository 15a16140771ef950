package kd.ai.gai.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.standin.server.McpServerStandIn;
import kd.bos.standin.server.ToolApiServer;
import kd.bos.threads.ThreadPools;

/** Quick-create and list care, configure and enable, playground chat, files and reference relations. */
class AgentTest extends HostTest {

    @BeforeAll
    static void modelService() {
        // Static and run once, so the same model server serves all tests in the class.
        startModelServer();
    }


    /** Quick-creates "Invoice helper" from the agent list; the new agent's form is left open. */
    private static DynamicObject quickCreate() {
        type("list gai_agent", "op new", "set name \"Invoice helper\"", "click btnok");
        // Reads the first stored agent, so callers rely on this being the only agent in the Store.
        return Store.get().loadAll("gai_agent").get(0);
    }

    @Test
    void quickCreateOpensTheAgentAndTheListRefusesToDeleteOneInUse() {
        DynamicObject agent = quickCreate();
        assertEquals("gai_agent", current().getFormId());
        // A quick-created agent uses its generated number as its agent name, and starts as a
        // disabled custom agent on deepseek-r1.
        assertEquals(agent.getString("number"), agent.getString("agentname"));
        assertEquals(agent.getString("number"), current().getModel().getValue("number"));
        assertEquals("custom", agent.getString("type"));
        assertEquals("0", agent.getString("enable"));
        assertEquals("deepseek-r1", agent.getString("llm"));
        assertEquals("#EAF6FF", agent.getString("bgcolor"));

        // A skill row of type AGENT that points at the agent marks it in use. Deleting it from the
        // list is then refused with a tip and the agent stays; once the row is gone, the same
        // delete succeeds.
        DynamicObject skill = row("gai_skill", "skilltype", "AGENT", "skillid", agent.getLong("id"));
        type("close", "select " + agent.getString("number"), "op delete");
        assertTrue(current().shown().contains("tip: " + agent.getString("number") + "已被使用，不允许删除"));
        assertEquals(1, Store.get().loadAll("gai_agent").size());
        Store.get().delete("gai_skill", skill.getPkValue());
        type("select " + agent.getString("number"), "op delete");
        assertTrue(Store.get().loadAll("gai_agent").isEmpty());
    }

    @Test
    void configureWithTemplateAndModelThenSaveAndEnable() {
        // Template T1 is picked later through flextemplate and appended to the role description.
        row("gai_prompt_template", "number", "T1", "name", "Polite", "prompt_tag", "Always answer politely.");
        type("open gai_prompt", "set number P1", "set name \"Invoice prompt\"", "set language_model gpt-4o",
                "set prompt_tag Hi", "item tbmain bar_save", "close");
        DynamicObject prompt = Store.get().loadAll("gai_prompt").get(0);
        // Tagging the gpt-4o service with function_call is what makes the saved agent's rolemode
        // functioncall below.
        Store.get().loadAll("aicc_service").stream().filter(s -> "gpt-4o".equals(s.getString("number")))
                .forEach(s -> {
                    s.set("modeltags", "[{\"tagKey\":\"function_call\"}]");
                    Store.get().save(s);
                });
        quickCreate();
        FormView form = current();
        // A negative remember count is saved as 0, and the precision style button saves llmstyle
        // PRECISION.
        type("set llm gpt-4o", "click llmstyleflex_precision", "set remembercount -3",
                "set roledesc \"You help with invoices.\"", "click flextemplate", "select T1");
        // Picking a template appends it to the role description as a #####name##### block, with
        // CRLF line breaks.
        assertEquals("You help with invoices.\r\n\r\n#####Polite#####\r\nAlways answer politely.\r\n\r\n", form.getModel().getValue("roledesc_tag"));
        type("click flexoptimize");
        // The optimize form receives the composed role text as its userInput. Confirming it with
        // btnok replaces roledesc_tag with the model's answer to that text.
        String userInput = current().getFormShowParameter().getCustomParam("userInput");
        assertTrue(userInput.contains("Always answer politely."));
        type("click btnok", "custom agent_edit addSkill {\"skillType\":\"prompt\"}");
        assertTrue(current().shown().stream().anyMatch(s -> s.startsWith("billlistap: rows 2 of 2")), current().shown().toString());
        // Selects P1 in the prompt picker, then saves and enables; the saved agent must list P1 as
        // its prompt.
        type("select P1", "op save", "op enable");

        DynamicObject agent = Store.get().loadAll("gai_agent").get(0);
        assertEquals("GPT-4o on the model stand-in", agent.getString("llmname"));
        assertEquals("PRECISION", agent.getString("llmstyle"));
        assertEquals(0, agent.getInt("remembercount"));
        assertEquals("gpt-4o answers: " + userInput, agent.getString("roledesc_tag"));
        assertEquals("functioncall", agent.getString("rolemode"));
        assertEquals(prompt.getPkValue(), agent.getDynamicObjectCollection("gai_agent_prompt").get(0).getDynamicObject("prompt").getPkValue());
        assertEquals("1", agent.getString("enable"));
        // Once enabled, the agent's name field is locked on the form.
        assertFalse(form.isEnabled("name"));
    }

    @Test
    void playgroundChatsWithTheAgentsModelAndRole() {
        DynamicObject agent = quickCreate();
        FormView form = current();
        type("set llm gpt-4o", "set roledesc_tag \"You are an invoice assistant.\"", "op save",
                "custom gpt_gai chat {\"input\":\"How many open invoices?\",\"skillId\":\"" + agent.getPkValue() + "\"}");
        ThreadPools.awaitIdle(10000);
        // The answer arrives in pieces as "gpt_gai: data" JSON lines with action streamChat;
        // joining their contents gives the full answer.
        String answer = form.shown().stream().filter(s -> s.startsWith("gpt_gai: data "))
                .map(s -> JSON.parseObject(s.substring("gpt_gai: data ".length())))
                .filter(m -> "streamChat".equals(m.getString("action")))
                .map(m -> m.getJSONObject("data").getString("content")).collect(Collectors.joining());
        assertEquals("gpt-4o answers: How many open invoices? (following: You are an invoice assistant.)", answer);
        // The one chat turn is stored as two chat message rows.
        assertEquals(2, Store.get().loadAll("gai_chat_message").size());

        // 20,000,000 bytes is over 10M (10 × 1024 × 1024 = 10,485,760), so the image is refused
        // with a tip.
        type("custom gpt_gai saveFile {\"name\":\"big.png\",\"fileSize\":20000000,\"fileType\":\"png\"}");
        assertTrue(form.shown().contains("tip: 图片文件大小不允许超过10M。"));
    }

    @Test
    void fileRecordAndReferenceRelations() {
        FormView file = open("gai_file");
        type("upload attachmentpanelap " + writeFile(), "op save");
        DynamicObject stored = Store.get().loadAll("gai_file").get(0);
        assertEquals("manual.pdf", stored.getString("name"));
        // The file written by writeFile, "PDF sample text\n", is 16 bytes.
        assertEquals(16L, stored.getLong("filesize"));
        assertEquals(100000L, stored.getDynamicObject("createorg").getPkValue());
        assertEquals(stored.getPkValue(), file.getModel().getValue("fileid"));
        assertEquals("manual.pdf", kd.bos.servicehelper.AttachmentServiceHelper
                .getAttachments("gai_file", stored.getPkValue(), "attachmentpanelap").get(0).get("name"));

        DynamicObject repo1 = row("aikm_knl_manager", "number", "K1", "name", "Invoices");
        DynamicObject repo2 = row("aikm_knl_manager", "number", "K2", "name", "Contracts");
        DynamicObject agent = quickCreate();
        // Adding both knowledge bases as a repo skill and saving records one reference relation
        // per repo, each with the agent as its source.
        type("custom agent_edit addSkill {\"skillType\":\"repo\"}", "select K1 K2", "op save");
        assertEquals(2, Store.get().loadAll("gai_refrence_relation").size());
        assertEquals(agent.getLong("id"), Store.get().loadAll("gai_refrence_relation").get(0).getLong("srcid"));
        assertNotNull(repo1.getPkValue());
        assertNotNull(repo2.getPkValue());

        // Deleting the agent also removes its reference relations.
        type("close", "select " + agent.getString("number"), "op delete");
        assertTrue(Store.get().loadAll("gai_refrence_relation").isEmpty());
        assertNull(Store.get().load("gai_agent", agent.getPkValue()));
    }

    /** The answer an agent's turn streamed to the playground, and the run it came from. */
    private static JSONObject agentTurn(FormView form, DynamicObject agent, String input) {
        // Only lines shown after this point belong to this turn, so earlier answers are not picked
        // up.
        int before = form.shown().size();
        // Quotes in the input are escaped because it is placed inside a JSON string literal.
        type("custom gpt_gai chat {\"input\":\"" + input.replace("\"", "\\\"") + "\",\"skillId\":\"" + agent.getPkValue() + "\"}");
        ThreadPools.awaitIdle(20000);
        // orElseThrow fails the test when no streamed message of this turn carries a runId.
        return form.shown().subList(before, form.shown().size()).stream().filter(s -> s.startsWith("gpt_gai: data "))
                .map(s -> JSON.parseObject(s.substring("gpt_gai: data ".length())))
                .filter(m -> "streamChat".equals(m.getString("action")) && m.getJSONObject("data").containsKey("runId"))
                .map(m -> m.getJSONObject("data")).findFirst().orElseThrow();
    }

    @Test
    void functionCallAgentCallsItsRestfulAndMcpToolsAndItsPromptAndLogsTheSteps() {
        // Port 0 lets each server take a free port; start returns the port actually bound, which
        // goes into the tool URLs.
        Settings.set("toolapi.port", "0");
        Settings.set("mcp.port", "0");
        int api = ToolApiServer.start();
        int mcp = McpServerStandIn.start();
        // A RESTful tool with one GET operation that sends its city parameter as a query string.
        DynamicObject rest = row("gai_tool", "number", "weather", "name", "Weather", "tool_type", "restful_api", "enable", "1",
                "config_tag", "{\"url\":\"http://127.0.0.1:" + api + "\",\"apiList\":[{\"operationId\":\"GET_weather\",\"method\":\"get\","
                        + "\"location\":\"/weather\",\"inputParams\":{\"city\":{\"type\":\"string\",\"paramWay\":\"query\"}}}]}");
        // An MCP tool reached over /sse, with one add operation taking two numbers.
        DynamicObject mcpTool = row("gai_tool", "number", "calc", "name", "Calc", "tool_type", "mcp_tool", "enable", "1",
                "config_tag", "{\"url\":\"http://127.0.0.1:" + mcp + "/sse\",\"apiList\":[{\"operationId\":\"add\",\"enable\":\"1\","
                        + "\"inputParams\":{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}}}]}");
        type("open gai_prompt", "set number summary", "set name Summary", "set language_model gpt-4o",
                "set prompt_tag \"Summarise {{text}}\"", "op newentry", "set var text 0", "item tbmain bar_save", "close");
        DynamicObject agent = quickCreate();
        FormView form = current();
        // Each tool operation is selected with its own button id. "close" shuts the tool picker
        // before the prompt skill is added and the agent saved.
        type("set llm gpt-4o", "custom agent_edit addSkill {\"skillType\":\"tool\"}",
                "custom customcontrolap select_tool {\"toolId\":" + rest.getPkValue() + ",\"operationId\":\"GET_weather\",\"btnId\":\"b1\"}",
                "custom customcontrolap select_tool {\"toolId\":" + mcpTool.getPkValue() + ",\"operationId\":\"add\",\"btnId\":\"b2\"}",
                "close", "custom agent_edit addSkill {\"skillType\":\"prompt\"}", "select summary", "op save");
        assertEquals("functioncall", Store.get().load("gai_agent", agent.getPkValue()).getString("rolemode"));

        JSONObject weather = agentTurn(form, agent, "Use GET_weather city=Paris");
        assertTrue(weather.getString("content").contains("\"path\":\"/weather\",\"query\":{\"city\":\"Paris\"}"), weather.getString("content"));
        // The MCP add must return 2 + 40 = 42.
        assertTrue(agentTurn(form, agent, "Please add a=2 b=40").getString("content").contains("\"text\":\"42\""));
        // The prompt skill fills {{text}} with "sales grew" before calling the model.
        assertTrue(agentTurn(form, agent, "Use summary text=\"sales grew\"").getString("content").contains("(following: Summarise sales grew)"));

        // The trace for the weather turn's runId is the last shown line, and it must hold a
        // generation step and a tool step naming GET_weather.
        type("custom gpt_gai queryTraceLogs {\"runId\":\"" + weather.getString("runId") + "\"}");
        String trace = form.shown().get(form.shown().size() - 1);
        assertTrue(trace.contains("\"steptype\":\"generation\"") && trace.contains("\"steptype\":\"tool\"") && trace.contains("GET_weather"), trace);
    }

    @Test
    void aPromptSkillRunsInThePromptsStyleAfterItsRememberedTurns() {
        // The prompt remembers one earlier turn and, through its advanced style, sets temperature
        // 1.2.
        type("open gai_prompt", "set number summary", "set name Summary", "set language_model gpt-4o",
                "set prompt_tag \"Summarise {{text}}\"", "op newentry", "set var text 0", "set remembercount 1",
                "op advanced_style", "set stepper_temperature 1.2", "click btnok", "item tbmain bar_save", "close");
        DynamicObject agent = quickCreate();
        FormView form = current();
        type("set llm gpt-4o", "custom agent_edit addSkill {\"skillType\":\"prompt\"}", "select summary", "op save");
        agentTurn(form, agent, "Hello there");
        agentTurn(form, agent, "Use summary text=\"sales grew\"");
        // The model request for the prompt skill is found among the logged step inputs by its
        // filled template.
        JSONObject sent = JSON.parseObject(Store.get().loadAll("gai_log").stream().flatMap(l -> l.getDynamicObjectCollection("entryentity").stream())
                .map(step -> step.getString("stepinput")).filter(in -> in.contains("Summarise sales grew")).findFirst().orElseThrow());
        assertEquals(1.2, sent.getJSONObject("params").getDoubleValue("temperature"));
        // The first turn ("Hello there") and its answer sit between the system message and the new
        // question.
        assertEquals("system,user,assistant,user", sent.getJSONArray("messages").stream().map(m -> ((JSONObject) m).getString("role"))
                .collect(Collectors.joining(",")), "the remembered turn goes before the question");
    }

    @Test
    void reactAgentRunsItsFlowSearchesItsKnowledgeAndRetrievesFirstWhenAsked() throws Exception {
        String flow;
        try (java.io.InputStream in = AgentTest.class.getResourceAsStream("/process/order_flow.json")) {
            // The flow resource is parsed into a Flow and then re-encoded as Base64, which is the
            // form the process row stores.
            flow = kd.ai.gai.core.engine.json.JsonUtil.toBase64String(kd.ai.gai.core.engine.json.JsonUtil.fromJson(
                    new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), kd.ai.gai.core.engine.flow.Flow.class));
        }
        row("gai_process", "number", "order_status", "name", "Order status", "enable", "1", "flow", flow);
        // Two paragraphs, so a search for one city must return only its own paragraph.
        row("aikm_knl_manager", "number", "travel", "name", "Travel", "content", "Paris is sunny in June.\n\nBerlin is rainy in June.");
        DynamicObject agent = quickCreate();
        FormView form = current();
        // With a process and a repo skill on deepseek-r1, the saved agent's rolemode is react.
        type("set llm deepseek-r1", "custom agent_edit addSkill {\"skillType\":\"process\"}", "select order_status",
                "custom agent_edit addSkill {\"skillType\":\"repo\"}", "select travel", "op save");
        assertEquals("react", Store.get().load("gai_agent", agent.getPkValue()).getString("rolemode"));

        // The process tool's result wraps the flow's own model answer about order SO-7.
        assertTrue(agentTurn(form, agent, "Run order_status orderNo=SO-7").getString("content")
                .contains("(tool result: {\"result\":\"gpt-4o answers: Run order_status orderNo=SO-7 (following: You report the status of order SO-7.)\"})"));
        assertEquals("deepseek-r1 answers: Search travel query=Berlin (tool result: Berlin is rainy in June.)",
                agentTurn(form, agent, "Search travel query=Berlin").getString("content"));

        // With repoautocall on, knowledge is retrieved before the model call and placed in the
        // prompt under "Knowledge:".
        type("custom agent_edit repoAutoCallEdit {\"repoautocall\":\"1\"}", "op save");
        String answer = agentTurn(form, agent, "Is Paris sunny in June?").getString("content");
        assertTrue(answer.startsWith("deepseek-r1 answers: Is Paris sunny in June? (following:") && answer.contains("Knowledge:\nParis is sunny in June."), answer);
    }

    @Test
    void agentCallsItsInternalMcpOperationAndItsOpenApiThroughTheHostGatewayWithTheHostToken() {
        Settings.set("toolapi.port", "0");
        Settings.set("openapi.url", "http://127.0.0.1:" + ToolApiServer.start());
        // Builds an internal MCP tool from one OpenAPI operation and saves it; the agent then gets
        // that operation as a tool and a second operation as an openapi skill.
        type("open gai_tool_edit toolType=internal_mcp", "set tool_name Platform", "set tool_description Platform",
                "set tool_cloud 4001", "op addopenapi", "select 4201", "op save", "close");
        DynamicObject agent = quickCreate();
        FormView form = current();
        type("set llm gpt-4o", "custom agent_edit addSkill {\"skillType\":\"tool\"}", "custom customcontrolap select_tool {\"toolId\":"
                + Store.get().loadAll("gai_tool").get(0).getPkValue() + ",\"operationId\":\"4201\",\"btnId\":\"b1\"}", "close",
                "custom agent_edit addSkill {\"skillType\":\"openapi\"}", "select 4202", "op save");
        String users = agentTurn(form, agent, "Please GET_v2_bos_user_list orgNumber=root").getString("content");
        // The reflected request must carry the host's Bearer token in its authorization header.
        assertTrue(users.contains("\"path\":\"/v2/bos/user/list\",\"query\":{\"orgNumber\":\"root\"},\"headers\":{\"authorization\":\"Bearer tk-"), users);
        String org = agentTurn(form, agent, "Please bos_org_save name=North").getString("content");
        // The save operation is sent with its argument in the request body rather than the query.
        assertTrue(org.contains("\"path\":\"/v2/bos/org/save\"") && org.contains("\"body\":{\"name\":\"North\"}"), org);
    }

    @Test
    void mcpArrayParameterIsOfferedWithItsSchemasItemType() {
        Settings.set("mcp.port", "0");
        type("open gai_tool_edit toolType=mcp_tool", "set tool_name Weather", "set tool_description Weather",
                "set mcp_url http://127.0.0.1:" + McpServerStandIn.start() + "/sse", "op synctool", "op save", "close");
        DynamicObject agent = quickCreate();
        FormView form = current();
        type("custom agent_edit addSkill {\"skillType\":\"tool\"}", "custom customcontrolap select_tool {\"toolId\":"
                + Store.get().loadAll("gai_tool").get(0).getPkValue() + ",\"operationId\":\"weather\",\"btnId\":\"b1\"}", "close", "op save");
        String answer = agentTurn(form, agent, "What can you do?").getString("content");
        // The agent is given no model here, and the answer lists the tools offered. An array
        // parameter must appear with its items' type taken from the MCP schema.
        assertTrue(answer.contains("\"days\":{\"type\":\"array\",\"items\":{\"type\":\"number\"}}"), answer);
    }

    /**
     * Writes a 16-byte file to tmpdir/agenttest/manual.pdf, creating the folder if needed.
     * IOException is rethrown unchecked so the call can sit inside a type(...) argument.
     */
    private static String writeFile() {
        try {
            java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "agenttest/manual.pdf");
            f.getParentFile().mkdirs();
            java.nio.file.Files.writeString(f.toPath(), "PDF sample text\n");
            return f.getPath();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
