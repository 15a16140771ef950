// Stand-in for the host's tree state: the focused node of a tree view.
package kd.bos.form.control;

public class TreeState {
    private final String focusNodeId;

    public TreeState(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }
}
