/*
 * Sample form plugin that fills a tree control with a fixed nested parameter definition and
 * reports what a clicked node resolves to. afterBindData builds the tree through
 * ParamDefinitionTreeHelper, which caches a map from tree node id to parameter path in the page
 * cache. treeNodeClick reads that map back, so the click handler depends on the tree having been
 * built in the same page.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.Collections;
import java.util.EventObject;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 使用ParamDefinitionTreeHelper的示例插件
 */
public class ParamDefinitionTreeExaple extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String KEY_TREE_VIEW = "treeviewap";
    private static final String CURRENT_FLOW_NODE_ID = "node_123";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);
        // Registering here lets treeNodeClick receive clicks on the tree that afterBindData builds
        // later.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passing null as the selected path means no node is focused. Passing false keeps nested
        // properties selectable.
        ParamDefinitionTreeHelper.generateParamTreeList(
                this.getView(),
                KEY_TREE_VIEW,
                CURRENT_FLOW_NODE_ID,
                Collections.singletonList(createParamDef()),
                null,
                false);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeNodeId = (String) evt.getNodeId();
        // Throws IllegalArgumentException for any id with no cached path. This includes the root
        // node, whose id is never put into the map.
        NodeParamPath paramPath = ParamDefinitionTreeHelper.getNodeParamPath(this.getView(), treeNodeId);
        StringBuilder message = new StringBuilder("点击了节点: ").append(treeNodeId);
        message.append("\r\n节点ID: ").append(paramPath.getNodeId());
        message.append("\r\n参数名: ").append(paramPath.getOutputParamName());
        // Builds a fresh copy of the definition tree on each click and resolves the clicked path
        // against it under the name newvar.
        ParamDefinition resolvedParamDef = ParamReferenceHelper.resolveReference("newvar", createParamDef(), paramPath);
        message.append("\r\n参数结构: ").append(resolvedParamDef.toDetailedString());
        this.getView().showMessage(message.toString());
    }

    /**
     * Builds departments, an array of department objects {id, name, employees}. Here employees is
     * an array of employee objects {id, name, skills}, and skills is a string array. id and name
     * are marked required at both levels.
     */
    private ParamDefinition createParamDef() {
        ArrayParamDefinition skillsArrayDef = ParamDefinitionBuilder.stringArray("skills").build();
        ObjectParamDefinition employeeDef = ParamDefinitionBuilder.object("employee")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(skillsArrayDef)
                .build();
        ArrayParamDefinition employeesArrayDef = ParamDefinitionBuilder.array("employees", employeeDef).build();
        ObjectParamDefinition departmentDef = ParamDefinitionBuilder.object("department")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(employeesArrayDef).build();
        return ParamDefinitionBuilder.array("departments", departmentDef).build();
    }


}
