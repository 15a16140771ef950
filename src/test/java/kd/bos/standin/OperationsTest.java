package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules of the stand-in's operation service that the jobs rest on. */
class OperationsTest extends HostTest {

    @Test
    void anOperationTheFormDoesNotDeclareFails() {
        FormView form = open("gai_app_params");
        assertFalse(form.invokeOperation("submit").isSuccess());
        assertTrue(form.shown().contains("op submit: failed no operation submit on gai_app_params"), form.shown().toString());
    }
}
