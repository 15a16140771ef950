/*
 * Describes one action sent to a custom control as a key, a value, a creation time and optional
 * base information, and keeps the accepted action keys as string constants. toJSONObject turns an
 * instance into a fastjson JSONObject for sending.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class CustomControlAction {

    public static final String ACTION_NODE_MODIFYICON="modifyIcon";

    public static final String ACTION_NODE_MODIFYNAME="modifyName";

    public static final String ACTION_NODE_VALIDATE="nodeValidate";
    public static final String ACTION_FLOW_SAVEFLOW="saveFlow";
    public static final String ACTION_FLOW_INITFLOW="init";
    public static final String ACTION_FLOW_LOCKFLOW="lockFlow";
    public static final String ACTION_FLOW_GETFLOWTEMPLATELIST="getFlowTemplateList";
    public static final String ACTION_FLOW_LOADFLOWTEMPLATE="loadFlowTemplate";
    public String key;
    public Object value;
    public long timeStamp;
    public Object actionBaseInfos;

    public void setValue(Object value) {
        this.value = value;
    }
    public Object getValue() {
        return  value;
    }
    public CustomControlAction(String actionKey){
        this.key =actionKey;
        // The timestamp is taken once, in milliseconds since the epoch, when the action is
        // created.
        this.timeStamp =new Date().getTime();
    }


    /**
     * Serializes this object to JSON text with fastjson and parses that text back, giving a new
     * JSONObject separate from this instance.
     */
    public JSONObject toJSONObject(){
        return  JSONObject.parseObject(JSONObject.toJSONString(this));
    }

    public Object getActionBaseInfos() {
        return actionBaseInfos;
    }

    public void setActionBaseInfos(Object actionBaseInfos) {
        this.actionBaseInfos = actionBaseInfos;
    }
}
