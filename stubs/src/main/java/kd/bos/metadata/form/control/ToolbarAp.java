// Stand-in for the host's toolbar metadata: a toolbar and its items.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp {
    @Override
    protected Control newControl() {
        return new Toolbar();
    }
}
