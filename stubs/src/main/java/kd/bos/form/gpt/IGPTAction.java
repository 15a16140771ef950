// Stand-in for the host's GPT action: an action an app offers to the assistant, run with named text parameters and answered with a map.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
