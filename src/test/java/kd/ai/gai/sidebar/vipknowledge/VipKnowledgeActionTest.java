/*
 * Drives the knowledge Q&A action against a local knowledge server and checks what it pushes to
 * the conversation page. Each test opens a conversation, starts a chat to get a session id, and
 * then either calls askKdKnowledge directly, types a chat naming the skill's flow, or replays the
 * answer stream through the action's own listener. pushed() collects the JSON messages that the
 * page shows, and the checks read them in order.
 */
package kd.ai.gai.sidebar.vipknowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.sse.client.SSEClient;
import kd.ai.gai.sidebar.vipknowledge.action.VipKnowledgeAction;
import kd.ai.gai.vipknowledge.cloud.CloudPlatFormAuth;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;
import kd.bos.standin.server.KnowledgeServer;
import kd.bos.threads.ThreadPools;

/** Official knowledge Q&A, refused by the licence after the agreement, binding and authorisation checks. */
class VipKnowledgeActionTest extends HostTest {
    private FormView panel;
    private String sid;

    @BeforeAll
    static void servers() {
        // A port of "0" asks start() for any free port. The URL built before each test reads
        // knowledge.port back from Settings.
        Settings.set("knowledge.port", "0");
        KnowledgeServer.start();
    }

    @BeforeEach
    void panelAndSettings() {
        // cloudUrl and knowledgeUrl both point at the local server, so the identity, authorisation
        // and answer calls all go there.
        String url = "http://localhost:" + Settings.get("knowledge.port");
        GaiParamConfigService.save(N2aParamConfig.APP_CONFIG_INFO,
                "{\"target\":\"gpt\",\"cloudUrl\":\"" + url + "\",\"knowledgeUrl\":\"" + url + "\",\"galaxy\":\"P1\"}", null);
        panel = open("gai_gpt_conversation");
        type("custom gpt_gai newChat {}");
        // Every ask reuses this chat session id, which the newChat command leaves in the page
        // cache.
        sid = panel.getPageCache().get("chatSessionId");
    }

    private List<JSONObject> pushed() {
        // Pushes can arrive from pool threads, so this waits up to 10000 ms for the pools to go
        // idle before reading. A shown line such as gpt_gai: data {"action":"streamChat"} becomes
        // a JSON object whose action is streamChat.
        ThreadPools.awaitIdle(10000);
        return panel.shown().stream().filter(s -> s.startsWith("gpt_gai: data "))
                .map(s -> JSON.parseObject(s.substring("gpt_gai: data ".length()))).collect(Collectors.toList());
    }

    private Map<String, String> ask(String input) {
        // The action is called with the page id rather than through the form, and the test checks
        // the map it returns.
        return new VipKnowledgeAction().invokeAction(panel.getPageId(), "askKdKnowledge", Map.of("chatSessionId", sid, "userInput", input));
    }

    private static void signTenantAgreement() {
        // The agreement row is keyed by the tenant in Settings. Without it, the first ask in the
        // next test ends with code ai.gai.50003.
        DynamicObject agreement = BusinessDataServiceHelper.newDynamicObject("gai_tenant_agreement");
        agreement.set("tenantid", Settings.get("tenant"));
        agreement.set("isagree", true);
        Store.get().save(agreement);
    }

    @Test
    void asksTheAgreementTheCloudAccountAndTheLicenceInTurn() {
        // With no signed agreement, the ask returns an empty map and leaves the refusal code in
        // the last push.
        assertTrue(ask("How do I close a period?").isEmpty());
        assertEquals("ai.gai.50003", pushed().get(pushed().size() - 1).getString("code"));

        signTenantAgreement();
        // With the agreement signed and this user id set, the same question gets as far as
        // streamChat pushes.
        Settings.set("user.id", "1002");
        assertTrue(ask("How do I close a period?").isEmpty());
        assertTrue(pushed().stream().anyMatch(m -> "streamChat".equals(m.getString("action"))));
        Settings.set("user.id", null);

        // Once the user id is cleared, the ask no longer pushes and instead throws the licence
        // refusal.
        KDBizException refused = assertThrows(KDBizException.class, () -> ask("How do I close a period?"));
        assertEquals("not licensed", refused.getMessage());
    }

    @Test
    void aChatNamingTheShippedSkillRunsItsFlowUpToTheLicence() {
        signTenantAgreement();
        type("custom gpt_gai chat {\"input\":\"How do I close a period?\",\"processNumber\":\"gai_vip_knowledge\"}");
        // The flow reports its failure as the last push, prefixed by the node that raised it.
        assertEquals("node 2: not licensed", pushed().get(pushed().size() - 1).getString("message"));
    }

    @Test
    void streamsTheAnswerAndItsSourcesBehindTheLicence() throws ReflectiveOperationException {
        Context context = FlowCacheData.getContext(sid);
        context.setEnableDeepSeek(true);
        JSONObject appConfig = N2aParamConfig.getAppConfigInfo();
        // The auth code comes from the cloud identity exchange for target gpt and this session. It
        // is sent both in the URL and in the signed headers.
        String code = JSON.parseObject(CloudPlatFormAuth.identity2codeByCloudPlatform("gpt", sid).getData().toString()).getString("code");
        TreeMap<String, String> params = new TreeMap<>();
        params.put("auth_code", code);
        // buildSSEEventListener is private, so reflection reaches it and lets the stream be
        // replayed without passing the licence check.
        Method listener = VipKnowledgeAction.class.getDeclaredMethod("buildSSEEventListener", Context.class);
        listener.setAccessible(true);
        SSEClient.SSEConfig config = new SSEClient.SSEConfig()
                .endpoint(appConfig.getString("knowledgeUrl") + "/openapi/cosmic/gpt/prompt-call?auth_code=" + code)
                .requestBody("{\"question\":\"How do I close a period?\",\"enableDeepseek\":true}")
                .headers(CloudPlatFormAuth.getHeader(appConfig, params));
        new SSEClient(config, (SSEClient.SSEEventListener) listener.invoke(new VipKnowledgeAction(), context), context).request();

        List<JSONObject> messages = pushed();
        // The streamed chunks joined in push order must form the whole answer.
        String answer = messages.stream().filter(m -> "streamChat".equals(m.getString("action")))
                .map(m -> m.getJSONObject("data").getString("content")).collect(Collectors.joining());
        assertEquals("Official answer to: How do I close a period?", answer);
        assertTrue(messages.stream().anyMatch(m -> "streamThinkChat".equals(m.getString("action"))));
        JSONObject bottom = messages.stream().filter(m -> "chatBottom".equals(m.getString("action"))).findFirst().get();
        assertTrue(bottom.getJSONObject("data").toJSONString().contains("method=autoJump"));
        // The answer must also be saved as a chat message row, not only pushed to the page.
        List<DynamicObject> stored = Store.get().loadAll("gai_chat_message");
        assertTrue(stored.stream().anyMatch(m -> answer.equals(m.getString("content"))));
    }
}
