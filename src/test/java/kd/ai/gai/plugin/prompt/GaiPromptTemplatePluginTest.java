/*
 * Covers the prompt form end to end: saving and validating prompts, the playground chat, retrieval
 * from attached repositories, stopping a stream, model failures, and prompt optimisation. It also
 * covers custom model styles, copying to and from templates, list display, import, and the
 * repository switch. The model server starts once for the class, and each test adds a G1 group row
 * first. The tests share three helpers. One fills an unsaved prompt. One waits for background work
 * and collects the JSON messages pushed to the playground control. One looks for a tip message.
 */
package kd.ai.gai.plugin.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

class GaiPromptTemplatePluginTest extends HostTest {

    @BeforeAll
    static void modelService() {
        startModelServer();
    }

    @BeforeEach
    void group() {
        // Tests that save to a template select G1, and the import test names G1 as an existing
        // group.
        row("gai_prompt_temp_group", "number", "G1", "name", "General");
    }

    /**
     * Builds prompt P001 on gpt-4o with one input variable, "text", on entry row 0, and leaves it
     * unsaved for the caller.
     */
    private static FormView newPrompt() {
        FormView prompt = open("gai_prompt");
        type("set number P001", "set name \"Invoice summary\"", "set language_model gpt-4o",
                "set prompt_tag \"Summarise {{text}}\"", "op newentry", "set var text 0", "set var_name Text 0");
        return prompt;
    }

    private static List<JSONObject> playground(FormView view) {
        // Waits up to 10000 ms for background work. It then parses every message pushed to the
        // playground after the fixed prefix, in push order, so callers take the last one as the
        // final result.
        ThreadPools.awaitIdle(10000);
        return view.shown().stream().filter(s -> s.startsWith("gai_gpt_playground: data "))
                .map(s -> JSON.parseObject(s.substring("gai_gpt_playground: data ".length()))).collect(Collectors.toList());
    }

    /**
     * Only messages starting with "tip: " count, and the text may appear anywhere in them.
     */
    private static boolean tip(FormView view, String text) {
        return view.shown().stream().anyMatch(s -> s.startsWith("tip: ") && s.contains(text));
    }

    @Test
    void savesAPromptWithItsVariablesAndServiceName() {
        FormView prompt = newPrompt();
        // Saving fills the service name from the chosen model and adds a default gpt_output output
        // row, though newPrompt never adds one. It also clears the form's changed flag.
        type("item tbmain bar_save");
        DynamicObject saved = Store.get().loadAll("gai_prompt").get(0);
        assertEquals("Invoice summary", saved.getString("name"));
        assertEquals("GPT-4o on the model stand-in", saved.getString("service_name"));
        assertEquals("text", saved.getDynamicObjectCollection("var_configs").get(0).getString("var"));
        assertEquals("gpt_output", saved.getDynamicObjectCollection("out_var_configs").get(0).getString("out_var"));
        assertFalse(saved.getBoolean("isdraft"));
        assertFalse(prompt.getModel().getDataChanged());
    }

    @Test
    void refusesBadVariablesMissingOutputsAndUnknownModels() {
        FormView prompt = newPrompt();
        // "user-id" has a hyphen, so saving is refused: variables may use only English letters,
        // digits and underscores.
        type("set var user-id 0", "item tbmain bar_save");
        assertTrue(tip(prompt, "变量只能输入英文字母、数字和下划线"));
        // Rows 0 and 1 both named "text" trip the duplicate-variable check.
        type("set var text 0", "op newentry", "set var text 1", "item tbmain bar_save");
        assertTrue(tip(prompt, "变量不可重复"));
        // With two rows already present, four more newentry calls would make six, but the form
        // stops at five and shows the limit tip.
        type("set var text2 1", "op newentry", "op newentry", "op newentry", "op newentry");
        assertTrue(tip(prompt, "变量个数限制5个"));
        assertEquals(5, prompt.getModel().getEntryRowCount("var_configs"));
        // Removing the only output row blocks saving even though all five variables are now valid.
        type("set var text3 2", "set var text4 3", "set var text5 4", "delrow out_var_configs 0", "item tbmain bar_save");
        assertTrue(tip(prompt, "输出变量至少配置一个"));
        // None of the refused saves stored a prompt; only preset rows remain.
        assertTrue(Store.get().loadAll("gai_prompt").stream().allMatch(p -> p.getBoolean("ispreset")));
        // An unknown model is not accepted: the field keeps gpt-4o and a confirm dialog reports
        // that no language model is configured.
        type("set language_model missing-model");
        assertEquals("gpt-4o", prompt.getModel().getValue("language_model"));
        assertTrue(prompt.shown().stream().anyMatch(s -> s.startsWith("confirm: 未配置语言模型")));
    }

    @Test
    void playgroundStreamsTheModelsAnswerToThisPrompt() {
        FormView prompt = newPrompt();
        // The initial event puts a chat session id in the page cache, and the stored messages must
        // carry that same id.
        type("custom gai_gpt_playground initial {}");
        String session = prompt.getPageCache().get("chatSessionId");
        type("custom gai_gpt_playground playgroundChat {\"input\":\"Q3 sales?\",\"llm\":\"gpt-4o\",\"llmStyle\":\"BALANCE\","
                + "\"stream\":true,\"promptTemplate\":\"Summarise {{text}}\",\"variableMap\":{\"text\":\"Q3 revenue grew 12%\"}}");
        List<JSONObject> pushed = playground(prompt);
        // With streaming on, streamChat messages arrive first and the final promptTestResult is
        // pushed last.
        assertTrue(pushed.stream().anyMatch(m -> "streamChat".equals(m.getString("action"))));
        JSONObject result = pushed.get(pushed.size() - 1);
        assertEquals("promptTestResult", result.getString("action"));
        String answer = result.getJSONObject("data").getString("content");
        // The answer repeats the input and the template with {{text}} replaced by the value from
        // variableMap.
        assertEquals("gpt-4o answers: Q3 sales? (following: Summarise Q3 revenue grew 12%)", answer);
        assertEquals(answer, result.getJSONObject("data").getJSONObject("output").getString("prompt_output"));
        List<DynamicObject> messages = Store.get().loadAll("gai_chat_message");
        // The chat stores two messages, and the second holds the answer under the session id.
        assertEquals(2, messages.size());
        assertEquals(session, messages.get(1).getString("chatsessionid"));
        assertEquals(answer, messages.get(1).getString("content"));
    }

    @Test
    void playgroundGivesTheModelTheNearestChunksOfThePromptsRepos(@TempDir Path dir) throws Exception {
        startRepoServers();
        Path file = dir.resolve("invoices.txt");
        Files.writeString(file, "Invoice 1001 from Acme totals 500 EUR.");
        // Builds a repository from one text file and indexes it with bar_handle, allowing up to
        // 30000 ms for indexing.
        type("open gai_repo_info", "set number INV", "set name Invoices", "set index_method text-embedding-ada-002", "set metric_type L2",
                "op newfile", "upload attachmentpanelap " + file, "click btnok", "item tbmain bar_handle");
        ThreadPools.awaitIdle(30000);
        FormView prompt = newPrompt();
        // The repository is attached and the prompt saved before chatting, so the retrieval step
        // can see it.
        type("op custom_newrepo", "select " + Store.get().loadAll("gai_repo_info").get(0).getString("number"), "item tbmain bar_save",
                "custom gai_gpt_playground initial {}", "custom gai_gpt_playground playgroundChat {\"input\":\"What does invoice 1001 total?\","
                        + "\"llm\":\"gpt-4o\",\"stream\":false,\"promptTemplate\":\"Summarise {{text}}\",\"variableMap\":{\"text\":\"it\"}}");
        List<JSONObject> pushed = playground(prompt);
        // The retrieved passage is added after the filled template, under a fixed "Answer from
        // these passages" heading.
        assertEquals("gpt-4o answers: What does invoice 1001 total? (following: Summarise it\n\nAnswer from these passages:\n"
                + "Invoice 1001 from Acme totals 500 EUR.\n)", pushed.get(pushed.size() - 1).getJSONObject("data").getString("content"));
        // The first logged step records that the vector retriever ran.
        assertEquals("vector_retriever", Store.get().loadAll("gai_log").get(0).getDynamicObjectCollection("entryentity").get(0).getString("steptype"));
    }

    @Test
    void stopStreamEndsTheAnswerEarly() {
        // Slowing each model chunk to 300 ms makes sure the stop request arrives before the answer
        // is complete.
        Settings.set("model.chunk.ms", "300");
        try {
            FormView prompt = newPrompt();
            type("custom gai_gpt_playground initial {}", "setting shell.wait.ms 0",
                    "custom gai_gpt_playground playgroundChat {\"input\":\"a long question\",\"llm\":\"gpt-4o\","
                            + "\"llmStyle\":\"BALANCE\",\"stream\":true,\"promptTemplate\":\"\",\"variableMap\":{}}",
                    "custom gai_gpt_playground stopStream {\"taskId\":\"t\"}");
            JSONObject result = playground(prompt).stream().filter(m -> "promptTestResult".equals(m.getString("action")))
                    .findFirst().orElseThrow();
            // The answer starts "gpt-4o answers: a long question", so stopping early means the
            // word "question" never arrives.
            assertTrue(result.getJSONObject("data").getBoolean("stopped"));
            assertFalse(result.getJSONObject("data").getString("content").contains("question"));
        } finally {
            // Both settings are cleared in finally so later tests run at normal speed even when an
            // assertion fails.
            Settings.set("model.chunk.ms", null);
            Settings.set("shell.wait.ms", null);
        }
    }

    @Test
    void aModelServiceFailureReachesThePlaygroundAsAnError() {
        DynamicObject broken = Store.get().load("aicc_service", 2001L);
        // The stored service's llm is changed to a model the server reports as not found, so the
        // chat fails.
        broken.set("llm", "retired-model");
        Store.get().save(broken);
        FormView prompt = newPrompt();
        type("custom gai_gpt_playground initial {}", "custom gai_gpt_playground playgroundChat {\"input\":\"hi\","
                + "\"llm\":\"gpt-4o\",\"llmStyle\":\"BALANCE\",\"stream\":false,\"promptTemplate\":\"x\",\"variableMap\":{}}");
        // playground is called twice; the second call waits again and re-reads the same pushed
        // messages.
        JSONObject last = playground(prompt).get(playground(prompt).size() - 1);
        assertEquals("error", last.getString("action"));
        assertTrue(last.getString("message").contains("retired-model not found"));
    }

    @Test
    void optimiseFillsTheTemplateAndTakesTheAnswer() {
        FormView prompt = newPrompt();
        // Optimising opens a simple chat whose input embeds the prompt name in quotes and the
        // current template.
        type("click flexoptimize");
        FormView chat = current();
        assertEquals("gai_simple_chat", chat.getFormId());
        String userInput = chat.getFormShowParameter().getCustomParam("userInput");
        assertTrue(userInput.contains("“Invoice summary”") && userInput.contains("Summarise {{text}}"), userInput);
        // Confirming writes the model's answer back into prompt_tag.
        type("click btnok");
        String optimised = (String) prompt.getModel().getValue("prompt_tag");
        assertEquals("gpt-4o answers: " + userInput, optimised);

        FormView settings = open("gai_prompt_optimize_cfg");
        // Saved optimisation settings change the next run. It uses the deepseek-r1 service and the
        // rewritten template with {{prompt}} filled by the current prompt text.
        type("set llm deepseek-r1", "set codeeditap \"Rewrite {{prompt}}\"", "op save");
        type("close", "click flexoptimize");
        assertEquals("deepseek-r1", current().getFormShowParameter().getCustomParam("serviceNumber"));
        assertEquals("Rewrite " + optimised, current().getFormShowParameter().getCustomParam("userInput"));
        type("close");
        settings = open("gai_prompt_optimize_cfg");
        // Resetting restores a default template containing {{prompt}} and removes the stored
        // parameter rows.
        type("op reset", "answer ok");
        assertTrue(((CodeEdit) settings.getControl("codeeditap")).getText().contains("{{prompt}}"));
        assertTrue(Store.get().loadAll("gai_n2a_param_config").isEmpty());
    }

    @Test
    void optimiseWithAFailingModelKeepsThePrompt() {
        DynamicObject broken = Store.get().load("aicc_service", 2001L);
        broken.set("llm", "retired-model");
        Store.get().save(broken);
        FormView prompt = newPrompt();
        type("click flexoptimize", "click btnok");
        // The failed model call leaves the original template in place.
        assertEquals("Summarise {{text}}", prompt.getModel().getValue("prompt_tag"));
    }

    @Test
    void customModelParametersBecomeTheCustomStyle() {
        FormView prompt = newPrompt();
        // Setting custom parameters switches the style to CUSTOM. It stores them as JSON in
        // customstyle, along with a top_p value that was never typed.
        type("op advanced_style", "set stepper_temperature 1.2", "set stepper_max_tokens 8192", "click btnok");
        assertEquals("CUSTOM", prompt.getModel().getValue("model_style"));
        JSONObject style = JSON.parseObject((String) prompt.getModel().getValue("customstyle"));
        assertEquals(1.2, style.getDoubleValue("temperature"));
        assertEquals(8192, style.getIntValue("max_tokens"));
        assertTrue(style.containsKey("top_p"));
    }

    @Test
    void copiesToAndFromTemplatesAttachesReposAndExpandsTheText() {
        // Attaching this repository later copies its type and file total into the prompt's
        // repository row.
        row("gai_repo_info", "number", "R1", "name", "Handbook", "type", "doc", "file_total", 3);
        newPrompt();
        // Copying to group G1 creates a template owned by the configured org and opens the
        // template form.
        type("item tbmain bar_save", "op totemplate", "select G1");
        DynamicObject template = Store.get().loadAll("gai_prompt_template").get(0);
        assertEquals("Invoice summary", template.getString("name"));
        assertNotNull(template.getString("number"));
        assertEquals(Settings.getLong("org.id"), template.getLong("org"));
        assertEquals("gai_prompt_template", current().getFormId());

        // Creating a prompt from the template copies its text and its variable rows.
        type("close", "open gai_prompt", "op fromtemplate", "select " + template.getString("number"));
        FormView copy = current();
        assertEquals("Summarise {{text}}", copy.getModel().getValue("prompt_tag"));
        assertEquals("text", copy.getModel().getValue("var", 0));

        type("op custom_newrepo", "select R1");
        assertEquals(3, copy.getModel().getValue("doc_total", 0));
        assertEquals("doc", copy.getModel().getValue("repotype", 0));

        // The expanded editor's text replaces prompt_tag only when saveprompt is pressed.
        type("op expand", "set largecontent_tag \"Summarise {{text}} for the board\"", "op saveprompt");
        assertEquals("Summarise {{text}} for the board", copy.getModel().getValue("prompt_tag"));
    }

    @Test
    void theListShowsServiceNamesAndImportsAddRows(@TempDir Path dir) throws Exception {
        newPrompt();
        type("item tbmain bar_save", "close");
        Path file = dir.resolve("prompts.json");
        Files.writeString(file, "[{\"number\":\"P100\",\"name\":\"Imported\",\"language_model\":\"deepseek-r1\","
                + "\"prompt_tag\":\"Translate {{text}}\"}]");
        type("open gai_prompt", "import " + file);
        // The one imported row brings the stored prompt count to three.
        assertEquals(3, Store.get().loadAll("gai_prompt").size());
        type("list gai_prompt");
        String rows = current().shown().stream().filter(s -> s.contains("rows 3 of 3")).findFirst().orElseThrow();
        assertTrue(rows.contains("P001 Invoice summary GPT-4o on the model stand-in"), rows);
        assertTrue(rows.contains("P100 Imported DeepSeek-R1 on the model stand-in"), rows);

        Files.writeString(file, "[{\"number\":\"P100\",\"name\":\"Reimported\",\"var_configs\":[{\"var\":\"text\",\"var_name\":\"Text\"}]}]");
        // Importing the same override file twice updates P100 in place, so the count stays three
        // and the variable rows come from the file.
        type("close", "open gai_prompt", "import " + file + " importtype=override", "import " + file + " importtype=override");
        List<DynamicObject> prompts = Store.get().loadAll("gai_prompt");
        assertEquals(3, prompts.size());
        assertEquals("Reimported", prompts.get(1).getString("name"));
        assertEquals("text", prompts.get(1).getDynamicObjectCollection("var_configs").get(0).getString("var"));
    }

    @Test
    void anImportedPromptIsOfferedToAgentsAndAMissingGroupFailsItsRow(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("prompts.json");
        // The second row names a group that does not exist, so that row fails while the first is
        // still imported.
        Files.writeString(file, "[{\"number\":\"P100\",\"name\":\"Imported\",\"group\":{\"number\":\"G1\"},\"var_configs\":[{\"var\":\"text\"}]},"
                + "{\"number\":\"P101\",\"name\":\"Lost\",\"group\":{\"number\":\"G9\"}}]");
        open("gai_prompt");
        type("import " + file);
        assertTrue(Store.get().loadAll("gai_prompt").stream().noneMatch(p -> p.getString("number").equals("P101")));
        DynamicObject imported = Store.get().loadAll("gai_prompt").stream().filter(p -> p.getString("number").equals("P100")).findFirst().orElseThrow();
        // var_type is omitted in the file and becomes "String" on import.
        assertEquals("String", imported.getDynamicObjectCollection("var_configs").get(0).getString("var_type"));

        // Adding a prompt skill to a new agent must list the imported prompt.
        type("close", "list gai_agent", "op new", "set name Helper", "click btnok", "set llm gpt-4o",
                "custom agent_edit addSkill {\"skillType\":\"prompt\"}");
        assertTrue(current().shown().stream().anyMatch(s -> s.contains("billlistap: rows") && s.contains("P100 Imported")), current().shown().toString());
    }

    @Test
    void aListStillNamesModelsAfterAnotherListCloses() {
        newPrompt();
        // Two lists are opened and one is closed; the remaining list's page must still render
        // model names.
        type("item tbmain bar_save", "close", "list gai_prompt", "list gai_prompt", "close", "page 1");
        // The last "rows 2 of 2" message is taken, so the check sees the page shown after the
        // other list closed.
        String rows = current().shown().stream().filter(s -> s.contains("rows 2 of 2")).reduce((a, b) -> b).orElseThrow();
        assertTrue(rows.contains("P001 Invoice summary GPT-4o on the model stand-in GPT-4o on the model stand-in"),
                "the model column, then the service name: " + rows);
    }

    @Test
    void theRepoSwitchSavedInTheParametersShowsTheRepoSettings() {
        // The repository settings start hidden (FALSE).
        assertEquals(Boolean.FALSE, open("gai_prompt").isVisible("adv_repo_config"));
        open("gai_n2a_param_config");
        type("set name prompt_repo_enable", "set value 1", "op save");
        // After prompt_repo_enable is saved as 1, visibility reads null rather than FALSE, so the
        // form no longer hides the section.
        assertEquals(null, open("gai_prompt").isVisible("adv_repo_config"));
    }
}
