// Stand-in for the host's tree list model: the group tree beside a list, its current node and its query parameters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class TreeListModel {
    /** The id of the root node, which stands for every row. */
    public static final String ROOT_ID = "root";

    private final String groupField;
    private final String groupEntity;
    private TreeNode root;
    private Object currentNodeId = ROOT_ID;
    private final Map<String, Object> queryParas = new HashMap<>();

    /**
     * A tree over the entity's group field: "treeField" of its metadata, else "group"; without a
     * basedata field of that name the tree has the root only.
     */
    public TreeListModel(String entity) {
        Meta meta = Meta.get(entity);
        String field = meta.json.getString("treeField") == null ? "group" : meta.json.getString("treeField");
        String type = meta.type(field);
        this.groupField = type != null && type.startsWith("basedata:") ? field : null;
        this.groupEntity = groupField == null ? null : type.substring("basedata:".length());
        refresh();
    }

    /** Reloads the nodes from the group entity's rows, nested by their parent. */
    public void refresh() {
        root = new TreeNode(null, ROOT_ID, "全部", true);
        if (groupEntity == null) {
            return;
        }
        List<DynamicObject> groups = Store.get().loadAll(groupEntity);
        Map<String, TreeNode> nodes = new HashMap<>();
        for (DynamicObject g : groups) {
            Object name = g.containsProperty("name") ? g.get("name") : null;
            nodes.put(String.valueOf(g.getPkValue()), new TreeNode(null, String.valueOf(g.getPkValue()),
                    name == null ? String.valueOf(g.getPkValue()) : name.toString()));
        }
        for (DynamicObject g : groups) {
            TreeNode node = nodes.get(String.valueOf(g.getPkValue()));
            DynamicObject parent = g.containsProperty("parent") && g.get("parent") instanceof DynamicObject
                    ? (DynamicObject) g.get("parent") : null;
            TreeNode parentNode = parent == null ? null : nodes.get(String.valueOf(parent.getPkValue()));
            (parentNode == null ? root : parentNode).addChild(node);
        }
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId == null ? ROOT_ID : currentNodeId;
    }

    /** Parameters of the list query that the tree's plug-ins set (e.g. "order"). */
    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** The filter of the current node: rows in its group or a group below it; null at the root. */
    public QFilter getNodeFilter() {
        TreeNode node = root.getTreeNode(String.valueOf(currentNodeId));
        if (groupField == null || node == null || node == root) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        collect(node, ids);
        return new QFilter(groupField + ".id", "in", ids);
    }

    private static void collect(TreeNode node, List<Long> ids) {
        ids.add(Long.parseLong(node.getId()));
        if (node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                collect(c, ids);
            }
        }
    }
}
