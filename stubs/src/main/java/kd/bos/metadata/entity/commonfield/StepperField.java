// Stand-in for the host's stepper field metadata: a decimal or integer field edited with a stepper.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Keeps each set property by name in call order; createEditor returns a copy, with the name
 * reduced to its locale value.
 */
public class StepperField {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setScale(int scale) {
        props.put("scale", scale);
    }

    public void setStepperStyle(int stepperStyle) {
        props.put("stepperStyle", stepperStyle);
    }

    public void setDataScope(String dataScope) {
        props.put("dataScope", dataScope);
    }

    public void setStepValue(BigDecimal stepValue) {
        props.put("stepValue", stepValue);
    }

    public void setStepperValueType(int stepperValueType) {
        props.put("stepperValueType", stepperValueType);
    }

    /** The client metadata of the field's editor. */
    public Map<String, Object> createEditor() {
        return new LinkedHashMap<>(props);
    }
}
