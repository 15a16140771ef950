package kd.ai.gai.flow.flow.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;
import kd.bos.threads.ThreadPools;

class FlowRunnerTest extends HostTest {

    private static long storeProcess() throws Exception {
        String json;
        try (InputStream in = FlowRunnerTest.class.getResourceAsStream("/process/ask_flow.json")) {
            json = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("gai_process");
        process.set("number", "ask_size");
        process.set("flow", JsonUtil.toBase64String(JsonUtil.fromJson(json, kd.ai.gai.core.engine.flow.Flow.class)));
        Store.get().save(process);
        return (Long) process.getPkValue();
    }

    private static List<String> chat(Context context, long skillId, String input) {
        ChatMessage message = new ChatMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setSkillType(Skill.Type.PROCESS);
        message.setSkillId(skillId);
        message.setUserInput(input);
        HandlerFactory.runHandler(context, message);
        ThreadPools.awaitIdle(10000);
        return Store.get().loadAll("gai_chat_message").stream()
                .filter(r -> context.getChatSessionId().equals(r.getString("chatsessionid")))
                .map(r -> r.getString("messagetype") + ":" + r.getString("content")).collect(Collectors.toList());
    }

    @Test
    void askUserWaitsForTheNextMessageAndConditionsPickTheBranch() throws Exception {
        long pk = storeProcess();
        Context big = Context.create4API();
        assertEquals(List.of("USER:order", "ASSISTANT:How many items?"), chat(big, pk, "order"));
        assertTrue(FlowRunner.isWaitingForUser(big.getChatSessionId()));
        assertEquals(List.of("USER:order", "ASSISTANT:How many items?", "USER:25", "ASSISTANT:25", "ASSISTANT:a large order"),
                chat(big, pk, "25"));
        assertFalse(FlowRunner.isWaitingForUser(big.getChatSessionId()));

        Context small = Context.create4API();
        chat(small, pk, "order");
        List<String> messages = chat(small, pk, "3");
        assertEquals("ASSISTANT:a small order", messages.get(messages.size() - 1));
    }
}
