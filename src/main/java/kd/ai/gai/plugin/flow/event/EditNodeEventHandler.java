/*
 * Opens a node for editing by reading the node's id and type from the event JSON and passing both
 * to ViewService.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ViewService;

public class EditNodeEventHandler implements IEventHandler{
    private static final String KEY_FLEX_CONFIG = "flexconfig";
    private static final String KEY_FLEX_BASEINFO = "flexbaseinfo";

    private static final String KEY_LABEL_CONFIGTITLE = "lblconfigtitle";

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject paramJson = JSON.parseObject(eventArgs);
        // getInteger returns a boxed Integer, and unboxing it to int fails if id or type is
        // absent, so both keys are required.
        int nodeID = paramJson.getInteger("id");
        int nodeType = paramJson.getInteger("type");

        FlowEditingContext.get().getService(ViewService.class).setCurrentEditNode(nodeID, nodeType, false);
    }
}
