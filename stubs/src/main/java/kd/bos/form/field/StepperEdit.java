// Stand-in for the host's stepper field editor.
package kd.bos.form.field;

public class StepperEdit extends FieldEdit {
}
