package kd.ai.gai.core.nl2api.model;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * The fields of an entity that one chunk carries, with a sentence that names them.
 */
@JSONType(orders = {"desc", "fields"})
public class PartialEntityFields {
    private String desc;
    private List<FieldChunk> fields;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<FieldChunk> getFields() {
        return fields;
    }

    public void setFields(List<FieldChunk> fields) {
        this.fields = fields;
    }
}
