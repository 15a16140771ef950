// Stand-in for the host's GPT form action: an action the assistant asks a page to run, answered with a map.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {
    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
