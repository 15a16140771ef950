package kd.ai.gai.plugin.flow.services;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.ai.gai.plugin.common.CustomControlAction;
import kd.bos.ext.form.control.CustomControl;

/**
 * Sends actions (init, lockFlow, nodeValidate, saveFlow, ...) to the designer's canvas, the custom
 * control ai_gai_gpt_flow of the gai_process page. The control gets a JSON array of actions, each
 * {key, value, timeStamp, actionBaseInfos}.
 */
public class FlowActionService extends AbstractService {

    private static final String KEY_FLOW_CONTROL = "ai_gai_gpt_flow";

    public void sendAction(CustomControlAction action) {
        JSONArray actions = new JSONArray();
        actions.add(action.toJSONObject());
        send(actions);
    }

    public void sendActionList(List<CustomControlAction> actionList) {
        JSONArray actions = new JSONArray();
        for (CustomControlAction action : actionList) {
            actions.add(action.toJSONObject());
        }
        send(actions);
    }

    private void send(JSONArray actions) {
        CustomControl control = getFlowEditingContext().getService(ViewService.class).getDesignerView()
                .getControl(KEY_FLOW_CONTROL);
        control.setData(actions);
    }
}
