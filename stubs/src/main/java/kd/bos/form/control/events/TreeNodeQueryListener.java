// Stand-in for the host's tree-node-query listener: asked for the children of an expanded node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
