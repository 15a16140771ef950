package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * The recommended-question node is not drawn on the designer's canvas: it is added to the flow
 * the canvas sends for saving and taken out of every flow the designer edits.
 */
public final class RecommendNodeUtil {

    private RecommendNodeUtil() {
    }

    /**
     * Takes every recommended-question node out of the flow's actions.
     */
    public static void removeRecommendNode(Flow flow) {
        if (flow == null || flow.getActions() == null) {
            return;
        }
        flow.getActions().removeIf(action -> action instanceof RecommendAction);
    }

    /**
     * When the event arguments are a flow (a JSON object with start, end and actions), returns
     * them with the node in place of any recommended-question node they hold, under the id after
     * the flow's largest node id. Other arguments come back unchanged.
     */
    public static String insertRecommendNode(String eventArgs, RecommendAction recommendNode) {
        if (eventArgs == null || recommendNode == null) {
            return eventArgs;
        }
        Object parsed;
        try {
            parsed = JSON.parse(eventArgs);
        } catch (RuntimeException e) {
            return eventArgs;
        }
        if (!(parsed instanceof JSONObject)) {
            return eventArgs;
        }
        JSONObject flowJson = (JSONObject) parsed;
        if (!flowJson.containsKey("start") || !flowJson.containsKey("end")
                || !(flowJson.get("actions") instanceof JSONArray)) {
            return eventArgs;
        }
        JSONArray actions = flowJson.getJSONArray("actions");
        String recommendType = String.valueOf(ProcessNodeType.RecommendQuestion.getValue());
        for (Iterator<Object> it = actions.iterator(); it.hasNext(); ) {
            Object action = it.next();
            if (action instanceof JSONObject && recommendType.equals(((JSONObject) action).getString("type"))) {
                it.remove();
            }
        }
        recommendNode.setId(flowJson.getIntValue("maxNodeId") + 1);
        actions.add(JSON.parseObject(JsonUtil.toJson(recommendNode)));
        return flowJson.toJSONString();
    }
}
