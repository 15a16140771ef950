/*
 * Builds a tree control showing nested parameter definitions for one flow node, and maps each tree
 * node id back to a parameter path string. generateParamTreeList walks each definition through
 * buildParameterNode, which recurses into object properties and array items and records id-to-path
 * pairs. The map is then saved as JSON in the page cache under one key, and the tree is added to
 * the control. getNodeParamPath later reads that cache entry to turn a clicked id into a
 * NodeParamPath, so it needs the tree generated first in the same page.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 参数定义树列表工具类
 * 提供统一的树形列表构造和展示功能
 */
public class ParamDefinitionTreeHelper {

    /**
     * 存储树列表路径映射缓存的Key
     */
    private static final String TREE_PATH_MAP_CACHE_KEY = "param_tree_path_map";

    /**
     * 生成参数树列表（树形结构）
     *
     * @param view             表单视图
     * @param treeViewKey      树控件标识
     * @param flowNodeId       流程节点ID
     * @param paramDefinitions 参数定义集合
     * @param nodeParamPath    当前选择的参数路径
     * @param onlySelectTopNode 是否只能选择顶层级节点
     */
    public static void generateParamTreeList(IFormView view, String treeViewKey, String flowNodeId, List<ParamDefinition> paramDefinitions, NodeParamPath nodeParamPath, boolean onlySelectTopNode) {
        // 获取树控件
        TreeView treeView = view.getControl(treeViewKey);
        // A missing control throws before the existing nodes or the cached map are touched.
        if (treeView == null) {
            throw new IllegalArgumentException("找不到指定的树控件: " + treeViewKey);
        }
        // 清除已有节点
        treeView.deleteAllNodes();
        // 用于存储节点ID与路径的映射
        Map<String, String> nodePathMap = new HashMap<>();
        // 创建根节点
        TreeNode rootNode = createRootNode();
        // 默认禁用根节点
        rootNode.setDisabled(true);
        // 构建节点列表
        for (ParamDefinition paramDef : paramDefinitions) {
            // Definitions without a name are skipped entirely, so they get neither a tree node nor
            // a path entry.
            if (paramDef.getName() == null) {
                continue;
            }
            // Paths start with the flow node id, while tree ids start from the root id. For
            // example, node node_123 and parameter departments give the path node_123.departments
            // and the tree id root_departments.
            String basePath = flowNodeId + "." + paramDef.getName();
            TreeNode paramNode = buildParameterNode(flowNodeId, rootNode.getId(), paramDef, basePath, nodePathMap, onlySelectTopNode);
            if (paramNode != null) {
                rootNode.addChild(paramNode);
            }
        }
        // 将节点路径映射保存到缓存中
        saveNodePathMapToCache(view, nodePathMap);
        // 设置树控件
        setupTreeView(treeView, rootNode);
        // 选中指定参数路径对应的节点
        if (nodeParamPath != null) {
            // 根据节点参数路径找到树节点ID
            String treeNodeId = null;
            // Finds the tree id whose stored path equals the requested full path. HashMap
            // iteration order is unspecified, so if two ids share a path, either may be chosen.
            for (Map.Entry<String, String> entry : nodePathMap.entrySet()) {
                String fullPath = nodeParamPath.getFullPath();
                if (entry.getValue().equals(fullPath)) {
                    treeNodeId = entry.getKey();
                    break;
                }
            }
            // A path that no longer exists in the new definitions leaves nothing focused instead
            // of failing.
            if (StringUtils.isNotBlank(treeNodeId)) {
                Optional<TreeNode> selectedTreeNode = traverseTreeAndFindNodeById(rootNode, treeNodeId);
                selectedTreeNode.ifPresent(treeView::focusNode);
            }
        }
    }

    /**
     * 遍历树节点以查找选中的节点
     * @param currentTreeNode 当前树节点
     * @param targetId      目标节点ID
     * @return 找到的树节点，如果未找到则返回空的Optional
     */
    private static Optional<TreeNode> traverseTreeAndFindNodeById(TreeNode currentTreeNode, String targetId) {
        // Depth-first search from the given node. It returns the first match in child order, or
        // empty when the id is absent or either argument is null.
        if (currentTreeNode == null || targetId == null) {
            return Optional.empty();
        }
        if (targetId.equals(currentTreeNode.getId())) {
            return Optional.of(currentTreeNode);
        }
        if (CollectionUtils.isEmpty(currentTreeNode.getChildren())) {
            return Optional.empty();
        }
        for (TreeNode child : currentTreeNode.getChildren()) {
            Optional<TreeNode> treeNode = traverseTreeAndFindNodeById(child, targetId);
            if (treeNode.isPresent()) {
                return treeNode;
            }
        }
        return Optional.empty();
    }

    /**
     * 从树列表ID获取对应的参数路径
     *
     * @param view     表单视图
     * @param treeNodeId 节点ID
     * @return 参数路径
     */
    public static NodeParamPath getNodeParamPath(IFormView view, String treeNodeId) {
        // 获取缓存的节点路径映射
        String pathString = getNodePathStringFromCache(view, treeNodeId);
        // A null or empty cached path falls through to the not-found exception below. This
        // includes the case where no tree was generated in this page.
        if (pathString != null && !pathString.isEmpty()) {
            try {
                // 解析路径字符串
                return ParamPathHelper.parseFullPath(pathString);
            } catch (Exception e) {
                // Parse failures are rethrown with the stored path string attached, so the caller
                // can see which value failed.
                throw new IllegalArgumentException("解析路径失败: " + pathString, e);
            }
        }
        throw new IllegalArgumentException("找不到节点ID对应的路径: " + treeNodeId);
    }

    /**
     * 创建根节点
     *
     * @return 根节点
     */
    private static TreeNode createRootNode() {
        // The root has id root and no parent. Every top-level tree id is derived from it, and the
        // root itself never gets a path entry.
        TreeNode rootNode = new TreeNode(null, "root", "参数列表", true);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * 设置树控件
     *
     * @param treeView 树控件
     * @param rootNode 根节点
     */
    private static void setupTreeView(TreeView treeView, TreeNode rootNode) {
        // 添加根节点
        treeView.addNode(rootNode);
        // 显示根节点
        treeView.setRootVisible(true);
        // 展开根节点
        treeView.expand(rootNode.getId());
    }

    /**
     * 构建参数节点
     *
     * @param flowNodeId 流程节点ID
     * @param parentId     父节点ID
     * @param paramDef     参数定义
     * @param nodePath     节点路径
     * @param nodePathMap  节点路径映射
     * @param onlySelectTopNode 是否只能选择顶层级节点
     * @return 树节点
     */
    private static TreeNode buildParameterNode(String flowNodeId, String parentId, ParamDefinition paramDef, String nodePath, Map<String, String> nodePathMap, boolean onlySelectTopNode) {
        // A null definition yields no node.
        if (paramDef == null) {
            return null;
        }
        // 创建节点ID (使用父节点ID和参数名称组合)
        String treeNodeId = generateTreeNodeId(parentId, paramDef.getName());
        // 创建树节点
        TreeNode node = createTreeNode(parentId, treeNodeId, paramDef);
        // 记录节点路径映射
        nodePathMap.put(treeNodeId, nodePath);
        // 对子参数进行处理
        if (paramDef instanceof ObjectParamDefinition) {
            // Children are attached to this node and use this parameter's path as their prefix.
            // Object properties append .name, and array items append [*].
            processObjectParameters((ObjectParamDefinition) paramDef, node, flowNodeId, nodePath, nodePathMap, onlySelectTopNode);
        } else if (paramDef instanceof ArrayParamDefinition) {
            processArrayParameter((ArrayParamDefinition) paramDef, node, flowNodeId, nodePath, nodePathMap, onlySelectTopNode);
        }
        return node;
    }

    /**
     * 生成树节点ID
     *
     * @param parentId  父节点ID
     * @param paramName 参数名称
     * @return 树节点ID
     */
    private static String generateTreeNodeId(String parentId, String paramName) {
        // Ids chain from the parent id with underscores, e.g. root and departments give
        // root_departments. Siblings with the same name get the same id, so the later one
        // overwrites the earlier path in the map.
        return (parentId != null ? parentId + "_" : "") + paramName;
    }

    /**
     * 创建树节点
     *
     * @param parentId  父节点ID
     * @param treeNodeId  树节点ID
     * @param paramDef    参数定义
     * @return 树节点
     */
    private static TreeNode createTreeNode(String parentId, String treeNodeId, ParamDefinition paramDef) {
        // 是否有子节点
        boolean hasChildren = paramDef instanceof ObjectParamDefinition ||
                (paramDef instanceof ArrayParamDefinition &&
                        !(((ArrayParamDefinition) paramDef).getItemDefinition() instanceof BasicParamDefinition));
        // 显示名称
        String displayName = StringUtils.isBlank(paramDef.getDisplayName()) ?
                paramDef.getName() : paramDef.getDisplayName();
        // 创建树节点
        TreeNode node = new TreeNode(parentId, treeNodeId, displayName, hasChildren);
        // 添加类型标签
        addTypeLabel(node, paramDef);
        // 设置默认显示标签
        node.setLabelShowType(1);
        // hasChildren above is true for objects, and for arrays whose items are not
        // BasicParamDefinition. An array of basic items therefore shows as a leaf. A blank display
        // name falls back to the parameter name.
        return node;
    }

    /**
     * 处理对象类型参数
     *
     * @param objDef      对象类型参数定义
     * @param parentNode  父节点
     * @param flowNodeId  流程节点ID
     * @param parentPath  父路径
     * @param nodePathMap 节点路径映射
     * @param onlySelectTopNode     是否只是顶层级
     */
    private static void processObjectParameters(ObjectParamDefinition objDef, TreeNode parentNode, String flowNodeId, String parentPath, Map<String, String> nodePathMap, boolean onlySelectTopNode) {
        // Each property's path is parentPath plus .name. For array items, parentNode is the
        // array's own node and parentPath already ends in [*]. Those item properties therefore
        // appear directly under the array, e.g. root_departments_id maps to
        // node_123.departments[*].id.
        List<ParamDefinition> properties = objDef.getProperties();
        for (ParamDefinition property : properties) {
            String propertyPath = parentPath + "." + property.getName();
            TreeNode propertyNode = buildParameterNode(flowNodeId, parentNode.getId(), property, propertyPath, nodePathMap, onlySelectTopNode);
            // With onlySelectTopNode set, every nested property is disabled, so only top-level
            // parameters remain selectable.
            if (onlySelectTopNode) {
                propertyNode.setDisabled(true);
            }
            if (propertyNode != null) {
                parentNode.addChild(propertyNode);
            }
        }
        // 如果有子节点且不是只能选择顶层级节点，设置父节点展开
        if (!parentNode.getChildren().isEmpty() && !onlySelectTopNode) {
            parentNode.setIsOpened(true);
        }
    }

    /**
     * 处理数组类型参数
     *
     * @param arrayDef    数组类型参数定义
     * @param parentNode  父节点
     * @param flowNodeId  流程节点ID
     * @param parentPath  父路径
     * @param nodePathMap 节点路径映射
     * @param onlySelectTopNode     是否只是顶层级
     */
    private static void processArrayParameter(ArrayParamDefinition arrayDef, TreeNode parentNode, String flowNodeId, String parentPath, Map<String, String> nodePathMap, boolean onlySelectTopNode) {
        ParamDefinition itemDef = arrayDef.getItemDefinition();
        // 添加数组项路径
        String arrayItemPath = parentPath + "[*]";
        // Maps the items id to the array path plus [*]. For example, root_departments_items maps
        // to node_123.departments[*].
        nodePathMap.put(createArrayItemsNode(parentNode, itemDef).getId(), arrayItemPath);
        if (itemDef instanceof ObjectParamDefinition) {
            processObjectParameters((ObjectParamDefinition) itemDef, parentNode, flowNodeId, arrayItemPath, nodePathMap, onlySelectTopNode);
        } else if (itemDef instanceof ArrayParamDefinition) {
            // Nested arrays add one [*] per level, so inner items get the path parentPath[*][*].
            processArrayParameter((ArrayParamDefinition) itemDef, parentNode, flowNodeId, arrayItemPath, nodePathMap, onlySelectTopNode);
        }
    }

    /**
     * 创建数组项节点
     *
     * @param parentNode 父节点
     * @param itemDef    数组项定义
     * @return 数组项节点
     */
    private static TreeNode createArrayItemsNode(TreeNode parentNode, ParamDefinition itemDef) {
        // The items id is the parent tree id plus _items. It matches a property id only when a
        // sibling property is itself named items.
        String itemNodeId = parentNode.getId() + "_items";

        // 是否有子节点
        boolean hasChildren = itemDef instanceof ObjectParamDefinition || itemDef instanceof ArrayParamDefinition;
        // 显示名称
        String displayName = itemDef.getName();
        // 创建树节点
        TreeNode itemNode = new TreeNode(parentNode.getId(), itemNodeId, displayName, hasChildren);
        itemNode.setDisabled(itemNode.isDisabled());
        // 添加类型标签
        addTypeLabel(itemNode, itemDef);
        // 设置默认显示标签
        itemNode.setLabelShowType(1);
        // 如果有子节点，展开节点
        if (hasChildren) {
            // Object or array items start expanded. Their display name is the item definition's
            // name, not a display name.
            itemNode.setIsOpened(true);
        }
        return itemNode;
    }

    /**
     * 为节点添加类型标签
     *
     * @param node     树节点
     * @param paramDef 参数定义
     */
    private static void addTypeLabel(TreeNode node, ParamDefinition paramDef) {
        List<TreeNodeLabel> labels = new ArrayList<>();
        TreeNodeLabel typeLabel = new TreeNodeLabel();
        // The label text comes from VarParamConverter.convertDisplayedParamType, so arrays show
        // their item type and message parameters show their message type.
        typeLabel.setLabel(VarParamConverter.convertDisplayedParamType(paramDef));
        // getType must return a non-null value here, because its name is lowercased before the
        // colour lookup.
        typeLabel.setColor(getColorForDataType(paramDef.getType().name().toLowerCase()));
        labels.add(typeLabel);
        node.setLabelPara(labels);
    }

    /**
     * 获取数据类型对应的颜色
     *
     * @param dataType 数据类型
     * @return 颜色值
     */
    private static String getColorForDataType(String dataType) {
        // Returns one fixed colour whatever type string is passed.
        return "#647599";
    }

    /**
     * 将节点路径映射保存到缓存中
     *
     * @param view       表单视图
     * @param nodePathMap 节点路径映射
     */
    private static void saveNodePathMapToCache(IFormView view, Map<String, String> nodePathMap) {
        IPageCache pageCache = view.getPageCache();
        // The map is stored as a JSON string under one fixed key. Generating a second tree in the
        // same page replaces the first tree's map.
        pageCache.put(TREE_PATH_MAP_CACHE_KEY, SerializationUtils.toJsonString(nodePathMap));
    }

    /**
     * 从缓存中获取指定节点ID对应的路径字符串
     *
     * @param view   表单视图
     * @param treeNodeId 操作节点
     * @return 路径字符串
     */
    private static String getNodePathStringFromCache(IFormView view, String treeNodeId) {
        IPageCache pageCache = view.getPageCache();
        String jsonMap = pageCache.get(TREE_PATH_MAP_CACHE_KEY);
        if (jsonMap != null && !jsonMap.isEmpty()) {
            try {
                // Deserialises the whole map on every lookup. An entry that cannot be parsed
                // becomes an IllegalStateException, while a missing entry or an unknown id returns
                // null.
                Map<String, String> nodePathMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonMap,Map.class);
                return nodePathMap.get(treeNodeId);
            } catch (Exception e) {
                throw new IllegalStateException("解析缓存的路径映射失败", e);
            }
        }
        return null;
    }
}
