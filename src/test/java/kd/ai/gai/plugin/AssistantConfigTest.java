/*
 * Walks an assistant from creation to use. The first case creates one from the list's new
 * operation through the gai_assistant_create dialog. That dialog validates the name, saves a
 * disabled type C assistant, returns its id as JSON and opens the config form for it. The second
 * case saves an assistant from the config form, which first asks the gpt_skill control for its
 * skill list and stores the assistant once that control answers with doSaveSkillList. It then
 * checks the stored skill links and the H5 link, and that the H5 chat refuses the assistant while
 * it is disabled and serves it once enabled.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

/** Create an assistant through the release-channel dialog, configure it with skills, publish it to H5 and chat there. */
class AssistantConfigTest extends HostTest {

    @Test
    void releaseChannelDialogCreatesADisabledH5Assistant() {
        type("list gai_gpt_assistant_config");
        FormView list = current();
        type("op new");
        FormView dialog = current();
        assertEquals("gai_assistant_create", dialog.getFormId());
        type("set openingspeech \"I book tickets\"", "op dook");
        // Without a name the dialog stops with a tip message, so the second dook, sent after the
        // name is set, is the one that reaches the store.
        assertTrue(dialog.shown().contains("tip: 请输入助手名称。"));
        type("set name \"Travel assistant\"", "op dook");

        // The dialog saves the assistant as type C with enable "0", that is, disabled.
        DynamicObject saved = Store.get().loadAll("gai_gpt_assistant_config").get(0);
        assertEquals("C", saved.getString("type"));
        assertEquals("0", saved.getString("enable"));
        assertEquals("Travel assistant", saved.getString("name"));
        // The returned data is a JSON string holding chooseType and the new pkId, which matches
        // the stored id.
        JSONObject returned = JSON.parseObject((String) dialog.returnData());
        assertEquals("C", returned.getString("chooseType"));
        assertEquals(saved.getLong("id"), returned.getLongValue("pkId"));
        // After the dialog closes, the config form of the new assistant is on top.
        assertEquals("gai_gpt_assistant_config", current().getFormId());
        assertEquals(saved.getLong("id"), current().getModel().getValue("id"));
        // The search covers only entries logged after closing, so the refreshed list rows must
        // come from the close itself.
        int before = list.shown().size();
        type("close");
        assertTrue(list.shown().subList(before, list.shown().size()).stream().anyMatch(s -> s.startsWith("billlistap: rows") && s.contains("Travel assistant")), list.shown().toString());
    }

    @Test
    void configuresSkillsPublishesToH5AndChatsThere() {
        // The process is saved directly to the store so that its id can be offered as a PROCESS
        // skill.
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("gai_process");
        process.set("number", "P001");
        process.set("name", "Order status");
        process.set("servicedesc", "Tracks orders");
        process.set("enable", "1");
        Store.get().save(process);

        FormView config = open("gai_gpt_assistant_config");
        type("set name \"Sales assistant\"", "set number ASS-1", "set asstype C", "set isguest true", "op save");
        // op save sends preSaveSkillList to the gpt_skill control and leaves the store empty; the
        // save completes when the control answers.
        assertTrue(config.shown().contains("gpt_skill: data {\"action\":\"preSaveSkillList\"}"));
        assertTrue(Store.get().loadAll("gai_gpt_assistant_config").isEmpty());

        // The skill list is a JSON string inside the event JSON, hence the doubled escaping; it
        // names the process id with type PROCESS.
        type("custom gpt_skill doSaveSkillList {\"skillList\":\"[{\\\"id\\\":\\\"" + process.getLong("id") + "\\\",\\\"type\\\":\\\"PROCESS\\\"}]\"}");
        DynamicObject assistant = Store.get().loadAll("gai_gpt_assistant_config").get(0);
        assertEquals("C", assistant.getString("type"));
        List<DynamicObject> skills = Store.get().loadAll("gai_skill");
        assertEquals(1, skills.size());
        assertEquals(process.getLong("id"), skills.get(0).getLong("skillid"));
        // Each skill row links the process id, as skillid, to the assistant id.
        assertEquals(assistant.getLong("id"), skills.get(0).getLong("assistantid"));
        // reduce keeps the last h5url text entry, the link written after saving; it carries the
        // account, the assistant id and userId=guest because isguest was set.
        String url = config.shown().stream().filter(s -> s.startsWith("h5url: text ")).reduce((a, b) -> b).get();
        assertTrue(url.endsWith("ai/h5/chat.do?accountId=100001&assistant=" + assistant.getLong("id") + "&userId=guest"));

        FormView h5 = open("gai_h5_assistant_chat", "assistant", String.valueOf(assistant.getLong("id")));
        // The assistant was saved disabled, so the H5 chat shows an error.
        assertTrue(h5.shown().stream().anyMatch(s -> s.startsWith("error: ")));
        // Enabling the selected assistant from the list lets the H5 chat push its data with the
        // assistant name.
        type("list gai_gpt_assistant_config", "select " + assistant.getLong("id"), "op enable");
        h5 = open("gai_h5_assistant_chat", "assistant", String.valueOf(assistant.getLong("id")));
        assertTrue(h5.shown().stream().anyMatch(s -> s.startsWith("gpt_gai: data ") && s.contains("\"assistantName\":\"Sales assistant\"")));
        // getSkillList with the session id from the page cache answers processList with an empty
        // data array.
        type("custom gpt_gai getSkillList {\"id\":\"" + h5.getPageCache().get("chatSessionId") + "\"}");
        assertTrue(h5.shown().stream().anyMatch(s -> s.startsWith("gpt_gai: data {\"data\":[],\"action\":\"processList\"")));
        // An empty request also gets a processList answer, looked for among the entries logged
        // after that call.
        int before = h5.shown().size();
        type("custom gpt_gai getSkillList {}");
        assertTrue(h5.shown().subList(before, h5.shown().size()).stream().anyMatch(s -> s.contains("\"action\":\"processList\"")));

        // Clicking the copy panel opens the share form, which lists each skill as its name and
        // service description joined by a full-width colon.
        config.getControl("copyflexpanelap").click();
        assertEquals("gai_h5_share_url", current().getFormId());
        assertTrue(current().shown().stream().anyMatch(s -> s.startsWith("agentlist: text Order status：Tracks orders")), current().shown().toString());
    }
}
