// Stand-in for the host's control metadata: the design-time description of a control, sent to the client as a map or built into a run-time control.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {
    private final Map<String, Object> props = new LinkedHashMap<>();
    private String id;
    private String key;

    /** Keeps a design property for the client metadata. */
    protected void put(String property, Object value) {
        props.put(property, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue()
                : value instanceof Style ? JSON.toJSON(value) : value);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        put("name", name);
    }

    public void setParentId(String parentId) {
        put("parentId", parentId);
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setWidth(LocaleString width) {
        put("width", width);
    }

    public void setHeight(LocaleString height) {
        put("height", height);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        put("backColor", backColor);
    }

    public void setRadius(String radius) {
        put("radius", radius);
    }

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize);
    }

    public void setTextAlign(String textAlign) {
        put("textAlign", textAlign);
    }

    /** The client metadata of the control: id, key, type and its design properties. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
        map.putAll(props);
        return map;
    }

    /** The run-time control this metadata describes. */
    public Control buildRuntimeControl() {
        Control control = newControl();
        control.setKey(key);
        return control;
    }

    protected Control newControl() {
        return new Control();
    }
}
