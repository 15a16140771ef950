// Stand-in for an app's custom action class (IGPTAction) that a custom-action tool names: answers an action with what it was given.
package kd.bos.standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

/** Answers the action's name under "action", then every parameter it got under its own name. */
public class EchoGptAction implements IGPTAction {
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("action", action);
        if (params != null) {
            answer.putAll(params);
        }
        return answer;
    }
}
