// Stand-in for the host's toolbar: its items raise before-item-click, item-click and their operation.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class Toolbar extends Container {
}
