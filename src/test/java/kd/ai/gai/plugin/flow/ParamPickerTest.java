/*
 * Opens the source-parameter picker over a stored flow that links the start node to an LLM node,
 * selects a tree node and checks the ParamDefinition it returns. A second test calls the path and
 * reference helpers directly. A full path splits into node id, output parameter and property path.
 * A reference resolved along that path takes the type of the parameter it reaches, under a new
 * name.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.HostTest;
import kd.bos.standin.Store;

/** The source-parameter picker (gai_flow_treeview) over a stored flow. */
class ParamPickerTest extends HostTest {

    @Test
    void picksAnUpstreamParameter() {
        Flow flow = new Flow();
        flow.initNewFlow();
        // VARIABLE mode plus addSystemParamDefinition gives the start node the system parameters
        // the picker lists.
        flow.setParamMode(ParamMode.VARIABLE.name());
        flow.getStart().addSystemParamDefinition();
        Node llm = new Node();
        llm.setId(2);
        llm.setName("Summarise");
        llm.setType("4");
        flow.appendNewNodesInFlowDesignMode(List.of(llm));
        Transfer link = new Transfer();
        link.setId(3);
        link.setFromNodeId(0);
        link.setToNodeId(2);
        // Transfer 3 puts the start node upstream of node 2, the node the picker is opened for.
        flow.appendNewTransfersInFlowDesignMode(List.of(link));
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("gai_process");
        process.set("number", "P001");
        process.set("flow", JsonUtil.toBase64String(flow));
        Store.get().save(process);
        openBill("gai_process", process.getPkValue());

        FormShowParameter p = new FormShowParameter();
        p.setFormId("gai_flow_treeview");
        p.getOpenStyle().setShowType(ShowType.Modal);
        // An empty full path means no reference is picked yet. The data config goes in as JSON
        // under its class's simple name, and nodeId 2 is the node asking for a source.
        p.setCustomParam("referenceParamFullPath", "");
        p.setCustomParam(RefrenceDataConfig.class.getSimpleName(), new RefrenceDataConfig().toJSONString());
        p.setCustomParam("nodeId", 2);
        // The LLM node's page is shown first, and the picker is opened as a child of the current
        // view.
        type("custom ai_gai_gpt_flow editNode {\"id\":2,\"type\":4}");
        FormView picker = FormView.open(p, current());
        TreeView tree = picker.getControl("select_param_treeview");
        type("row entryentity 0");
        // Row 0 of entryentity is the start node, and its tree root must have three children.
        assertEquals(3, tree.getNodes().get(0).getChildren().size(), "the start node's system parameters");

        type("tree select_param_treeview root_system.user_input", "click btnok");
        ParamDefinition picked = (ParamDefinition) picker.returnData();
        assertTrue(picker.isClosed());
        // The tree key root_system.user_input comes back as a path prefixed with the start node's
        // id: 0.system.user_input.
        assertEquals("0.system.user_input", picked.getReferencePath().getFullPath());
        assertTrue(picked.isReference());
    }

    /** Paths name node, parameter and the way into it; a reference takes the shape found there. */
    @Test
    void pathsAndReferencesFollowTheParameterStructure() {
        NodeParamPath path = ParamPathHelper.parseFullPath("5.departments[*].employees[*].name");
        assertEquals("5", path.getNodeId());
        assertEquals("departments", path.getOutputParamName());
        // Each [*] steps into an array's items, so after the output parameter the property path
        // alternates between array steps and property names.
        assertEquals(List.of("[*]", "employees", "[*]", "name"), path.getPropertyPath());
        assertEquals("5.departments[*].employees[*].name", path.getFullPath());

        ArrayParamDefinition departments = ParamDefinitionBuilder.array("departments",
                ParamDefinitionBuilder.object("department")
                        .property(ParamDefinitionBuilder.array("employees", ParamDefinitionBuilder.object("employee")
                                .property(ParamDefinitionBuilder.string("name").build()).build()).build())
                        .build()).build();
        // Resolving departments[*].employees reaches the employees array inside each department.
        // The result takes that array type, the name staff and the path it was resolved along.
        ParamDefinition employees = ParamReferenceHelper.resolveReference("staff", departments,
                ParamPathHelper.parseFullPath("5.departments[*].employees"));
        assertEquals("staff", employees.getName());
        assertEquals(ParamType.ARRAY, employees.getType());
        assertEquals("5.departments[*].employees", employees.getReferencePath().getFullPath());
        // After resolution the department object must still hold only its employees property.
        assertEquals(1, departments.getItemDefinition() instanceof kd.ai.gai.core.flow.param.define.ObjectParamDefinition
                ? ((kd.ai.gai.core.flow.param.define.ObjectParamDefinition) departments.getItemDefinition()).getProperties().size() : 0,
                "the source stays as it was");
    }
}
