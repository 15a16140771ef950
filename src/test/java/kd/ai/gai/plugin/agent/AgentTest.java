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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

/** Jobs J36-J39: quick-create and list care, configure and enable, playground chat, files and reference relations. */
class AgentTest extends HostTest {

    @BeforeAll
    static void modelService() {
        startModelServer();
    }

    private static DynamicObject row(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** Quick-creates "Invoice helper" from the agent list; the new agent's form is left open. */
    private static DynamicObject quickCreate() {
        type("list gai_agent", "op new", "set name \"Invoice helper\"", "click btnok");
        return Store.get().loadAll("gai_agent").get(0);
    }

    @Test
    void quickCreateOpensTheAgentAndTheListRefusesToDeleteOneInUse() {
        DynamicObject agent = quickCreate();
        assertEquals("gai_agent", current().getFormId());
        assertEquals(agent.getString("number"), agent.getString("agentname"));
        assertEquals(agent.getString("number"), current().getModel().getValue("number"));
        assertEquals("custom", agent.getString("type"));
        assertEquals("0", agent.getString("enable"));
        assertEquals("deepseek-r1", agent.getString("llm"));
        assertEquals("#EAF6FF", agent.getString("bgcolor"));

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
        row("gai_prompt_template", "number", "T1", "name", "Polite", "prompt_tag", "Always answer politely.");
        DynamicObject prompt = row("gai_prompt", "number", "P1", "name", "Invoice prompt", "enable", "1");
        Store.get().loadAll("aicc_service").stream().filter(s -> "gpt-4o".equals(s.getString("number")))
                .forEach(s -> {
                    s.set("modeltags", "[{\"tagKey\":\"function_call\"}]");
                    Store.get().save(s);
                });
        quickCreate();
        FormView form = current();
        type("set llm gpt-4o", "click llmstyleflex_precision", "set remembercount -3",
                "set roledesc \"You help with invoices.\"", "click flextemplate", "select T1");
        assertEquals("#####Polite#####\r\nAlways answer politely.\r\n\r\n", form.getModel().getValue("roledesc_tag"));
        type("click flexoptimize");
        assertTrue(((String) current().getFormShowParameter().getCustomParam("userInput")).contains("Always answer politely."));
        type("return {\"message\":\"You are an invoice assistant.\"}",
                "custom agent_edit addSkill {\"skillType\":\"prompt\"}", "select P1", "op save", "op enable");

        DynamicObject agent = Store.get().loadAll("gai_agent").get(0);
        assertEquals("GPT-4o on the model stand-in", agent.getString("llmname"));
        assertEquals("PRECISION", agent.getString("llmstyle"));
        assertEquals(0, agent.getInt("remembercount"));
        assertEquals("You are an invoice assistant.", agent.getString("roledesc_tag"));
        assertEquals("functioncall", agent.getString("rolemode"));
        assertEquals(prompt.getPkValue(), agent.getDynamicObjectCollection("gai_agent_prompt").get(0).getDynamicObject("prompt").getPkValue());
        assertEquals("1", agent.getString("enable"));
        assertFalse(form.isEnabled("name"));
    }

    @Test
    void playgroundChatsWithTheAgentsModelAndRole() {
        DynamicObject agent = quickCreate();
        FormView form = current();
        type("set llm gpt-4o", "set roledesc_tag \"You are an invoice assistant.\"", "op save",
                "custom gpt_gai chat {\"input\":\"How many open invoices?\",\"skillId\":\"" + agent.getPkValue() + "\"}");
        ThreadPools.awaitIdle(10000);
        String answer = form.shown().stream().filter(s -> s.startsWith("gpt_gai: data "))
                .map(s -> JSON.parseObject(s.substring("gpt_gai: data ".length())))
                .filter(m -> "streamChat".equals(m.getString("action")))
                .map(m -> m.getJSONObject("data").getString("content")).collect(Collectors.joining());
        assertEquals("gpt-4o answers: How many open invoices? (following: You are an invoice assistant.)", answer);
        assertEquals(2, Store.get().loadAll("gai_chat_message").size());

        type("custom gpt_gai saveFile {\"name\":\"big.png\",\"fileSize\":20000000,\"fileType\":\"png\"}");
        assertTrue(form.shown().contains("tip: 图片文件大小不允许超过10M。"));
    }

    @Test
    void fileRecordAndReferenceRelations() {
        FormView file = open("gai_file");
        type("upload attachmentpanelap " + writeFile(), "op save");
        DynamicObject stored = Store.get().loadAll("gai_file").get(0);
        assertEquals("manual.pdf", stored.getString("name"));
        assertEquals(16L, stored.getLong("filesize"));
        assertEquals(100000L, stored.getDynamicObject("createorg").getPkValue());
        assertEquals(stored.getPkValue(), file.getModel().getValue("fileid"));
        assertEquals("manual.pdf", kd.bos.servicehelper.AttachmentServiceHelper
                .getAttachments("gai_file", stored.getPkValue(), "attachmentpanelap").get(0).get("name"));

        DynamicObject repo1 = row("aikm_knl_manager", "number", "K1", "name", "Invoices");
        DynamicObject repo2 = row("aikm_knl_manager", "number", "K2", "name", "Contracts");
        DynamicObject agent = quickCreate();
        type("custom agent_edit addSkill {\"skillType\":\"repo\"}", "select K1 K2", "op save");
        assertEquals(2, Store.get().loadAll("gai_refrence_relation").size());
        assertEquals(agent.getLong("id"), Store.get().loadAll("gai_refrence_relation").get(0).getLong("srcid"));
        assertNotNull(repo1.getPkValue());
        assertNotNull(repo2.getPkValue());

        type("close", "select " + agent.getString("number"), "op delete");
        assertTrue(Store.get().loadAll("gai_refrence_relation").isEmpty());
        assertNull(Store.get().load("gai_agent", agent.getPkValue()));
    }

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
