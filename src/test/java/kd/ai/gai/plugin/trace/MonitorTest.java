package kd.ai.gai.plugin.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

class MonitorTest extends HostTest {

    private static DynamicObject row(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        Store.get().save(o);
        return o;
    }

    /** A trace of a chat session with steps {steptype, modelname, latency, tokens, errorcode, metadata, tags, input}. */
    static DynamicObject trace(long sessionId, String chatSessionId, long traceId, long agent, Object[]... steps) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("gai_log");
        log.set("sessionid", sessionId);
        log.set("chatsessionid", chatSessionId);
        log.set("traceid", traceId);
        log.set("agent", agent);
        log.set("creator", 1001L);
        log.set("createorg", 100000L);
        log.set("createtime", new Date());
        long begin = System.currentTimeMillis();
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        long stepId = traceId * 10;
        for (Object[] s : steps) {
            DynamicObject step = rows.addNew();
            step.set("stepid", ++stepId);
            step.set("steptype", s[0]);
            step.set("modelname", s[1]);
            step.set("latency", s[2]);
            step.set("totaltoken", s[3]);
            step.set("errorcode", s[4]);
            step.set("metadata_tag", s[5]);
            step.set("tags", s[6]);
            step.set("stepinput_tag", s[7]);
            step.set("stepoutput", "out " + stepId);
            step.set("stepbegintime", new Date(begin));
            begin += ((Number) s[2]).longValue();
            step.set("stepfinishtime", new Date(begin));
            step.set("step_createtime", new Date());
        }
        Store.get().save(log);
        return log;
    }

    private static boolean shows(FormView view, String text) {
        return view.shown().stream().anyMatch(s -> s.contains(text));
    }

    @Test
    void summarisesTheCallsOfEachApi() {
        DynamicObject api = row("gai_api_info", "number", "API001", "name", "查询订单", "path", "/v1/order", "status", "C");
        Date now = new Date();
        row("gai_api_detail", "billno", "D1", "apiinfo", api, "errcode", "0", "cost", 100, "createtime", now, "chatsessionid", "a1b2c3d4e5");
        row("gai_api_detail", "billno", "D2", "apiinfo", api, "errcode", "0", "cost", 200, "createtime", now);
        row("gai_api_detail", "billno", "D3", "apiinfo", api, "errcode", "E01", "cost", 300, "createtime", now);
        FormView monitor = open("gai_log_api_ana");
        type("item querytoolbarap barquery");
        DynamicObjectCollection rows = monitor.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("API001", rows.get(0).getString("api_number"));
        assertEquals(3, rows.get(0).getInt("api_total_call_count"));
        assertEquals("1", rows.get(0).getString("api_fail_call_count"));
        assertTrue(shows(monitor, "api_total_count: text 3"));
        assertTrue(shows(monitor, "api_avg_time: text 200ms"));
        type("link api_number 0");
        assertTrue(shows(current(), "rows 3 of 3"));
    }

    @Test
    void summarisesTheGenerationStepsOfEachModel() {
        DynamicObject service = Store.get().load("aicc_service", 2001L);
        service.set("status", "C");
        Store.get().save(service);
        trace(7, "s7", 71, 0, new Object[]{"generation", "gpt-4o", 1000, 100, "0", "{}", "{}", "q1"});
        trace(7, "s7", 72, 0, new Object[]{"generation", "gpt-4o", 3000, 300, "500", "{}", "{}", "q2"});
        FormView monitor = open("gai_log_llm_ana");
        type("item querytoolbarap barquery");
        DynamicObjectCollection rows = monitor.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("gpt-4o", rows.get(0).getString("llm_service_number"));
        assertEquals("GPT-4o on the model stand-in", rows.get(0).getString("llm_service_name"));
        assertEquals(2, rows.get(0).getInt("llm_total_call_count"));
        assertEquals(400, rows.get(0).getInt("llm_total_token_count"));
        assertTrue(shows(monitor, "llmfail_count: text 1"));
    }

    @Test
    void listsTracesAndShowsASessionInTheLogViewer() {
        row("gai_agent", "id", 55L, "name", "报销助手");
        trace(9, "a1b2c3d4e5f6", 91, 55,
                new Object[]{"gpt_process_start", "", 200, 50, "0", "{\"flowId\":9}", "{\"process\":{\"name\":\"报销流程\"}}", "{\"input\":\"怎么报销\"}"},
                new Object[]{"generation", "gpt-4o", 2500, 70, "0", "{\"flowId\":9,\"taskId\":\"t1\"}", "{}", "p"});
        FormView tab = open("gai_trace_tab");
        type("set sagentname 报销", "item tracetoolbarap tracerefresh");
        assertTrue(shows(tab, "怎么报销"));
        assertTrue(shows(tab, "报销助手"));
        FormView view = open("gai_log_view", "origin", "session", "id", 9L);
        assertTrue(shows(view, "session_tracenum: text 1"));
        assertTrue(shows(view, "session_totaltoken: text 120"));
        assertTrue(shows(view, "怎么报销"));
        type("tree treeviewap 912");
        assertTrue(shows(view, "step_steptype: text 生成(generation)"));
    }

    @Test
    void listsSessionsAndReviewsFeedbackWithItsConversation() {
        trace(9, "a1b2c3d4e5f6", 91, 0, new Object[]{"generation", "gpt-4o", 100, 10, "0", "{}", "{}", "q"});
        trace(9, "a1b2c3d4e5f6", 92, 0, new Object[]{"generation", "gpt-4o", 100, 10, "0", "{}", "{}", "q"});
        kd.ai.gai.core.service.agent.ChatService.registerSession("a1b2c3d4e5f6", "差旅报销");
        kd.ai.gai.core.service.agent.MessageService.insertMessage("a1b2c3d4e5f6", "怎么报销", null,
                "{\"assistantId\":8}", null, kd.ai.gai.core.enuz.ChatMessageTypeEnum.USER, null, "t1");
        FormView sessions = open("gai_session_tab");
        assertTrue(shows(sessions, "rows 1 of 1"));
        assertTrue(shows(sessions, "怎么报销"));
        DynamicObject feedback = row("gai_user_feedback", "chatsessionid", "a1b2c3d4e5f6", "chattraceid", "t1",
                "traceid", 91L, "answer", "\n\nok", "content", "答非所问", "contenttype", "错误");
        type("list gai_user_feedback");
        assertTrue(shows(current(), "类型：错误\n内容：答非所问"));
        type("select " + feedback.getPkValue(), "op tracelog");
        assertTrue(shows(current(), "trace_traceid: text 91"));
        DynamicObject assistant = row("gai_gpt_assistant_config", "name", "财务助手");
        row("gai_chat_msg_feedback", "chatsessionid", "a1b2c3d4e5f6", "assistantid", String.valueOf(assistant.getPkValue()));
        type("list gai_chat_msg_feedback", "filter assistantid 财务");
        assertTrue(shows(current(), "a1b2c3d4e5f6 财务助手"), current().shown().toString());
        FormView bill = openBill("gai_user_feedback", feedback.getPkValue());
        type("custom aigpthistory getChatItemList {\"id\":\"a1b2c3d4e5f6\",\"lastId\":0,\"pageSize\":20}");
        assertTrue(shows(bill, "\"assistantId\":8"));
        assertTrue(shows(bill, "getChatItemList"));
    }
}
