/*
 * Unit tests of how actions keep their params in named groups. They cover adding under a name
 * already present, the list the getters hand out, the system params that Start offers, and
 * compiling a reference against the flow. Each test builds its flow and actions in memory.
 */
package kd.ai.gai.core.engine.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;

class ActionParamsTest {

    @Test
    void aParamOfTheSameNameReplacesTheOldOneInItsGroup() {
        // Adding "city" a second time to the same group replaces the first entry in its place
        // instead of appending. The group ends up holding the new city, then days.
        Action action = new Action();
        action.addParam(action.getInputParamGroup(), new BasicParamDefinition("city", ParamType.STRING));
        action.addParam(action.getInputParamGroup(), new BasicParamDefinition("days", ParamType.INTEGER));
        BasicParamDefinition city = new BasicParamDefinition("city", ParamType.INTEGER);
        action.addParam(action.getInputParamGroup(), city);

        List<ParamDefinition> inputs = action.getInputParams();
        assertEquals(2, inputs.size());
        // assertSame proves that the second city object itself now holds the first slot.
        assertSame(city, inputs.get(0));
        // Clearing the list that getInputParams returned leaves the group at two entries. The
        // getter therefore hands out a separate list, and the group cannot be edited through it.
        inputs.clear();
        assertEquals(2, action.getParamByGroup(action.getInputParamGroup()).size());
        // clearGroupParams empties the group itself.
        action.clearGroupParams(action.getInputParamGroup());
        assertTrue(action.getInputParams().isEmpty());
    }

    @Test
    void startOffersTheSystemParamsBeforeTheFlowInputs() {
        Flow flow = new Flow();
        flow.initNewFlow();
        Start start = flow.getStart();
        start.addParam(start.getInputParamGroup(), new BasicParamDefinition("city", ParamType.STRING));
        // The call is made twice, yet each system param appears only once, so repeating the call
        // adds nothing.
        start.addSystemParamDefinition();
        start.addSystemParamDefinition();

        // Start's outputs are the four system params in a fixed order, followed by the flow
        // inputs. The system params are outputs only, as the input count of one shows.
        List<String> names = start.getOutputParams().stream().map(ParamDefinition::getName).toList();
        assertEquals(List.of("system.user_input", "system.chat_sessionid", "system.chat_history",
                "system.chat_environment", "city"), names);
        assertEquals(1, start.getInputParams().size());
    }

    @Test
    void compilingAReferenceTakesTheShapeOfTheReferencedParam() {
        Flow flow = new Flow();
        flow.initNewFlow();
        ObjectParamDefinition order = new ObjectParamDefinition("order");
        order.addProperty(new BasicParamDefinition("id", ParamType.STRING));
        ObjectParamDefinition line = new ObjectParamDefinition("item");
        line.addProperty(new BasicParamDefinition("qty", ParamType.INTEGER));
        order.addProperty(new ArrayParamDefinition("lines", line));
        flow.getStart().addParam(flow.getStart().getInputParamGroup(), order);
        // Only the id and the loop type code are set; appending the node makes it the LoopAction
        // that is found under id 2.
        Node canvasNode = new Node();
        canvasNode.setId(2);
        canvasNode.setType(String.valueOf(ProcessNodeType.Loop.getValue()));
        flow.appendNewNodesInFlowDesignMode(List.of(canvasNode));
        LoopAction loop = (LoopAction) flow.findActionById(2);

        // The loop's array param starts with an empty item object; compiling is what must give it
        // the referenced shape.
        ArrayParamDefinition lines = new ArrayParamDefinition("lines", new ObjectParamDefinition("item"));
        lines.setSource(ParamSource.REFERENCE);
        NodeParamPath path = new NodeParamPath();
        // Node "0" is Start, so the path names the "lines" property of Start's "order" output.
        path.setNodeId("0");
        path.setOutputParamName("order");
        path.setPropertyPath(List.of("lines"));
        lines.setReferencePath(path);
        loop.addParam("LOOP_ARR_GROUP", lines);

        // Compiling copies the referenced array's item shape into the item, so it gains qty as an
        // INTEGER. The full path joins node id, param name and property path with dots.
        loop.compileParamReference(flow);

        ObjectParamDefinition item = (ObjectParamDefinition) lines.getItemDefinition();
        assertEquals("qty", item.getProperties().get(0).getName());
        assertEquals(ParamType.INTEGER, item.getProperties().get(0).getType());
        assertEquals("0.order.lines", path.getFullPath());
    }
}
