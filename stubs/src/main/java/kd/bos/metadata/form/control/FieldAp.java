// Stand-in for the host's field metadata: where a field shows on the form and its editor.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.form.ControlAp;

/**
 * With a stepper field set, adds its editor and builds StepperEdit, else FieldEdit.
 */
public class FieldAp extends ControlAp {
    private StepperField field;

    public void setField(StepperField field) {
        this.field = field;
    }

    public void setMask(String mask) {
        put("mask", mask);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.createEditor());
        }
        return map;
    }

    @Override
    protected Control newControl() {
        return field != null ? new kd.bos.form.field.StepperEdit() : new kd.bos.form.field.FieldEdit();
    }
}
