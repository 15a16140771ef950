// Stand-in for the host's split container: collapses or expands its panels.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    public void setCollapse(String panelKey, boolean collapse) {
        record((collapse ? "collapse " : "expand ") + panelKey);
    }
}
