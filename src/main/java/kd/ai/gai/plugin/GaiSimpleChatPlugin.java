package kd.ai.gai.plugin;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The simple chat dialog (gai_simple_chat): the opener's userInput goes to the model service its
 * serviceNumber names, and the answer shows in "message". OK returns {message} to the opener when
 * there is an answer.
 */
public class GaiSimpleChatPlugin extends AbstractFormPlugin {

    private static final String MESSAGE = "message";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String input = (String) this.getView().getFormShowParameter().getCustomParam("userInput");
        String number = (String) this.getView().getFormShowParameter().getCustomParam("serviceNumber");
        Map<String, Object> service = AiccService.queryLlmAiccService(number);
        if (service.isEmpty()) {
            this.getView().showErrorNotification("model service " + number + " is not registered");
            return;
        }
        LlmService llm = LlmServiceFactory.getExecutor(LLM.parse((String) service.get("llm")), false);
        try {
            String answer = llm.chat(service, List.of(Map.of("role", "user", "content", input == null ? "" : input)),
                    null, null, () -> false);
            this.getModel().setValue(MESSAGE, answer);
        } catch (IOException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object message = this.getModel().getValue(MESSAGE);
        // Without an answer (the model failed) OK returns nothing, so the opener keeps its text.
        if ("btnok".equals(((Control) evt.getSource()).getKey()) && message != null && !message.toString().isEmpty()) {
            JSONObject result = new JSONObject();
            result.put(MESSAGE, message);
            this.getView().returnDataToParent(result);
        }
        this.getView().close();
    }
}
