// Stand-in for the host's stepper property: a decimal field edited with a stepper.
package kd.bos.entity.property;

public class StepperProp extends DecimalProp {
    public StepperProp() {
        super(null, "decimal", null, null);
    }
}
