/*
 * Exercises the conversation panel by sending custom events to its gpt_gai control and reading
 * back, from the shown log, what the panel pushes to that control. pushed() waits for the thread
 * pools to go idle before parsing each gpt_gai data entry, so answers streamed on background
 * threads are complete when read. last() picks the latest message of one action. The cases cover a
 * licence check that hides the panel icon and empties skill lists, chats stored as two
 * gai_chat_message rows per exchange, and stopping a stream. They also cover session history and
 * feedback, forms, bills and file previews opened from chat, and assistant skills loaded into the
 * flow context.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

/** The assistant panel behind its licence check, its chat history, pages and files opened from chat. */
class AssistantPanelTest extends HostTest {

    @BeforeAll
    static void modelService() {
        startRepoServers();
    }

    private static List<JSONObject> pushed(FormView view) {
        // Waits up to 10 000 ms for background work so streamed messages are in the log; the
        // prefix is cut off before parsing.
        ThreadPools.awaitIdle(10000);
        return view.shown().stream().filter(s -> s.startsWith("gpt_gai: data "))
                .map(s -> JSON.parseObject(s.substring("gpt_gai: data ".length()))).collect(Collectors.toList());
    }

    private static JSONObject last(FormView view, String action) {
        List<JSONObject> all = pushed(view).stream().filter(m -> action.equals(m.getString("action"))).collect(Collectors.toList());
        // Returns null when the action was never pushed, which the deleteChat and streamChat
        // checks rely on.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Opens the conversation form and starts a chat behind the licence check. */
    private static FormView chatPanel() {
        FormView panel = open("gai_gpt_conversation");
        type("custom gpt_gai newChat {}");
        return panel;
    }

    @Test
    void panelIsRefusedByTheLicenceThenChatsAndStops() throws InterruptedException {
        FormView panel = open("gai_gpt_conversation");
        // Before a chat starts, the initial message hides the icon and carries no session id.
        JSONObject init = last(panel, "initial").getJSONObject("data");
        assertFalse(init.getBooleanValue("showIcon"));
        assertFalse(init.containsKey("chatSessionId"));

        type("custom gpt_gai newChat {}");
        // newChat returns the new session id, which the stored messages carry later.
        String sid = last(panel, "newChat").getJSONObject("data").getString("id");
        type("custom gpt_gai chat {\"input\":\"How are sales this month?\"}");
        // The answer arrives as several streamChat pieces; joining their content gives the whole
        // text, which here ends with the question.
        String answer = pushed(panel).stream().filter(m -> "streamChat".equals(m.getString("action")))
                .map(m -> m.getJSONObject("data").getString("content")).collect(Collectors.joining());
        assertTrue(answer.endsWith("How are sales this month?"));
        List<DynamicObject> messages = Store.get().loadAll("gai_chat_message");
        // One exchange stores two rows, the question and then the answer; the second row holds the
        // joined answer under the session id.
        assertEquals(2, messages.size());
        assertEquals(sid, messages.get(1).getString("chatsessionid"));
        assertEquals(answer, messages.get(1).getString("content"));

        type("custom gpt_gai newChat {}");
        // A second newChat gives a different session id.
        assertNotEquals(sid, last(panel, "newChat").getJSONObject("data").getString("id"));

        // model.chunk.ms slows the stream to one piece per 300 ms so the stop lands mid-stream;
        // the finally clears the setting for later cases.
        Settings.set("model.chunk.ms", "300");
        try {
            CustomControl chat = panel.getControl("gpt_gai");
            chat.customEvent("chat", "{\"input\":\"one two three four five six\"}");
            // At 300 ms a piece, 500 ms leaves most of the six words unsent when stopStream
            // arrives.
            Thread.sleep(500);
            chat.customEvent("stopStream", "{\"taskId\":\"t1\",\"flowId\":\"0\"}");
            ThreadPools.awaitIdle(10000);
        } finally {
            Settings.set("model.chunk.ms", null);
        }
        // Rows 0 and 1 are the first exchange, so row 3 is the stopped answer, stored with what
        // was streamed before the stop and lacking the last word.
        String stopped = Store.get().loadAll("gai_chat_message").get(3).getString("content");
        assertFalse(stopped.endsWith("six"));
    }

    @Test
    void historyIsListedRenamedDeletedAndGetsFeedback() {
        FormView panel = chatPanel();
        type("custom gpt_gai chat {\"input\":\"sales of March\"}");
        ThreadPools.awaitIdle(10000);
        // The session title is taken from the first question, so searching for March finds it.
        type("custom gpt_gai getChatInfoList {\"pageSize\":20,\"lastId\":0,\"searchKey\":\"March\"}");
        JSONObject session = last(panel, "getChatInfoList").getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("sales of March", session.getString("title"));
        String id = session.getString("id");
        // keepAlive after the item list must add no error entry to the panel.
        type("custom gpt_gai getChatItemList {\"pageSize\":20,\"lastId\":0}", "custom gpt_gai keepAlive {}");
        // total counts both messages of the exchange.
        assertEquals(2, last(panel, "getChatItemList").getJSONObject("data").getIntValue("total"));
        assertTrue(panel.shown().stream().noneMatch(s -> s.startsWith("error: ")), panel.shown().toString());

        type("custom gpt_gai renameChat {\"sessionId\":\"" + id + "\",\"title\":\"March sales\"}");
        // Renaming writes the session's name field.
        assertEquals("March sales", Store.get().loadAll("gai_chat_session").get(0).getString("name"));
        type("custom gpt_gai deleteChat {\"sessionId\":\"" + id + "\"}");
        // Deleting sets enable to "0" while the row itself stays in the store.
        assertEquals("0", Store.get().loadAll("gai_chat_session").get(0).getString("enable"));
        assertTrue(last(panel, "deleteChat") != null);

        type("custom gpt_gai saveMsgFeedback {\"answer\":\"ok\",\"content\":\"wrong figures\"}");
        assertEquals("wrong figures", Store.get().loadAll("gai_user_feedback").get(0).getString("content"));
        // A 256-character content is refused: no second row is stored and an error entry is shown.
        type("custom gpt_gai saveMsgFeedback {\"content\":\"" + "x".repeat(256) + "\"}");
        assertEquals(1, Store.get().loadAll("gai_user_feedback").size());
        assertTrue(panel.shown().stream().anyMatch(s -> s.startsWith("error: ")));
    }

    @Test
    void anotherUsersChatIsNeitherRenamedNorDeleted() {
        // row() stores a session owned by user 1002, someone other than the chatting user, so
        // rename and delete must leave it untouched.
        DynamicObject other = row("gai_chat_session", "chatsessionid", "s1002", "name", "Pay rise", "enable", "1", "user", 1002L);
        chatPanel();
        type("custom gpt_gai renameChat {\"sessionId\":\"" + other.getPkValue() + "\",\"title\":\"March sales\"}",
                "custom gpt_gai deleteChat {\"sessionId\":\"" + other.getPkValue() + "\"}");
        DynamicObject kept = Store.get().loadAll("gai_chat_session").get(0);
        assertEquals("Pay rise", kept.getString("name"));
        assertEquals("1", kept.getString("enable"));
    }

    @Test
    void chatOpensFormsAndBillsAndKeepsAndPreviewsFiles() throws java.io.IOException {
        FormView panel = chatPanel();
        // showForm opens the named form modally on top of the panel.
        type("custom gpt_gai showForm {\"formId\":\"gai_about_cosmic\",\"showType\":\"Modal\"}");
        assertEquals("gai_about_cosmic", current().getFormId());
        // Closing returns to the panel, where showNotification with showSuccessNotification logs a
        // success entry.
        type("close", "custom gpt_gai showNotification {\"method\":\"showSuccessNotification\",\"msg\":\"Order saved\"}");
        assertTrue(panel.shown().contains("success: Order saved"));

        // A file of 20 000 000 bytes is refused, so no gai_file row is stored.
        type("custom gpt_gai saveFile {\"name\":\"big.png\",\"fileSize\":20000000}");
        assertTrue(Store.get().loadAll("gai_file").isEmpty());
        type("custom gpt_gai saveFile {\"name\":\"a.png\",\"fileSize\":2048,\"fileType\":\"png\",\"fileUrl\":\"/files/a.png\"}");
        JSONObject saved = last(panel, "saveFileResult").getJSONObject("data");
        // saveFileResult returns the id of the stored file row as a string.
        assertEquals(String.valueOf(Store.get().loadAll("gai_file").get(0).getLong("id")), saved.getString("fileId"));

        // preview opens gai_file_preview with the stored file's name as a parameter.
        type("custom gpt_gai preview {\"fileId\":\"" + saved.getString("fileId") + "\",\"content\":\"/files/a.png\"}");
        FormView preview = current();
        assertEquals("gai_file_preview", preview.getFormId());
        assertEquals("a.png", preview.getFormShowParameter().getCustomParam("name"));
        assertTrue(preview.shown().stream().anyMatch(s -> s.contains("preview")));
        // both links carry the account beside the path, and the site serves the file at each
        kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem("a.png", "/files/a.png",
                new java.io.ByteArrayInputStream("PNG".getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        // The upload comes first so that fetching each link returns the three uploaded bytes.
        for (String link : new String[]{"previewurl", "url"}) {
            String url = (String) preview.getFormShowParameter().getCustomParam(link);
            try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                assertTrue(url.contains("&kdcdc="), url);
                assertEquals("PNG", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        type("close");

        type("custom gpt_gai chat {\"input\":\"hi\"}");
        ThreadPools.awaitIdle(10000);
        // The chat stored a session whose pk is passed as billPkId; that session's name is the
        // first input, hi.
        String sessionPk = String.valueOf(Store.get().loadAll("gai_chat_session").get(0).getLong("id"));
        type("custom gpt_gai showBillForm {\"appId\":\"gai\",\"billFormId\":\"gai_chat_session\",\"billPkId\":\"" + sessionPk + "\"}");
        assertEquals("gai_chat_session", current().getFormId());
        assertEquals("hi", current().getModel().getValue("name"));

        // An empty billPkId opens no form, so the panel stays on top and an error message with the
        // INPUT_NOT_EMPTY_ERROR code is pushed.
        type("close", "custom gpt_gai showBillForm {\"appId\":\"gai\",\"billFormId\":\"gai_chat_session\",\"billPkId\":\"\"}");
        assertEquals(panel, current());
        assertEquals(kd.ai.gai.core.engine.Errors.INPUT_NOT_EMPTY_ERROR.getCode(), last(panel, "error").getString("code"));
    }
    @Test
    void sidePanelAndSlideTestFormsOpenAndStartSessionsWhereTheyAreAsked() {
        // The slide test form opens the conversation form on top of itself.
        FormView slide = open("gai_slide_test");
        FormView conversation = current();
        assertEquals("gai_gpt_conversation", conversation.getFormId());
        type("custom gpt_gai initial {}");
        // initial started a session there, and the same id sits in the page cache under
        // chatSessionId.
        String sid = last(conversation, "initial").getJSONObject("data").getString("chatSessionId");
        assertEquals(sid, conversation.getPageCache().get("chatSessionId"));
        // The first entry in the slide form's log is its own opening.
        assertTrue(slide.shown().get(0).startsWith("opened gai_slide_test"));

        FormView panel = open("gai_assistant_panel");
        // showAgreement with isMobile true opens the mobile agreement form.
        type("custom gpt_gai newChat {}", "custom gpt_gai showAgreement {\"isMobile\":true}");
        assertEquals("gai_privacy_agreement_m", current().getFormId());
        // Clicking its label stores an agreed user row and pushes userAgree true back to the
        // panel.
        type("click agree_or_no_label");
        assertTrue(Store.get().loadAll("gai_user_agreement").get(0).getBoolean("isagree"));
        assertTrue(last(panel, "userAgree").getJSONObject("data").getBooleanValue("userAgree"));
    }

    @Test
    void panelOpenedForAnAssistantListsItsSkillsBeforeTheLicenceFilter() {
        // A saved, enabled process becomes the assistant's single PROCESS skill.
        DynamicObject process = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gai_process");
        process.set("number", "P001");
        process.set("enable", "1");
        Store.get().save(process);
        open("gai_gpt_assistant_config");
        type("set name Sales", "set number ASS-1", "set asstype C", "op save",
                "custom gpt_skill doSaveSkillList {\"skillList\":\"[{\\\"id\\\":\\\"" + process.getPkValue() + "\\\",\\\"type\\\":\\\"PROCESS\\\"}]\"}");
        String assistant = String.valueOf(Store.get().loadAll("gai_gpt_assistant_config").get(0).getPkValue());

        // The panel is opened for that assistant through the assistant parameter.
        FormView panel = open("gai_assistant_panel", "assistant", assistant);
        type("custom gpt_gai newChat {}", "custom gpt_gai getSkillList {}");
        String sid = last(panel, "newChat").getJSONObject("data").getString("id");
        // The session context from FlowCacheData holds the process as its single skill, while the
        // processList pushed to the panel stays empty.
        assertEquals(List.of(String.valueOf(process.getPkValue())), kd.ai.gai.core.engine.FlowCacheData.getContext(sid)
                .getSkillList().stream().map(kd.ai.gai.core.domain.vo.Skill::getId).collect(Collectors.toList()));
        assertTrue(last(panel, "processList").getJSONArray("data").isEmpty(), "the licence still refuses");
    }

    @Test
    void aFlowSkillWithoutAFlowStoresTheMessageOnceAndTheModelAnswers() {
        // The process has a number but no flow.
        DynamicObject process = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gai_process");
        process.set("number", "empty");
        Store.get().save(process);
        FormView panel = chatPanel();
        // Chatting with it as the skill still stores exactly two messages and streams a reply.
        type("custom gpt_gai chat {\"input\":\"hello\",\"skillId\":\"" + process.getPkValue() + "\",\"skillType\":\"PROCESS\"}");
        ThreadPools.awaitIdle(10000);
        assertEquals(2, Store.get().loadAll("gai_chat_message").size());
        assertTrue(last(panel, "streamChat") != null);
    }
}
