/*
 * Round-trip tests of the flow's JSON form through JsonUtil and plain fastjson. They cover a whole
 * flow turned into Base64 text and back, action classes chosen by their type code, one param
 * object that appears in two places, and constants read back in their param's type. The helpers
 * build canvas nodes and reference paths the way the designer hands them over.
 */
package kd.ai.gai.core.engine.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.bos.entity.filter.CompareTypeEnum;

class FlowJsonTest {

    /**
     * A canvas node carries only its id, the name "n" plus the id, and the numeric type code as
     * text; the flow picks the action class from that code.
     */
    private static Node canvasNode(int id, ProcessNodeType type) {
        Node node = new Node();
        node.setId(id);
        node.setName("n" + id);
        node.setType(String.valueOf(type.getValue()));
        return node;
    }

    /**
     * A path to one whole output param of a node, with no property path.
     */
    private static NodeParamPath path(String nodeId, String param) {
        NodeParamPath path = new NodeParamPath();
        path.setNodeId(nodeId);
        path.setOutputParamName(param);
        return path;
    }

    @Test
    void aFlowReadBackFromBase64KeepsItsActionsAndParams() {
        // The flow touches every part the JSON must keep: id, param mode, system params and a
        // nested start param, two action types, a conditional transfer, a constant and a reference
        // param, and batch mode on a tool.
        Flow flow = new Flow();
        flow.initNewFlow();
        flow.setId(12L);
        flow.setParamMode(ParamMode.VARIABLE.name());
        flow.getStart().addSystemParamDefinition();
        ObjectParamDefinition order = new ObjectParamDefinition("order");
        order.addProperty(new ArrayParamDefinition("lines", new BasicParamDefinition("item", ParamType.FLOAT)));
        flow.getStart().addParam(flow.getStart().getInputParamGroup(), order);
        flow.appendNewNodesInFlowDesignMode(List.of(canvasNode(2, ProcessNodeType.Llm),
                canvasNode(4, ProcessNodeType.Tool)));
        Transfer transfer = new Transfer();
        transfer.setId(3);
        transfer.setFromNodeId(0);
        transfer.setToNodeId(2);
        Condition condition = new Condition();
        Condition.Row row = new Condition.Row();
        // The row compares Start's user input with the decimal text "3" using greater-or-equal. OR
        // is set even with one row, so that its reading back can be checked.
        row.setLeftParamPath(path("0", "system.user_input"));
        row.setOperator(Condition.Operator.fromCompareTypeEnum(CompareTypeEnum.GREATEROREQUAL));
        row.setValueType(Condition.ValueType.DECIMAL);
        row.setText("3");
        condition.setConditionRows(new ArrayList<>(List.of(row)));
        condition.setRelation(Condition.RelationType.OR);
        transfer.setCondition(condition);
        flow.appendNewTransfersInFlowDesignMode(List.of(transfer));
        LLMAction llm = (LLMAction) flow.findActionById(2);
        llm.setStream(true);
        llm.getPromptTemplateContent().setSysPrompt("be short");
        BasicParamDefinition days = new BasicParamDefinition("days", ParamType.INTEGER);
        days.setSource(ParamSource.CONSTANT);
        // The constant is stored as the text "7" on an INTEGER param and reads back as the long 7.
        days.setConstantValue("7");
        llm.addParam(llm.getInputParamGroup(), days);
        ObjectParamDefinition ref = new ObjectParamDefinition("o");
        ref.setSource(ParamSource.REFERENCE);
        ref.setReferencePath(path("0", "order"));
        llm.addParam(llm.getInputParamGroup(), ref);
        ToolAction tool = (ToolAction) flow.findActionById(4);
        // Batch mode is set by its enum name; after reading, it shows as isEnableBatch returning
        // true.
        tool.setMode(BatchAction.Mode.Batch.name());
        tool.setToolId(99L);

        // A full round trip: the flow is turned into JSON, then Base64, then decoded and parsed
        // into a new Flow.
        Flow read = JsonUtil.fromBase64String(JsonUtil.toBase64String(flow));

        assertEquals(12L, read.getId());
        assertEquals(ParamMode.VARIABLE.name(), read.getParamMode());
        LLMAction llmRead = (LLMAction) read.findActionById(2);
        assertTrue(llmRead.isStream());
        assertEquals("be short", llmRead.getPromptTemplateContent().getSysPrompt());
        List<ParamDefinition> inputs = llmRead.getInputParams();
        assertEquals(List.of("days", "o"), inputs.stream().map(ParamDefinition::getName).toList());
        assertTrue(inputs.get(0).isConstant());
        assertEquals(7L, inputs.get(0).getConstantValue());
        assertTrue(inputs.get(1) instanceof ObjectParamDefinition);
        assertTrue(inputs.get(1).isReference());
        assertEquals("0.order", inputs.get(1).getReferencePath().getFullPath());
        ToolAction toolRead = (ToolAction) read.findActionById(4);
        assertTrue(toolRead.isEnableBatch());
        assertEquals(99L, toolRead.getToolId());
        ObjectParamDefinition orderRead = (ObjectParamDefinition) read.getStart().getInputParams().get(0);
        ArrayParamDefinition lines = (ArrayParamDefinition) orderRead.getProperties().get(0);
        assertEquals(ParamType.FLOAT, lines.getItemDefinition().getType());
        // Five outputs: the four system params plus the order input.
        assertEquals(5, read.getStart().getOutputParams().size());
        Condition.Row rowRead = read.findTransferById(3).getCondition().getConditionRows().get(0);
        assertEquals(CompareTypeEnum.GREATEROREQUAL, rowRead.getOperator().toCompareTypeEnum());
        assertEquals(Condition.RelationType.OR, read.findTransferById(3).getCondition().getRelation());
        assertEquals("0.system.user_input", rowRead.getLeftParamPath().getFullPath());
        // The transfer lists of the nodes survive the trip, so node 2 lists transfer 3 as its only
        // incoming link.
        assertEquals(List.of(3), read.findNodeById(2).getTransferInList());
        // Comparing the JSON of both flows catches any field the checks above do not name.
        assertEquals(JsonUtil.toJson(flow), JsonUtil.toJson(read));
    }

    @Test
    void actionsFromTheCanvasAreReadByTheirTypeCode() {
        // The canvas JSON is written by hand with keys in varied order, and its type codes are
        // taken from ProcessNodeType so they follow the enum.
        String json = "{\"start\":{\"id\":0,\"type\":\"0\"},\"end\":{\"id\":1,\"type\":\"1\"},"
                + "\"actions\":[{\"id\":2,\"name\":\"ask\",\"type\":\"" + ProcessNodeType.AskUser.getValue() + "\"},"
                + "{\"name\":\"op\",\"id\":3,\"actionId\":5,\"type\":\"" + ProcessNodeType.CusOption.getValue() + "\"}],"
                + "\"transfers\":[],\"maxNodeId\":3}";

        Flow flow = JsonUtil.fromJson(json, Flow.class);

        assertTrue(flow.findActionById(2) instanceof AskUserAction);
        JavaPluginAction operation = (JavaPluginAction) flow.findActionById(3);
        assertEquals(5L, operation.getActionId());
        // The custom-operation type code gives a JavaPluginAction marked as a custom-option node,
        // with its actionId read as a long.
        assertTrue(operation.isCusOptionNode());
    }

    @Test
    void aParamSharedInsideAnActionIsReadBackAsOneParam() {
        // The same answer object is both an output param and the property of the batch item, so
        // the action holds one instance in two places.
        LLMAction llm = new LLMAction();
        BasicParamDefinition answer = new BasicParamDefinition("answer", ParamType.STRING);
        ObjectParamDefinition item = new ObjectParamDefinition("outputList");
        item.addProperty(answer);
        llm.addParam(llm.getOutputParamGroup(), answer);
        llm.addParam("BATCH_OUTPUT_GROUP", new ArrayParamDefinition("outputList", item));
        llm.getPromptTemplateContent().setUserPrompt("hi");

        // Written the plain fastjson way, the shared param becomes a reference.
        String json = JSON.toJSONString(llm);
        // Reading back resolves that reference, so both places again hold one object, which
        // assertSame checks.
        LLMAction read = JSON.parseObject(json, LLMAction.class);

        ArrayParamDefinition list = (ArrayParamDefinition) read.getParamByGroup("BATCH_OUTPUT_GROUP").get(0);
        ParamDefinition property = ((ObjectParamDefinition) list.getItemDefinition()).getProperties().get(0);
        assertSame(read.getOutputParams().get(0), property);
    }

    @Test
    void constantsAreReadBackInTheTypeOfTheirParam() {
        // A FLOAT constant comes back as a BigDecimal that keeps its scale, since BigDecimal
        // equals also compares scale. Boolean text "TRUE" gives true. Text that is not an integer
        // gives null instead of an error, and a STRING constant stays as written.
        assertEquals(new BigDecimal("2.50"), constant(ParamType.FLOAT, "2.50"));
        assertEquals(Boolean.TRUE, constant(ParamType.BOOLEAN, "TRUE"));
        assertEquals(null, constant(ParamType.INTEGER, "seven"));
        assertEquals("seven", constant(ParamType.STRING, "seven"));
    }

    /**
     * Sends one basic param through JsonUtil and back, and returns the constant as typed on
     * reading.
     */
    private static Object constant(ParamType type, String text) {
        BasicParamDefinition definition = new BasicParamDefinition("x", type);
        definition.setConstantValue(text);
        return JsonUtil.fromJson(JsonUtil.toJson(definition), ParamDefinition.class).getConstantValue();
    }
}
