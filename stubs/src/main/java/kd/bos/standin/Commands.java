// Stand-in for the host's client events: the Shell commands that reach controls (custom, item, tree, link, f7, upload ...).
package kd.bos.standin;

import java.util.List;

final class Commands {
    private Commands() {
    }

    static void run(Shell shell, FormView view, List<String> w) {
        shell.out().println("! unknown command " + w.get(0));
    }
}
