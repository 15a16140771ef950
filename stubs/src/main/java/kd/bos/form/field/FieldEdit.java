// Stand-in for the host's field editor: the control of a field; must-input and drop-down flags are recorded.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        record("must input " + mustInput);
    }
}
