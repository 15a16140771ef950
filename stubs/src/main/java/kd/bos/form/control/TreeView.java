// Stand-in for the host's tree view: keeps its nodes and focused node, and raises node clicks and child queries.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** The root nodes the page added, with their children. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("node " + JSON.toJSONString(node));
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNodeId = null;
        record("nodes cleared");
    }

    public void updateNodes(List<TreeNode> updates) {
        record("update nodes " + JSON.toJSONString(updates));
    }

    public void setRootVisible(boolean visible) {
        record("root " + (visible ? "shown" : "hidden"));
    }

    public void expand(String nodeId) {
        record("expand " + nodeId);
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
        record("focus " + focusNodeId);
    }

    public TreeState getTreeState() {
        return new TreeState(focusNodeId);
    }

    /** A person clicks a node: it takes the focus and the click listeners hear of it. */
    public void nodeClick(String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    /** A person expands a node whose children are not loaded: the query listeners add them. */
    public void queryChildren(String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }
}
