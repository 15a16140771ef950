package kd.ai.gai.core.nl2api.model;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A field as written into an entity chunk of a metadata repository.
 */
@JSONType(orders = {"desc", "name", "type", "enumKv"})
public class FieldChunk {
    /** Caption. */
    private String desc;
    /** Dotted field path. */
    private String name;
    private String type;
    /** Value to caption of a combo field; omitted when null. */
    private Map<String, Object> enumKv;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getEnumKv() {
        return enumKv;
    }

    public void setEnumKv(Map<String, Object> enumKv) {
        this.enumKv = enumKv;
    }
}
