package kd.ai.gai.core.domain.vo;

import kd.ai.gai.core.enuz.ResultActionType;

/**
 * One action sent to a chat control: its kind and its data.
 */
public class ActionVO {
    private ResultActionType type;
    private Object data;

    public ActionVO() {
    }

    public ResultActionType getType() {
        return type;
    }

    public void setType(ResultActionType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
